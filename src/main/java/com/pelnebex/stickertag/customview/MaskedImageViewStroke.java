/*
 * Draws a thin, half-transparent black circle outline centred in the view, then the image on top.
 * The outline radius is one pixel larger than the clip circle MaskedImageView uses for the same
 * adjustment.
 */
package com.pelnebex.stickertag.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaskedImageViewStroke extends ImageView
{
	private static final String TAG = "MaskedImageView";

	final Path path = new Path();
	/**
	 * Reused on every draw; onDraw sets all its style fields each time.
	 */
	final Paint paint= new Paint();
	float density;
	private final int radius = 36; //px before covert by density
	private int adjustment = 0;

	public MaskedImageViewStroke(Context context) 
	{
		super(context);
		density = context.getResources().getDisplayMetrics().density;
	}

	public MaskedImageViewStroke(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	public MaskedImageViewStroke(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setAdjustment(int x)
	{
		this.adjustment = x;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		
		this.path.reset();
		this.paint.setStyle(Paint.Style.STROKE);
		// 3 px wide, not scaled by density, unlike the radius.
		this.paint.setStrokeWidth(3);
		this.paint.setColor(Color.BLACK);
		// Alpha 128 of 255 makes the black roughly half transparent.
		this.paint.setAlpha(128);
		this.paint.setAntiAlias(true);//smooth edges
		
		// The extra 1 px puts the ring just outside the matching clip circle. For example, density
		// 2 with adjustment 0 gives radius 73 px.
		path.addCircle(this.getWidth()/2, this.getHeight()/2, (this.radius-this.adjustment)*density+1, Path.Direction.CW);
		canvas.drawPath(this.path, this.paint);
		
		
		// The image is drawn after the ring, so it covers any part of the ring it overlaps.
		super.onDraw(canvas);
	}

}
