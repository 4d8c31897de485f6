/*
 * Static shortcuts onto ScreenAdapter: widths scale by screen width, heights by screen height, and
 * scaleFloat keeps the fraction.
 */
package com.dalsaria.flames.ui.util;

import com.dalsaria.gonzalez.ScreenAdapter;

/**
 * Sizes of the 1920x1080 design scaled to the screen, through the maker's ScreenAdapter.
 */
public final class ScreenUtil {

    private ScreenUtil() {
    }

    /**
     * Nothing to prepare: the screen size is read on each call, so it follows the display.
     */
    public static void init() {
        ScreenAdapter.getInstance();
    }

    public static int scaleWidth(int size) {
        return ScreenAdapter.getInstance().scale(size);
    }

    public static int scaleHeight(int size) {
        return ScreenAdapter.getInstance().scaleHeight(size);
    }

    /**
     * The int size widens to float, so fractions survive; scaleWidth truncates the same value,
     * e.g. 31 on a 1280-wide screen gives 20.67 here and 20 there.
     */
    public static float scaleFloat(int size) {
        return ScreenAdapter.getInstance().scaleFloat(size);
    }
}
