/*
 * Stores the key passed to init in a static field for later reads; neither method uses its Context
 * argument.
 */
package com.cyradex.cesu.sdk;

import android.content.Context;

/**
 * Keeps the analytics app key that the other SDKs are started with.
 */
public class AnalyticsInit {

    private static String appKey;

    public static void init(Context ctx, String key) {
        appKey = key;
    }

    /** The key given to init, or null before it. */
    public static String getAppKey(Context ctx) {
        return appKey;
    }
}
