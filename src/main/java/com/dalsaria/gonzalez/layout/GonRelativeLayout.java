package com.dalsaria.gonzalez.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dalsaria.flames.R;
import com.dalsaria.gonzalez.ScreenAdapter;

/**
 * RelativeLayout whose children may give their size and margins in pixels of the 1920x1080
 * design (gon_width, gon_height, gon_margin*); they are scaled to the screen when inflated.
 */
public class GonRelativeLayout extends RelativeLayout {

    public GonRelativeLayout(Context context) {
        super(context);
    }

    public GonRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GonRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        LayoutParams params = super.generateLayoutParams(attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Gon);
        ScreenAdapter adapter = ScreenAdapter.getInstance();
        params.width = a.hasValue(R.styleable.Gon_gon_width) ? adapter.scale(a.getInt(R.styleable.Gon_gon_width, 0)) : params.width;
        params.height = a.hasValue(R.styleable.Gon_gon_height) ? adapter.scaleHeight(a.getInt(R.styleable.Gon_gon_height, 0)) : params.height;
        params.leftMargin = a.hasValue(R.styleable.Gon_gon_marginLeft) ? adapter.scale(a.getInt(R.styleable.Gon_gon_marginLeft, 0)) : params.leftMargin;
        params.rightMargin = a.hasValue(R.styleable.Gon_gon_marginRight) ? adapter.scale(a.getInt(R.styleable.Gon_gon_marginRight, 0)) : params.rightMargin;
        params.topMargin = a.hasValue(R.styleable.Gon_gon_marginTop) ? adapter.scaleHeight(a.getInt(R.styleable.Gon_gon_marginTop, 0)) : params.topMargin;
        params.bottomMargin = a.hasValue(R.styleable.Gon_gon_marginBottom) ? adapter.scaleHeight(a.getInt(R.styleable.Gon_gon_marginBottom, 0)) : params.bottomMargin;
        a.recycle();
        return params;
    }
}
