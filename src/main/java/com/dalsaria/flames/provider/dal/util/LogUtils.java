/*
 * Sends debug messages to the Android log.
 */
package com.dalsaria.flames.provider.dal.util;

import android.util.Log;

/**
 * 日志工具
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void d(String tag, String message) {
        // `String.valueOf` turns a null message into the text "null", so `Log.d` is never given
        // null.
        Log.d(tag, String.valueOf(message));
    }
}
