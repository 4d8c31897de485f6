/*
 * Holds one process-wide DownloadConfig, created with the application context on the first
 * getInstance call. Later calls ignore their context argument.
 */
package com.dalsaria.blankdoor.downloader;

import android.content.Context;

/**
 * Entry point of the downloader: holds the process-wide download settings.
 */
public class DownloadCenter {

    private static DownloadCenter instance;

    private DownloadConfig config;

    private DownloadCenter(Context context) {
        config = new DownloadConfig(context.getApplicationContext());
    }

    public static DownloadCenter getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadCenter.class) {
                // Checked again inside the lock, so two threads racing on first use create only
                // one instance.
                if (instance == null) {
                    instance = new DownloadCenter(context);
                }
            }
        }
        return instance;
    }

    public DownloadConfig getConfig() {
        return config;
    }
}
