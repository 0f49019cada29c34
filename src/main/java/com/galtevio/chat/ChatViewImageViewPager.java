/*
 * A ViewPager whose swiping can be switched off at run time. While touch paging is disabled, both
 * touch hooks return false without reaching the pager, so it neither pages nor takes touches from
 * its children.
 */
package com.galtevio.chat;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 *  ViewPager for images in a chat thread that can be instructed to
 *  disable swiping between images
 */
public class ChatViewImageViewPager extends ViewPager {

    private boolean touchPagingEnabled = true;

	public ChatViewImageViewPager(Context context) {
		super(context);
	}
	
	public ChatViewImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return touchPagingEnabled && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return touchPagingEnabled && super.onInterceptTouchEvent(ev);
	}

    /**
     * Takes effect from the next touch event. Paging is enabled by default.
     */
    public void setTouchPagingEnabled(boolean enabled) {
        touchPagingEnabled = enabled;
    }
}
