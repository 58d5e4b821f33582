/*
 * Stand-in for the Crashlytics SDK (crash reporting), which can't be had: not the real SDK.
 * start() only logs that crash reporting would begin; nothing is reported.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	public static void start(Context context) {
		Log.i("Crashlytics", "start (stand-in, no crash reporting) for " + context.getPackageName());
	}
}
