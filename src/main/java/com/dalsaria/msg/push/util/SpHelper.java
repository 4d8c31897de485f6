/*
 * Gives access to the push SDK's private SharedPreferences file, named by NAME, and to an editor
 * on it, so every caller reads and writes that one file.
 */
package com.dalsaria.msg.push.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push SDK's own preferences.
 */
public class SpHelper {
    private static final String NAME = "dalsaria_push";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }
}
