package com.pelnebex.stickertag.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pelnebex.stickertag.util.MyLog;

public class AspectRatioImageView extends ImageView
{
	private static final String TAG = "AspectRatioImageView";

	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private boolean switch_logic = false;
	
	/**
	 * This chooses which measured dimension drives the other, and measures the view again.
	 */
	public void setSwitch(boolean what)
	{
		MyLog.v(TAG, "switching to logic to " + what);
		
		this.switch_logic = what;
		requestLayout();
		invalidate();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    // Keep the drawable's aspect ratio: by default width is given and height follows,
	    // with the switch on height is given and width follows.
	    int childWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);
	    int childHeightSize = View.MeasureSpec.getSize(heightMeasureSpec);
	    int new_width = childWidthSize;
	    int new_height = childHeightSize;
	    
	    if (!switch_logic)
	    {
		    // Integer arithmetic, truncated toward zero: a width of 300 with a 200x100 drawable
		    // gives a height of 150.
		    new_height = childWidthSize * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
	    }
	    else
	    {
		    // This is the mirror case. A height of 150 with a 200x100 drawable gives a width of
		    // 300.
		    new_width = childHeightSize * getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight();
	    }
	    
	    
	    setMeasuredDimension(new_width, new_height);

	}

	
	
	
	
	
	
	
}
