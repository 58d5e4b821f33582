/*
 * Draws a white arc that sweeps clockwise from twelve o'clock by a 0–100 percentage, inside a
 * circle sized from half the view's width. setPercent stores the value and invalidates, so onDraw
 * runs again with the new sweep.
 */
package com.pelnebex.stickertag.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelnebex.stickertag.R;

public class CustomProgressBarView extends View {
	Context mCtx;
	/**
	 * Stroke width in dp. At density 2, onDraw makes the ring 6 px thick.
	 */
	static int LINE_WIDTH = 3;
	private Paint mPaint = new Paint();
	private RectF mRectangle = new RectF();
	private int mPercent = 0;
	private final String TAG = "CustomProgressBar";

	public CustomProgressBarView(Context context) {
		super(context);
		mCtx = context;
	}

	public CustomProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;

	}

	
	public void setPercent(int kolik) {
		mPercent = kolik;

		invalidate();
	}

	protected int getPercent() {
		return mPercent;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		Paint paint = mPaint;

		canvas.drawColor(Color.TRANSPARENT);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		int w = getWidth();
		int h = getHeight();

		
		int cx = w / 2;
		
		int cy = h / 2;
		
		// The radius comes from the width only, so the circle fits the width even when the height
		// differs.
		int Radius = cx;

		canvas.translate(cx, cy);

		// Progress
		int p = Math.round(mPercent * 360 / 100);

		float i_density = mCtx.getResources().getDisplayMetrics().density;
		int real_width = Math.round(LINE_WIDTH * i_density);
		paint.setColor(getResources().getColor(R.color.white));
		paint.setStrokeWidth(real_width);

		// Each side is pulled in by half the stroke so the stroke stays inside the circle. For
		// example, width 100 at density 2 gives radius 50 and bounds -47 to 47.
		mRectangle.left = -Radius + real_width / 2;
		mRectangle.top = -Radius + real_width / 2;
		mRectangle.right = Radius - real_width / 2;
		mRectangle.bottom = Radius - real_width / 2;

		// Start angle -90 is the top. The sweep uses integer maths, so 50 percent gives 180
		// degrees and 33 gives 118.
		canvas.drawArc(mRectangle, -90, p, false, mPaint);

	}
	
	
	
	
	
	
	
	
	
	
	
	
	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
	}

	
	
	
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
	}

	
	
	
	
	
}
