/*
 * Stand-in for the Facebook Android SDK (com.facebook.android.Facebook): not the real SDK. Sign-in
 * is not rebuilt: authorize() completes at once with a session made here (a local token) and
 * tells the listener. request() GETs the Graph path with its parameters over plain HTTP from the
 * Graph stand-in host GRAPH_BASE_URL.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

public class Facebook {

	/** The Graph stand-in host; paths and picture URLs are built on it. */
	public static final String GRAPH_BASE_URL = "http://graph.facebook.example/";

	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	private final String mAppId;
	private String mAccessToken = null;
	/** Time (ms) the session ends; 0 means it does not expire. */
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/** Completes with a local session: no dialog, no server. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		setAccessToken(mAppId + "-" + UUID.randomUUID());
		setAccessExpires(0);
		Bundle values = new Bundle();
		values.putString(TOKEN, mAccessToken);
		values.putString(EXPIRES, "0");
		listener.onComplete(values);
	}

	/** Nothing to do: authorize() never leaves the calling activity. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Ends the local session; there is no server side to tell. */
	public String logout(Context context) {
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	/** GETs GRAPH_BASE_URL + graphPath with the parameters and the session's token. */
	public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
		parameters.putString("format", "json");
		if (isSessionValid()) {
			parameters.putString(TOKEN, getAccessToken());
		}
		return Util.openUrl(GRAPH_BASE_URL + graphPath, parameters);
	}

	public boolean isSessionValid() {
		return getAccessToken() != null
				&& (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
