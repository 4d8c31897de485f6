/*
 * Plain ImageView subclass with the code and layout-inflation constructors, adding no behaviour of
 * its own.
 */
package com.dalsaria.flames.ui.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The message center's image view.
 */
public class FlaImageView extends ImageView {

    public FlaImageView(Context context) {
        super(context);
    }

    public FlaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
