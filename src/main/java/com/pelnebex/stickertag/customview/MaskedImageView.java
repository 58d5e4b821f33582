/*
 * Shows the image clipped to a circle centred in the view. The radius is 36 minus the adjustment,
 * scaled by screen density. setAdjustment only stores the value, so it takes effect at the next
 * draw.
 */
package com.pelnebex.stickertag.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class MaskedImageView extends ImageView
{
	private static final String TAG = "MaskedImageView";

	/**
	 * Reused on every draw, so onDraw resets it first; otherwise circles from earlier draws would
	 * stay in the clip.
	 */
	final Path path = new Path();
	float density;
	private final int radius = 36; //px before covert by density
	private int adjustment = 0;

	public MaskedImageView(Context context) 
	{
		super(context);
		density = context.getResources().getDisplayMetrics().density;
	}

	public MaskedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	public MaskedImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setAdjustment(int x)
	{
		this.adjustment = x;
	}
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// The software layer is set on API levels above Honeycomb, and onDraw sets it again on
		// every draw.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
		{
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//software layer so clipPath works
		}
		
		this.path.reset();
		
		// For example, density 2 with adjustment 4 gives a clip radius of 64 px.
		this.path.addCircle(this.getWidth()/2, this.getHeight()/2, (this.radius-this.adjustment)*density, Path.Direction.CW);
		canvas.clipPath(this.path);
		super.onDraw(canvas);
	}

}
