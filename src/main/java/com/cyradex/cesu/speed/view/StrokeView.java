/*
 * Base view whose onDraw sets an anti-aliasing and bitmap-filtering draw filter, and which gives
 * subclasses a smoothed stroke-style Paint to draw with.
 */
package com.cyradex.cesu.speed.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

public class StrokeView extends View {
    protected Paint paint;
    protected PaintFlagsDrawFilter drawFilter;

    public StrokeView(Context context) {
        this(context, null);
    }

    public StrokeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears no flags and sets anti-aliasing and bitmap filtering on every paint drawn through
        // the canvas.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Subclasses that call super.onDraw get the filter set on the canvas before their own
        // drawing.
        super.onDraw(canvas);
        canvas.setDrawFilter(drawFilter);
    }
}
