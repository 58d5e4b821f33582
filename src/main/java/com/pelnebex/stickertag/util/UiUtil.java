package com.pelnebex.stickertag.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class UiUtil {
	
	public static final String TAG = "UiUtil";

	public UiUtil() {
	}
	
	/**
	 * Set a font for the text of a TextView or a Button.
	 * 
	 * @param viewTypeFaceBase e.g. "kozgopro-bold.otf" (assumes it is in the assets)
	 * @return true if the typeface was applied
	 */
	public static boolean setCustomFont(View textViewOrButton, Context ctx, String viewTypeFaceBase) {
		boolean success = false;
		// A null or empty name leaves the view unchanged and returns false.
		if (!TextUtils.isEmpty(viewTypeFaceBase)) { 
			try {
				Typeface face = getFont(ctx, viewTypeFaceBase);
				if (textViewOrButton instanceof TextView) {
					TextView tv = (TextView) textViewOrButton;
					tv.setTypeface(face);
				} else {
					// Button is a TextView subclass, so this branch only gets other views; the
					// cast then throws and the catch below returns false.
					Button button = (Button) textViewOrButton;
					button.setTypeface(face);
				}
				success = true;
			} catch (Exception e) {
				MyLog.e(TAG, "Could not get typeface: " + viewTypeFaceBase );
			}
		}
		return success;
	}
	
	// --------------- Cache of loaded typefaces, held through soft references.
	private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<String, SoftReference<Typeface>>();
	
	public static Typeface getFont(Context c, String fontFile) {
		// Holding the lock across the load stops concurrent callers from creating the same
		// typeface twice.
		synchronized (fontCache) {
			if (fontCache.get(fontFile) != null) {
				SoftReference<Typeface> fontRef = fontCache.get(fontFile);
				// A cleared soft reference falls through, reloading the font from assets and
				// replacing the entry.
				if (fontRef.get() != null) {
					return fontRef.get();
				}
			}
			
			Typeface typeface = Typeface.createFromAsset(c.getAssets(), fontFile);
			fontCache.put(fontFile, new SoftReference<Typeface>(typeface));
		
			return typeface;
		}
	}
}
