/*
 * Unchecked exception carrying only a message, for download failures.
 */
package com.dalsaria.phrike.exception;

public class DownloadException extends RuntimeException {

    public DownloadException(String s) {
        super(s);
    }
}
