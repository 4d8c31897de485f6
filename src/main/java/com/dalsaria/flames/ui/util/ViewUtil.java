/*
 * Two static helpers that switch a view between VISIBLE and GONE, never INVISIBLE.
 */
package com.dalsaria.flames.ui.util;

import android.view.View;

/**
 * Shows and hides views; a hidden view takes no space.
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }
}
