/*
 * Shows a short Toast message. It must be called on a thread with a Looper, normally the main
 * thread.
 */
package com.dalsaria.flames.provider.dal.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示工具
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
