/*
 * Stand-in for the app's customised copy of ViewPagerIndicator's UnderlinePageIndicator (with
 * setSourceBitmap and setDeleteMode), which can't be had: not the real library. A small View that
 * draws an underline (the source bitmap, stretched) under the pager's current page and passes the
 * pager's page changes on to its own listener.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private Bitmap sourceBitmap;
	private boolean fades = true;
	private int deleteMode = 0;
	private int currentPage;
	private float positionOffset;

	public UnderlinePageIndicator(Context context) {
		super(context);
		paint.setColor(Color.WHITE);
	}

	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
	}

	public void setSourceBitmap(Bitmap bitmap) {
		sourceBitmap = bitmap;
		invalidate();
	}

	public void setFades(boolean fades) {
		this.fades = fades;
	}

	/** In delete mode (1) the underline is drawn dimmed, as paging is off then. */
	public void setDeleteMode(int mode) {
		deleteMode = mode;
		invalidate();
	}

	public void setViewPager(ViewPager view) {
		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		invalidate();
	}

	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null || viewPager.getAdapter().getCount() == 0) {
			return;
		}
		float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) viewPager.getAdapter().getCount();
		float left = getPaddingLeft() + pageWidth * (currentPage + positionOffset);
		RectF line = new RectF(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom());
		paint.setAlpha(deleteMode == 1 ? 96 : 255);
		if (sourceBitmap != null) {
			canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), line, paint);
		} else {
			canvas.drawRect(line, paint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPage = position;
		this.positionOffset = positionOffset;
		invalidate();
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		positionOffset = 0;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
