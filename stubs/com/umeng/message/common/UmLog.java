package com.umeng.message.common;

import android.util.Log;

/**
 * Stand-in for Umeng push's logger (not served): writes to the Android log.
 */
public class UmLog {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
