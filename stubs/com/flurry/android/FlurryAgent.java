/*
 * Stand-in for the Flurry Analytics SDK, which can't be had: not the real SDK. logEvent only
 * writes the event and its parameters to the log; nothing is sent.
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void logEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + " " + parameters);
	}
}
