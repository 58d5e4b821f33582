/*
 * A TextView that takes its font from its customFont XML attribute. The attribute is read from the
 * styled attributes when the view is inflated from a layout and handed to UiUtil.setCustomFont.
 * The constructor used from code applies no font.
 */
package com.pelnebex.stickertag.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.util.UiUtil;

/**
 * TextView that takes its typeface from the customFont attribute (a font file in the assets).
 */
public class TextViewPlus extends TextView {

	public TextViewPlus(Context context) {
		super(context);
	}

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
		String customFont = a.getString(R.styleable.TextViewPlus_customFont);
		UiUtil.setCustomFont(this, ctx, customFont);
		// customFont has already been read, and it is null when the attribute is absent. The
		// TypedArray is recycled only after that, as Android requires.
		a.recycle();
	}
}
