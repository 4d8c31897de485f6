/*
 * Plain TextView subclass with the code and layout-inflation constructors, adding no behaviour of
 * its own.
 */
package com.dalsaria.flames.ui.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The message center's text view.
 */
public class FlaTextView extends TextView {

    public FlaTextView(Context context) {
        super(context);
    }

    public FlaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
