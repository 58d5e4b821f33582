/*
 * Shows a movable crop rectangle over a view: outside the rectangle is shaded, and arrow handles
 * sit on its four edge midpoints and four corners. setViewSize sets the shaded area and the limits
 * for touches, setInitailSize places the crop edges, and getSize returns the current edges.
 * onTouch picks a handle when a finger goes down, moves that handle's edge or edges while the
 * finger stays inside the limits, and invalidates so onDraw repaints from the shared edge fields.
 */
package com.pelnebex.stickertag.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelnebex.stickertag.R;

@SuppressLint("DrawAllocation") 
public class DrawView extends View implements View.OnTouchListener
{
	/**
	 * Translucent fill for the shaded area outside the crop rectangle.
	 */
	private Paint paint;
	private Paint paintFull;
	
	// init position
	float leftx = 0;
	float topy = 0;
	float rightx = 0;
	float bottomy = 0;
	
	/**
	 * Bounds of the shaded area; setViewSize also copies them into the touch limits.
	 */
	float vleftx = 0;//view values
	float vtopy = 0;
	float vrightx = 0;
	float vbottomy = 0;
	private RectF rect;
	private String TAG = "DrawView";
	/**
	 * Half the side of the square hit box around each handle, in raw pixels.
	 */
	int radius = 20;
	/**
	 * Which handle the current drag moves; set on ACTION_DOWN and read on ACTION_MOVE.
	 */
	int TOUCH_MODE;
	// max touch bounds
	float max_width;
	float max_height;
	// min touch bounds
	float min_width;
	float min_height;
	
	final int TOUCH_LEFT = 1;
	final int TOUCH_RIGHT = 2;
	final int TOUCH_TOP = 3;
	final int TOUCH_BOTTOM = 4;
	final int CORNER_TOP_LEFT = 5;
	final int CORNER_TOP_RIGHT = 6;
	final int CORNER_BOTTOM_LEFT = 7;
	final int CORNER_BOTTOM_RIGHT = 8;

	final int TOUCH_NONE = 0;

	
	public DrawView(Context context) 
	{
		super(context);
		
	}
	

	
	/**
	 * Only this constructor sets up the paints and makes the view its own touch listener, so
	 * onTouch receives its events.
	 */
	public DrawView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		int color = getResources().getColor(R.color.transparentblack);
		
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(5);
		
		paint.setColor(color);
		
		paintFull = new Paint();
		paintFull.setStyle(Paint.Style.FILL_AND_STROKE);
		paintFull.setStrokeWidth(1);
		paintFull.setColor(Color.BLUE);
		setOnTouchListener(this);
	}
	
	public void setInitailSize(float inleftx, float inrightx, float intopy, float inbottomy)
	{
		this.leftx = inleftx;
		this.rightx = inrightx;
		this.topy = intopy;
		this.bottomy = inbottomy;
	    
		invalidate();//ask for ondraw
	}
	/**
	 * Also sets the touch limits, so a drag is only followed inside this same area.
	 */
	public void setViewSize(float inleftx, float inrightx, float intopy, float inbottomy)
	{
		this.vleftx = inleftx;
		this.vrightx = inrightx;
		this.vtopy = intopy;
		this.vbottomy = inbottomy;
		
		max_width = inrightx;
		min_width = inleftx;
		max_height = inbottomy;
		min_height =  intopy;
		
		invalidate();//ask for ondraw
	}
	/**
	 * Keys are "left", "right", "top" and "bottom", holding the current crop edges.
	 */
	public Bundle getSize()
	{
		Bundle bu = new Bundle();
		bu.putFloat("left", this.leftx);
		bu.putFloat("right", this.rightx);
		bu.putFloat("top", this.topy);
		bu.putFloat("bottom", this.bottomy);
		
		return bu;
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
			
		// The four arrow bitmaps are decoded from resources on every draw.
		Bitmap arrow_angle_right = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_angle_right);
		Bitmap arrow_angle_left = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_angle_left);
		Bitmap arrow_side = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_side);	
		Bitmap arrow_up = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up);

		
		// Half of each bitmap's size, used to centre the arrows on the edges; the up arrows also
		// use the side arrow's half width.
		float arrow_side_lenght = arrow_side.getWidth()/2;
		float arrow_angle= arrow_angle_right.getHeight()/2;
		// draw arrows, then shade outside the crop rect, then arrows again on top
		
				canvas.drawBitmap(arrow_side, rightx-arrow_side_lenght, topy+(bottomy-topy)/2, null);
				canvas.drawBitmap(arrow_side, leftx-arrow_side_lenght, topy+(bottomy-topy)/2, null);
				canvas.drawBitmap(arrow_up, leftx+(rightx-leftx)/2, bottomy-arrow_side_lenght, null);
				canvas.drawBitmap(arrow_up, leftx+(rightx-leftx)/2, topy-arrow_side_lenght, null);
				canvas.drawBitmap(arrow_angle_left, rightx-arrow_angle, topy-arrow_angle, null);
				canvas.drawBitmap(arrow_angle_right, leftx-arrow_angle, topy-arrow_angle, null);
				canvas.drawBitmap(arrow_angle_right, rightx-arrow_angle, bottomy-arrow_angle, null);
				canvas.drawBitmap(arrow_angle_left, leftx-arrow_angle, bottomy-arrow_angle, null);
			
		// clip area
			
			
				canvas.clipRect(leftx, topy, rightx, bottomy, Region.Op.DIFFERENCE);
				rect = new RectF(vleftx, vtopy, vrightx, vbottomy);//full view
				canvas.drawRect(rect, paint);
			
				// The clip is still active, so this second pass draws only the outer parts of the
				// arrows, over the shade. The inner parts come from the first pass.
				canvas.drawBitmap(arrow_side, rightx-arrow_side_lenght, topy+(bottomy-topy)/2, null);
				canvas.drawBitmap(arrow_side, leftx-arrow_side_lenght, topy+(bottomy-topy)/2, null);
				canvas.drawBitmap(arrow_up, leftx+(rightx-leftx)/2, bottomy-arrow_side_lenght, null);
				canvas.drawBitmap(arrow_up, leftx+(rightx-leftx)/2, topy-arrow_side_lenght, null);
	    //  corner arrows
				canvas.drawBitmap(arrow_angle_left, rightx-arrow_angle, topy-arrow_angle, null);
				canvas.drawBitmap(arrow_angle_right, leftx-arrow_angle, topy-arrow_angle, null);
				canvas.drawBitmap(arrow_angle_right, rightx-arrow_angle, bottomy-arrow_angle, null);
				canvas.drawBitmap(arrow_angle_left, leftx-arrow_angle, bottomy-arrow_angle, null);
		
		
		
	}
	
	

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
	    final int action = event.getAction();

	    
	    
	    // Masking keeps the action code and drops the pointer index bits.
	    switch (action & MotionEvent.ACTION_MASK) 
	              {
	    case MotionEvent.ACTION_DOWN:
	    	
	    	Log.v(TAG, "Handle ACTION_DOWN");
			Log.v(TAG, "x: "+event.getX()+" y: "+event.getY());
			Log.v(TAG, "width: "+max_width+" height: "+max_height);
			
			float x=event.getX();
			float y=event.getY();
			
			// The handles are tested in order: left, right, top and bottom midpoints, then the
			// four corners. The first match wins. For example, with leftx 100, topy 50, bottomy
			// 250 and radius 20, the left handle accepts x 80 to 120 and y 130 to 170.
			if (x>=leftx-radius && x<=leftx+radius 
				&& y>= topy+(bottomy-topy)/2 -radius && y<=topy+(bottomy-topy)/2 +radius)//left circle
			{
				Log.v(TAG, "LEFT CIRCLE TOUCH");
				TOUCH_MODE = TOUCH_LEFT;
			}
			else if (x>=rightx-radius && x<=rightx+radius 
					&& y>= topy+(bottomy-topy)/2 -radius && y<=topy+(bottomy-topy)/2 +radius)//right circle
			{
				Log.v(TAG, "RIGHT CIRCLE TOUCH");
				TOUCH_MODE = TOUCH_RIGHT;
			}

			else if (x>=leftx+(rightx-leftx)/2-radius && x<=leftx+(rightx-leftx)/2+radius 
					&& y>= topy-radius && y<=topy+radius)//top circle
			{
				Log.v(TAG, "TOP CIRCLE TOUCH");
				TOUCH_MODE = TOUCH_TOP;
			}
			else if (x>= leftx+(rightx-leftx)/2 - radius && x<=leftx+(rightx-leftx)/2 +radius
					&& y>=bottomy-radius && y<=bottomy+radius)//bottom circle
			{
				Log.v(TAG, "BOTTOM CIRCLE TOUCH");
				TOUCH_MODE = TOUCH_BOTTOM;
			}
			else if (x>= leftx-radius && x<=leftx+radius 
					&& y>= topy-radius && y<=topy+radius)//top left circle
			{
				Log.v(TAG, "TOP LEFT CIRCLE TOUCH");
				TOUCH_MODE = CORNER_TOP_LEFT;
			}
			else if (x>= rightx-radius && x<=rightx+radius
					&& y>= topy-radius && y<=topy+radius)//top right circle
			{
				Log.v(TAG, "TOP RIGHT CIRCLE TOUCH");
				TOUCH_MODE = CORNER_TOP_RIGHT;
			}
			else if (x>= leftx-radius && x<=leftx+radius 
					&& y>= bottomy-radius && y<=bottomy+radius)//bottom left circle
			{
				Log.v(TAG, "BOTTOM LEFT CIRCLE TOUCH");
				TOUCH_MODE = CORNER_BOTTOM_LEFT;
			}
			else if (x>= rightx-radius && x<=rightx+radius
					&& y>= bottomy-radius && y<=bottomy+radius)//bottom right circle
			{
				Log.v(TAG, "BOTTOM RIGHT CIRCLE TOUCH");
				TOUCH_MODE = CORNER_BOTTOM_RIGHT;
			}
			else
			{
				// A touch away from every handle leaves the rectangle unchanged during the drag.
				TOUCH_MODE = TOUCH_NONE;
			}
			
			
			
	          break;
	        case MotionEvent.ACTION_MOVE:
	        	Log.v(TAG, "Handle ACTION_MOVE");

	            
	            // The limits are inclusive. A move outside them changes no edge and resets the
	            // mode, so the drag stays stopped until a new ACTION_DOWN picks a handle again.
	            if (event.getX() <= max_width && event.getY() <= max_height
	            		&& event.getX() >= min_width && event.getY() >= min_height)
	            {
	            
					switch(TOUCH_MODE)
				    {
				    	case TOUCH_LEFT: 
				    		// An edge handle moves only its own edge; the corner cases below move
				    		// one vertical and one horizontal edge.
				    		this.leftx = event.getX();
				    	break; 
				    	
				    	case TOUCH_RIGHT: 
				    		this.rightx = event.getX();
				        break;
				        
				        case TOUCH_TOP: 
				        	this.topy = event.getY();
					    break;  
					    
					    case TOUCH_BOTTOM: 
				        	this.bottomy = event.getY();
					    break;  
					    
					    case CORNER_TOP_LEFT: 
				        	this.leftx = event.getX();
				        	this.topy = event.getY();
					    break;  
					    
					    case CORNER_TOP_RIGHT: 
					    	this.rightx = event.getX();
				        	this.topy = event.getY();
					    break;
					    
					    case CORNER_BOTTOM_LEFT:
					    	this.leftx = event.getX();
				        	this.bottomy = event.getY();
					    break;  
					    
					    case CORNER_BOTTOM_RIGHT: 
					    	this.rightx = event.getX();
				        	this.bottomy = event.getY();
					    break;  
				        
				        default:
				        	break;     
				    }
	            }
	            else
				{
					Log.v(TAG, "OUT OF PHOTO");
					TOUCH_MODE = TOUCH_NONE;
				}
	            invalidate();
	          break;
	        case MotionEvent.ACTION_UP:
	          Log.v(TAG, "Handle ACTION_UP");
				Log.v(TAG, "x: "+event.getX()+" y: "+event.getY());

	          break;
	        }  
	    
	    // Returning true consumes every event, which is what makes later MOVE and UP events of the
	    // gesture arrive here.
	    return true;
	}
	
	
	
	
	

}
