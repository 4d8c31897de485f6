/*
 * Converts design sizes to pixels against the live display metrics, which are read on every call
 * rather than cached.
 */
package com.dalsaria.gonzalez;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Scales sizes of the 1920x1080 design to the screen: widths by the screen width, heights by the
 * screen height. On a 1280x720 screen scale(30) is 20.
 */
public final class ScreenAdapter {

    private static final ScreenAdapter INSTANCE = new ScreenAdapter();

    private ScreenAdapter() {
    }

    public static ScreenAdapter getInstance() {
        return INSTANCE;
    }

    /**
     * 适配宽度
     */
    public int scale(int size) {
        return (int) scaleFloat(size);
    }

    public float scaleFloat(float size) {
        return size * metrics().widthPixels / 1920f;
    }

    /**
     * 适配高度
     */
    public int scaleHeight(int size) {
        // Integer arithmetic truncates: 31 on a 720-high screen is 22320/1080, giving 20. The
        // product is formed before dividing.
        return size * metrics().heightPixels / 1080;
    }

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }
}
