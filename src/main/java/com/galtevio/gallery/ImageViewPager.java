/*
 * ViewPager whose swipe paging can be switched off. While touchPagingEnabled is false,
 * onInterceptTouchEvent and onTouchEvent both return false without calling the superclass, so the
 * pager neither takes touches from its children nor turns pages.
 */
package com.galtevio.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageViewPager extends ViewPager {
    private boolean touchPagingEnabled = true;

    public ImageViewPager(final Context context) {
        super(context);
    }

    public ImageViewPager(final Context context, final AttributeSet attrSet) {
        super(context, attrSet);
    }

    @Override public boolean onTouchEvent(final MotionEvent event) {
        // The && short-circuits, so when paging is disabled the superclass never sees the event.
        return touchPagingEnabled && super.onTouchEvent(event);
    }

    @Override public boolean onInterceptTouchEvent(final MotionEvent event) {
        return touchPagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setTouchPagingEnabled(final boolean touchPagingEnabled) {
        this.touchPagingEnabled = touchPagingEnabled;
    }
}
