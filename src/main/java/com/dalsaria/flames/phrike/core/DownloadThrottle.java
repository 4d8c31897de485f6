/*
 * Rate-limits downloads through one lazily created shared instance, whose allow() grants a call
 * only when 100 ms have passed since the last granted call.
 */
package com.dalsaria.flames.phrike.core;

public class DownloadThrottle {

    private static DownloadThrottle instance;
    private long intervalMillis = 100;
    private long lastTime;

    private DownloadThrottle() {
        // hide
    }

    public static synchronized DownloadThrottle getInstance() {
        if (instance == null) {
            instance = new DownloadThrottle();
        }
        return instance;
    }

    public synchronized boolean allow() {
        long now = System.currentTimeMillis();
        // lastTime starts at 0, so the first call passes; denied calls leave lastTime unchanged
        // and do not push back the next grant.
        boolean allowed = (now - lastTime) >= intervalMillis;
        if (allowed) {
            lastTime = now;
        }
        return allowed;
    }
}
