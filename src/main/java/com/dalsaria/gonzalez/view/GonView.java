/*
 * Plain View subclass with the code and layout-inflation constructors and no drawing or behaviour
 * of its own.
 */
package com.dalsaria.gonzalez.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plain view of the maker's Gon set.
 */
public class GonView extends View {

    public GonView(Context context) {
        super(context);
    }

    public GonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
