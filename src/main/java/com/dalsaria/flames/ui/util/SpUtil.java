/*
 * Stores and reads strings in the private preferences file named by FILE_NAME; every call looks
 * the file up again from the given context.
 */
package com.dalsaria.flames.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values of the message center in its own SharedPreferences file.
 */
public final class SpUtil {

    private static final String FILE_NAME = "flames";

    private SpUtil() {
    }

    public static void put(Context context, String key, String value) {
        // apply writes to memory at once and to disk in the background, so a following get already
        // sees the value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static Object get(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
