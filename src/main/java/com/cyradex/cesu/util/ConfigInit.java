/*
 * init reads the display size and derives an X and a Y scale factor against a landscape or a
 * portrait design, and the scale methods apply those factors. init must run before any scale call,
 * because until then both factors are 0 and every result is 0.
 */
package com.cyradex.cesu.util;

import android.util.DisplayMetrics;

import com.cyradex.cesu.MyApplication;

/**
 * The screen's size, and sizes of the 1920x1080 design (1080x1920 in portrait) scaled to it.
 */
public class ConfigInit {

    public static int screenWidth;
    public static int screenHeight;
    private static float scaleX;
    private static float scaleY;

    /**
     * Reads the application's display. A screen height of 672 is scaled as if it were 720, as
     * SpeedView.loadImage does.
     */
    public static void init() {
        DisplayMetrics metrics = MyApplication.getInstance().getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        float standardH = screenHeight == 672 ? 720 : screenHeight;
        // The orientation is chosen by comparing the width with the adjusted height. For example,
        // 1280x672 gives scaleX = 1280/1920 ≈ 0.667 and scaleY = 720/1080 ≈ 0.667.
        if (screenWidth > standardH) {
            scaleX = screenWidth / 1920f;
            scaleY = standardH / 1080f;
        } else {
            scaleX = screenWidth / 1080f;
            scaleY = standardH / 1920f;
        }
    }

    public static int scaleWidth(float width) {
        return Math.round(width * scaleX);
    }

    public static int scaleHeight(float height) {
        return Math.round(height * scaleY);
    }

    /** A size that keeps its proportions, such as a stroke width. */
    public static int scaleSize(int size) {
        // Using the smaller factor keeps a scaled shape within both scaled dimensions.
        return Math.round(size * Math.min(scaleX, scaleY));
    }
}
