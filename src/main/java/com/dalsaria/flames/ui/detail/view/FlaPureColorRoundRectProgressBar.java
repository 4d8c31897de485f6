/*
 * Draws a rounded-rectangle progress bar with centered text. onDraw paints up to three layers in
 * order: a base fill while progress is below max, a front-color fill clipped to the fraction
 * progress/max of the width, and then the text. Several fields use -1 to mean unset: initColor,
 * cornerRadius and colorAlpha. Until setProgress supplies a nonzero max, the progress layer is
 * skipped. A single Paint and RectF are reused by every layer, so each layer sets its own color
 * and bounds before it draws.
 */
package com.dalsaria.flames.ui.detail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.dalsaria.flames.ui.util.ScreenUtil;
import com.dalsaria.gonzalez.view.GonView;

public class FlaPureColorRoundRectProgressBar extends GonView {
    private int backColor;
    private int frontColor;

    /**
     * Only the ratio progress/max is used, for the clip width and for the branch checks. Any units
     * work as long as both values share them.
     */
    private float progress = -1;
    private float max = 0;

    private RectF rect;
    private Paint paint;

    private int textColor = 0;

    /**
     * -1 uses half the height as the radius on both axes, so the ends are fully round. Any other
     * value is scaled by ScreenUtil.scaleWidth and scaleHeight.
     */
    private int cornerRadius = -1;

    /**
     * Given in unscaled units and passed through ScreenUtil.scaleFloat at draw time.
     */
    private int textSize = 17;

    private String text = "";

    /**
     * -1 means unset. When set, this color replaces backColor at zero progress and frontColor at
     * full progress. Because the sentinel equals 0xFFFFFFFF, opaque white reads as unset.
     */
    private int initColor = -1;

    /**
     * -1 means unset. Otherwise a 0 to 1 value becomes a 0 to 255 alpha, and it is applied only to
     * the zero-progress initColor fill.
     */
    private float colorAlpha = -1;

    public FlaPureColorRoundRectProgressBar(Context context) {
        super(context);
        initAttrs();
        initPaint();
    }

    public FlaPureColorRoundRectProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttrs();
        initPaint();
    }

    private void initAttrs() {

    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        rect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /**
         * 1.绘制底色
         */
        if (progress < max) {
            // The zero-progress fill uses initColor only when that color is set and progress is at
            // or below zero. Example with max 100: progress 0 draws initColor, while progress 40
            // draws backColor beneath the green clip.
            if (initColor != -1 && progress <= 0) {
                // The rectangle is inset by 1 px on each side.
                rect.left = 1;
                rect.top = 1;
                rect.right = getWidth() - 1;
                rect.bottom = getHeight() - 1;
                paint.setColor(initColor);
                if (colorAlpha != -1) {
                    // Example: colorAlpha 0.5 gives (int) 127.5 = 127.
                    paint.setAlpha((int)(255 * colorAlpha));
                }
                if (cornerRadius == -1) {
                    // Integer division: a height of 41 gives a radius of 20.
                    canvas.drawRoundRect(rect, getHeight() / 2, getHeight() / 2, paint);
                } else {
                    canvas.drawRoundRect(rect, ScreenUtil.scaleWidth(cornerRadius), ScreenUtil.scaleHeight(cornerRadius), paint);
                }
                if (colorAlpha != -1) {
                    paint.setAlpha(255);
                }
            } else {
                rect.left = 1;
                rect.top = 1;
                rect.right = getWidth() - 1;
                rect.bottom = getHeight() - 1;
                paint.setColor(backColor);
                if (cornerRadius == -1) {
                    canvas.drawRoundRect(rect, getHeight() / 2, getHeight() / 2, paint);
                } else {
                    canvas.drawRoundRect(rect, ScreenUtil.scaleWidth(cornerRadius), ScreenUtil.scaleHeight(cornerRadius), paint);
                }
            }
        }

        /**
         * 2.绘制圆角进度条
         */
        if (max != 0) {
            if (progress < max) {
                // The save is paired with the restore below, so the clip is removed before the
                // text is drawn.
                canvas.save();
                paint.setColor(frontColor);
                rect.left = 1;
                rect.top = 1;
                rect.right = getWidth() - 1;
                rect.bottom = getHeight() - 1;
                // The full-size rounded rectangle is clipped rather than shortened, which keeps
                // the left corners round and leaves a straight right edge. Example: width 300,
                // progress 40, max 100 gives a clip 120 px wide.
                canvas.clipRect(0, 0, (getWidth()) * progress / max, getHeight(), Region.Op.INTERSECT);
                if (cornerRadius == -1) {
                    canvas.drawRoundRect(rect, getHeight() / 2, getHeight() / 2, paint);
                } else {
                    canvas.drawRoundRect(rect, ScreenUtil.scaleWidth(cornerRadius), ScreenUtil.scaleHeight(cornerRadius), paint);
                }
                canvas.restore();
            } else {
                // At or past max, no base layer is drawn. The whole bar is filled with initColor
                // if that is set, and with frontColor otherwise.
                if (initColor != -1) {
                    paint.setColor(initColor);
                    rect.left = 1;
                    rect.top = 1;
                    rect.right = getWidth() - 1;
                    rect.bottom = getHeight() - 1;
                    if (cornerRadius == -1) {
                        canvas.drawRoundRect(rect, getHeight() / 2, getHeight() / 2, paint);
                    } else {
                        canvas.drawRoundRect(rect, ScreenUtil.scaleWidth(cornerRadius), ScreenUtil.scaleHeight(cornerRadius), paint);
                    }
                } else {
                    paint.setColor(frontColor);
                    rect.left = 1;
                    rect.top = 1;
                    rect.right = getWidth() - 1;
                    rect.bottom = getHeight() - 1;
                    if (cornerRadius == -1) {
                        canvas.drawRoundRect(rect, getHeight() / 2, getHeight() / 2, paint);
                    } else {
                        canvas.drawRoundRect(rect, ScreenUtil.scaleWidth(cornerRadius), ScreenUtil.scaleHeight(cornerRadius), paint);
                    }
                }
            }
        }

        // TextUtils.isEmpty is also true for null, so null or empty text draws nothing.
        if (!TextUtils.isEmpty(text)) {
            paint.setTextSize(ScreenUtil.scaleFloat(textSize));
            paint.setColor(textColor);
            // Measured after setTextSize, so the width matches the size the text is drawn at.
            int tmpTextW = measureText(text);
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            // The font's top is negative, so this centers the glyph box vertically. Example:
            // height 60, top -30, bottom 8 gives (60 - 8 + 30) / 2 = 41.
            int baseY = (getHeight() - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
            canvas.drawText(text, (getWidth() - tmpTextW) / 2, baseY, paint);
        }
    }

    /**
     * Both values are stored together and the view is redrawn.
     */
    public void setProgress(float progress, float max) {
        this.progress = progress;
        this.max = max;
        invalidate();
    }

    public void setBackColor(int colorValue) {
        this.backColor = colorValue;
        invalidate();
    }

    public void setFrontColor(int colorValue) {
        this.frontColor = colorValue;
        invalidate();
    }

    /**
     * This setter does not invalidate; the new value shows on the next redraw. The same holds for
     * setTextSize, setCornerR, setInitColor and setColorAlpha.
     */
    public void setTextColor(int colorValue) {
        this.textColor = colorValue;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    private int measureText(String str) {
        // The measured width is truncated to an int.
        return (int) paint.measureText(str);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public int getCornerR() {
        return cornerRadius;
    }

    public void setCornerR(int cornerR) {
        this.cornerRadius = cornerR;
    }

    public int getInitColor() {
        return initColor;
    }

    public void setInitColor(int initColor) {
        this.initColor = initColor;
    }

    /**
     * The annotation only documents the range; the value is stored without clamping.
     */
    public void setColorAlpha(@FloatRange(from = 0.0, to = 1.0) float colorAlpha) {
        this.colorAlpha = colorAlpha;
    }
}
