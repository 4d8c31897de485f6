/*
 * ViewPager subclass with the code and layout constructors.
 */
package com.dalsaria.flames.ui.base.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The message center's pager.
 */
public class FlaViewPager extends ViewPager {

    public FlaViewPager(Context context) {
        super(context);
    }

    public FlaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only a renamed setAdapter; passing null detaches the current adapter, as ViewPager itself
     * does.
     */
    public void setPagerAdapter(PagerAdapter adapter) {
        setAdapter(adapter);
    }
}
