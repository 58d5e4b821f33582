/*
 * Shows a sticker image with four corner handles, of which only the active one set by
 * setCornerMode can be visible or take touches. Dragging that handle rotates and scales the stored
 * bitmap around the sticker's centre. Each move re-renders the bitmap into the image and shifts
 * the left/top margins so the centre stays in place. When a drag ends the handle fades in, and a
 * delayed message to WaitingHandler fades it out after IDLE_TIMEOUT ms. Callers must call
 * setOriginalBitmap and assign lp before a drag: onTouch returns false without a bitmap, and
 * ACTION_MOVE writes margins into lp.
 */
package com.pelnebex.stickertag.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.util.Const;
import com.pelnebex.stickertag.util.MyLog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class StickerImageView extends TableLayout implements
		View.OnTouchListener {
	/**
	 * Modes accepted by setCornerMode; each picks which corner's handle is the active one.
	 */
	public static final int CORNER_MODE_LEFT_TOP = 1;
	public static final int CORNER_MODE_RIGHT_TOP = 2;
	public static final int CORNER_MODE_LEFT_BOTTOM = 3;
	public static final int CORNER_MODE_RIGHT_BOTTOM = 4;

	/**
	 * Delay in milliseconds before a shown handle starts to fade out.
	 */
	public static final int IDLE_TIMEOUT = 2000;

	private static final String TAG = "StickerImageView";
	/**
	 * The constructor applies this default through setCornerMode.
	 */
	public int currentOrientation = CORNER_MODE_RIGHT_BOTTOM;
	/**
	 * True from the moment showHandle starts until the fade-out begins; hideHandle does nothing
	 * while it is false.
	 */
	public boolean showControl = false;
	public boolean hidingControl = false;
	/**
	 * Set while either fade animation runs, so showHandle cannot start a second one.
	 */
	public boolean animationInProgress = false;

	private WaitingHandler myWaitingHandler = new WaitingHandler();

	private ImageView handleLeftTop;
	private ImageView handleRightTop;
	private ImageView handleLeftBottom;
	private ImageView handleRightBottom;
	private ImageView mainImage;

	/**
	 * The only handle given this view as its touch listener; setCornerMode clears the listeners of
	 * the other three.
	 */
	private ImageView activeHandle;
	/**
	 * Angle in degrees from the pointer to the sticker's centre at the previous touch event.
	 */
	private float startAngle = 0;
	private Bitmap bitmap;
	/**
	 * Rebuilt from scratch on every ACTION_MOVE.
	 */
	public Matrix m = new Matrix();

	/**
	 * Size in pixels of the last rendered bitmap.
	 */
	public float w;
	public float h;
	/**
	 * x and y are the left/top margins, rotate is the accumulated angle in degrees, and zoom is
	 * the scale committed at the end of each drag.
	 */
	public float x, y, rotate, zoom;

	public boolean flip = false;
	/**
	 * Position of the mainpicturewrapper view, read on ACTION_DOWN and subtracted from raw screen
	 * coordinates.
	 */
	int correctX = 0;
	int correctY = 0;
	float density;
	int build;
	public StickerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		build = Build.VERSION.SDK_INT;
		LayoutInflater infator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		infator.inflate(R.layout.sticker, this);

		handleLeftTop = (ImageView) this.findViewById(R.id.handle_left_top);
		handleRightTop = (ImageView) this.findViewById(R.id.handle_right_top);
		handleLeftBottom = (ImageView) this
				.findViewById(R.id.handle_left_bottom);
		handleRightBottom = (ImageView) this
				.findViewById(R.id.handle_right_bottom);
		mainImage = (ImageView) this.findViewById(R.id.stickerimage);
		// Handles start hidden, because showControl is still false here.
		setCornerMode(currentOrientation);
	}

	public void setOriginalBitmap(Bitmap image) {
		bitmap = image;
	}

	/**
	 * On Honeycomb and later the handle fades in over 300 ms; on older versions it appears at
	 * once. Both paths then schedule hideHandle(IDLE_TIMEOUT).
	 */
	public void showHandle() {
		MyLog.v(TAG, "showHandle");
		if (!showControl && !animationInProgress) {
			MyLog.v(TAG, "showHandleStartAnim");
			if (build >= Build.VERSION_CODES.HONEYCOMB) {
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(ObjectAnimator.ofFloat(activeHandle,
						"alpha", 0, 1));
				animatorSet.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationCancel(Animator animation) {
						animationInProgress = false;
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animationInProgress = false;
						hideHandle(IDLE_TIMEOUT);

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationStart(Animator animation) {
						animationInProgress = true;
						activeHandle.setVisibility(View.VISIBLE);
					}
				});
				// Set before start() so that another call during the fade-in returns early.
				showControl = true;
				animatorSet.setDuration(300).start();
			} else {
				animationInProgress = false;
				showControl = true;
				hideHandle(IDLE_TIMEOUT);
				activeHandle.setVisibility(View.VISIBLE);
			}
		}
	}

	public void hideHandle(int how_long) {
		MyLog.v(TAG, "hideHandle");
		if (showControl) {
			MyLog.v(TAG, "hideHandleStartAnim");
			// Removing the pending message first makes repeated calls restart the timer rather
			// than queue several fade-outs.
			myWaitingHandler.removeMessages(0);
			myWaitingHandler.sendMessageDelayed(
					myWaitingHandler.obtainMessage(0), how_long);

		}
	}

	public int getHandleWidth() {
		return handleLeftTop.getWidth();
	}

	public int getHandleHeight() {
		return handleLeftTop.getHeight();
	}

	public int getCurrentOrientation() {
		return currentOrientation;
	}

	/**
	 * An unknown mode changes nothing except triggering a redraw.
	 */
	public void setCornerMode(int whatMode) {
		MyLog.v(TAG, "setting corner mode:" + whatMode);
		switch (whatMode) {
		case CORNER_MODE_LEFT_TOP:
			if (showControl)
				handleLeftTop.setVisibility(View.VISIBLE);
			else
				handleLeftTop.setVisibility(View.INVISIBLE);
			handleRightTop.setVisibility(View.INVISIBLE);
			handleLeftBottom.setVisibility(View.INVISIBLE);
			handleRightBottom.setVisibility(View.INVISIBLE);
			currentOrientation = whatMode;
			activeHandle = handleLeftTop;
			activeHandle.setOnTouchListener(this);
			handleRightTop.setOnTouchListener(null);
			handleLeftBottom.setOnTouchListener(null);
			handleRightBottom.setOnTouchListener(null);
			break;
		case CORNER_MODE_RIGHT_TOP:
			handleLeftTop.setVisibility(View.INVISIBLE);
			if (showControl)
				handleRightTop.setVisibility(View.VISIBLE);
			else
				handleRightTop.setVisibility(View.INVISIBLE);
			handleLeftBottom.setVisibility(View.INVISIBLE);
			handleRightBottom.setVisibility(View.INVISIBLE);
			currentOrientation = whatMode;
			activeHandle = handleRightTop;
			activeHandle.setOnTouchListener(this);
			handleLeftTop.setOnTouchListener(null);
			handleLeftBottom.setOnTouchListener(null);
			handleRightBottom.setOnTouchListener(null);
			break;
		case CORNER_MODE_LEFT_BOTTOM:
			handleLeftTop.setVisibility(View.INVISIBLE);
			handleRightTop.setVisibility(View.INVISIBLE);
			if (showControl)
				handleLeftBottom.setVisibility(View.VISIBLE);
			else
				handleLeftBottom.setVisibility(View.INVISIBLE);
			handleRightBottom.setVisibility(View.INVISIBLE);
			currentOrientation = whatMode;
			activeHandle = handleLeftBottom;
			activeHandle.setOnTouchListener(this);
			handleRightTop.setOnTouchListener(null);
			handleLeftTop.setOnTouchListener(null);
			handleRightBottom.setOnTouchListener(null);
			break;
		case CORNER_MODE_RIGHT_BOTTOM:
			handleLeftTop.setVisibility(View.INVISIBLE);
			handleRightTop.setVisibility(View.INVISIBLE);
			handleLeftBottom.setVisibility(View.INVISIBLE);
			if (showControl)
				handleRightBottom.setVisibility(View.VISIBLE);
			else
				handleRightBottom.setVisibility(View.INVISIBLE);
			currentOrientation = whatMode;
			activeHandle = handleRightBottom;
			activeHandle.setOnTouchListener(this);
			handleRightTop.setOnTouchListener(null);
			handleLeftBottom.setOnTouchListener(null);
			handleLeftTop.setOnTouchListener(null);
			break;
		}
		invalidate();
	}

	public ImageView getStickerImageView() {
		return mainImage;
	}

	/**
	 * Measures the image at its natural size and lays it out at the origin, so the drawing cache
	 * has that size. The cache is copied before caching is disabled.
	 */
	public Bitmap getBitmapFromView() {
		mainImage.setDrawingCacheEnabled(true);
		mainImage.measure(MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		mainImage.layout(0, 0, mainImage.getMeasuredWidth(),
				mainImage.getMeasuredHeight());
		mainImage.buildDrawingCache(true);
		Bitmap b = Bitmap.createBitmap(mainImage.getDrawingCache());
		mainImage.setDrawingCacheEnabled(false);
		return b;
	}

	/**
	 * Pointer distance from the centre at ACTION_DOWN; ACTION_MOVE divides by it.
	 */
	Float OriginalLength;

	/**
	 * Scale of the current drag relative to its start; it is folded into zoom on ACTION_UP.
	 */
	float ratio;

	/**
	 * Zero means nothing has been rendered yet, so the first move does not shift the margins.
	 */
	public float old_w, old_h;

	public RelativeLayout.LayoutParams lp;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returning false leaves the touch unconsumed.
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return false;
		}
		int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {

			MyLog.v(TAG, "Handle ACTION_DOWN");
			// Touching the handle hides it at once and cancels any pending fade-out.
			if (showControl) {
				myWaitingHandler.removeMessages(0);
				activeHandle.setVisibility(View.INVISIBLE);
				showControl = false;
			}
			correctY = this.getRootView().findViewById(R.id.mainpicturewrapper).getTop();
			correctX = this.getRootView().findViewById(R.id.mainpicturewrapper).getLeft();
			MyLog.v(TAG,"correctX=" + correctX + " correctY=" + correctY);
			
			float dx = event.getRawX() - correctX;
			float dy = event.getRawY() - correctY;
		
			// Centre point: x plus one handle width plus half of w. ACTION_MOVE computes the same
			// point, written differently.
			float startX = x + (activeHandle.getWidth() * 2 + w) / 2;
			float startY = y + (activeHandle.getHeight() * 2 + h) / 2;
		
			// The arguments are passed as atan2(x, y), so the angle is measured from the vertical
			// axis.
			startAngle = (float) Math.toDegrees(Math.atan2(startX - dx, startY
					- dy));
			OriginalLength = (float) Math.sqrt((startX - dx) * (startX - dx)
					+ (startY - dy) * (startY - dy));
			// A tap without a move keeps the zoom.
			ratio = 1;
			mainImage.setAlpha(Const.ALPHA_ACTIVE);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			
			MyLog.v(TAG,"correctX=" + correctX + " correctY=" + correctY);
			
			float dx = event.getRawX() - correctX;
			float dy = event.getRawY() - correctY;
						
			float startX = x + (activeHandle.getWidth() + w / 2);
			float startY = y + (activeHandle.getHeight() + h / 2);
			
			Float SizeLength = (float) Math.sqrt((startX - dx) * (startX - dx)
					+ (startY - dy) * (startY - dy));
			
			// Example: a pointer that started 100 px from the centre and is now 150 px away gives
			// ratio 1.5, so the preview is drawn at zoom × 1.5.
			ratio = (SizeLength / OriginalLength);
			MyLog.v(TAG, "Original:" + OriginalLength.toString() + " Actual:"
					+ SizeLength.toString() + " r:" + ratio + " zoom:" + zoom);

			// Rotate
			float angleInDegrees = (float) Math.toDegrees(Math.atan2(startX
					- dx, startY - dy));
			// startAngle becomes the latest angle, so each event adds only its own change. A move
			// from 30 to 35 degrees subtracts 5 from rotate.
			float rotate_delta = (angleInDegrees - startAngle);
			startAngle = angleInDegrees;

			rotate -= rotate_delta;

			float flip_int = 1.0F;
			// Only the horizontal scale is negated, mirroring the image left to right.
			if (flip)
				flip_int = -1.0F;
			// The matrix is always applied to the stored original bitmap, not to the previous
			// render, so resampling losses do not build up across moves.
			m.reset();
			m.postScale(zoom * flip_int * ratio, zoom * ratio, w / 2,
					h / 2);
			m.postRotate(rotate, w / 2, h / 2);
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), m, true);
			mainImage.setImageBitmap(resizedBitmap);
			w = resizedBitmap.getWidth();
			h = resizedBitmap.getHeight();

			// The margins shift by half the size change to keep the centre fixed. Example: width
			// 200 → 240 gives diffx −20, moving the left edge 20 px left.
			if ((old_w != w || old_h != h) && old_w != 0 && old_h != 0) {
				float diffx = (old_w - w) / 2;
				float diffy = (old_h - h) / 2;
				x += diffx;
				y += diffy;
				MyLog.v(TAG, "old_w:" + old_w + " old_h:" + old_h + " new_w:"
						+ w + " new_h:" + h + " diffx:" + diffx
						+ " diffy:" + diffy + " x:" + x + " y:" + y);
			}

			lp.setMargins(Math.round(x), Math.round(y), 0, 0);
			setLayoutParams(lp);
			old_w = w;
			old_h = h;
			break;
		}

		case MotionEvent.ACTION_UP: {
			MyLog.v(TAG, "Handle ACTION_UP");
			// Commits the drag's scale; the next drag measures its ratio against this new zoom.
			zoom = zoom * ratio;
			mainImage.setAlpha(Const.ALPHA_FULL);
			showHandle();
			break;
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * Handles message 0 posted by hideHandle. It fades the active handle out over 300 ms on
	 * Honeycomb and later, or hides it at once on older versions. The handler is created when this
	 * view is constructed and so uses that thread's Looper.
	 */
	protected class WaitingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			MyLog.v("WaitingHandler", "ready");
			if (build >= Build.VERSION_CODES.HONEYCOMB) {
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(ObjectAnimator.ofFloat(activeHandle,
						"alpha", 1, 0));
				// Cleared before the fade so that a later touch or showHandle treats the handle as
				// hidden.
				showControl = false;
				animatorSet.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationCancel(Animator animation) {
						animationInProgress = false;
						activeHandle.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationEnd(Animator animation) {

						animationInProgress = false;
						activeHandle.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationStart(Animator animation) {
						animationInProgress = true;
					}
				});
				animatorSet.setDuration(300).start();
			} else {
				showControl = false;
				animationInProgress = false;
				activeHandle.setVisibility(View.INVISIBLE);
			}
		}
	}
}
