/*
 * Sends an info-level message to Android's log under the given tag.
 */
package com.dalsaria.msg.push.util;

import android.util.Log;

/**
 * The push SDK's logger.
 */
public class PushLog {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
