/*
 * Scales layout sizes given for a 1920 by 1080 reference screen to the real display. initScreen
 * must be called first to fill in the static width and height; until then both are 0 and every
 * scaled size comes out 0. createLayoutParams builds RelativeLayout params from margins and sizes
 * given in reference units.
 */
package com.dalsaria.recommend.device;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * 屏幕适配
 */
public final class ScreenAdapter {

    private static int screenWidth;
    private static int screenHeight;
    private static float density;

    public static void initScreen(Context ctx) {
        if (ctx == null) {
            return;
        }
        DisplayMetrics dm = ctx.getApplicationContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        density = dm.scaledDensity;

        // A height of 672 is treated as 720; only otherwise is a width of 1008 treated as 1080.
        // All other sizes are used as reported.
        if (screenHeight == 672) {
            screenHeight = 720;
        } else if (screenWidth == 1008) {
            screenWidth = 1080;
        }

    }

    /**
     * 适配宽度
     */
    public static int scaleWidth(int size) {
        // Integer math: on a 1280-wide screen, 100 becomes 1280 * 100 / 1920 = 66, with the
        // fraction dropped.
        return screenWidth * size / 1920;
    }

    /**
     * 适配高度
     */
    public static int scaleHeight(int size) {
        return screenHeight * size / 1080;
    }


    public static ViewGroup.LayoutParams createLayoutParams(int left, int top, int width, int height) {
        int scaleLeft = scaleWidth(left);
        int scaleTop = scaleHeight(top);

        int scaleWidth = 0;
        int scaleHeight = 0;

        // MATCH_PARENT and WRAP_CONTENT are negative constants and pass through unscaled.
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            scaleWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            scaleWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            scaleWidth = scaleWidth(width);
        }

        if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
            scaleHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            scaleHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            scaleHeight = scaleHeight(height);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaleWidth, scaleHeight);
        // Only the left and top margins are set; right and bottom stay 0.
        params.setMargins(scaleLeft, scaleTop, 0, 0);
        return params;
    }
}
