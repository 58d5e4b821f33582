/*
 * Static wrappers over android.util.Log, one for each level. Each passes its tag and message
 * through unchanged, so all of the app's logging goes through this one class.
 */
package com.pelnebex.stickertag.util;

import android.util.Log;

/**
 * The app's log calls, handed on to android.util.Log.
 */
public class MyLog {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
