/*
 * Unchecked exception for download failures; it carries only a message.
 */
package com.dalsaria.flames.phrike.exception;

public class DownloadException extends RuntimeException {

    public DownloadException(String message) {
        super(message);
    }
}
