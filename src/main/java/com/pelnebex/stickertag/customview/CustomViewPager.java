/*
 * A ViewPager whose swiping can be switched off. While it is disabled it neither intercepts nor
 * consumes touches, so a swipe does not change the page and child views still get their touches.
 */
package com.pelnebex.stickertag.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off (delete mode keeps the user on one page).
 */
public class CustomViewPager extends ViewPager {

	private boolean enabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (enabled) {
			return super.onTouchEvent(event);
		}
		// The touch is not consumed, so the pager does not scroll for this gesture.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (enabled) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}

	public void setPagingEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
