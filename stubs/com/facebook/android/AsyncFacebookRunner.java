/*
 * Stand-in for the Facebook Android SDK (com.facebook.android.AsyncFacebookRunner): not the real
 * SDK. Runs the Facebook calls the app makes on a background thread and reports to a listener.
 */
package com.facebook.android;

import android.content.Context;

public class AsyncFacebookRunner {

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/** Ends the session in the background; the listener's onComplete runs on that thread. */
	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				String response = fb.logout(context);
				listener.onComplete(response, null);
			}
		}.start();
	}

	public static interface RequestListener {
		/** Called on the background thread with the server's answer. */
		public void onComplete(String response, Object state);
	}
}
