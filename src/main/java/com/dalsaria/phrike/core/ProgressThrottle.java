/*
 * Shared throttle whose shouldUpdate returns true at most once per 100 ms, remembering when it
 * last did.
 */
package com.dalsaria.phrike.core;

/**
 * Lets an update through at most once per interval.
 */
public class ProgressThrottle {

    private static ProgressThrottle instance;
    private long intervalMillis = 100L;
    private long lastTime;

    private ProgressThrottle() {
    }

    public synchronized static ProgressThrottle getInstance() {
        if (instance == null) {
            instance = new ProgressThrottle();
        }
        return instance;
    }

    public synchronized boolean shouldUpdate() {
        long current = System.currentTimeMillis();
        // With lastTime starting at zero the first call passes; calls at 1000 and 1050 ms then
        // give true, then false.
        if (current - lastTime >= intervalMillis) {
            lastTime = current;
            return true;
        }
        return false;
    }
}
