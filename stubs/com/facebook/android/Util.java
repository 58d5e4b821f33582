/*
 * Stand-in for the Facebook Android SDK (com.facebook.android.Util): not the real SDK. Plain HTTP
 * GET of a Graph URL, JSON parsing that turns a Graph error answer into a FacebookError, and an
 * alert dialog.
 */
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/** The parameters as a query string: a=1&b=2, URL-encoded. */
	public static String encodeUrl(Bundle parameters) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String key : parameters.keySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
		}
		return sb.toString();
	}

	/** GETs url?parameters and returns the body; an error status's body is returned too. */
	public static String openUrl(String url, Bundle parameters) throws MalformedURLException, IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url + "?" + encodeUrl(parameters)).openConnection();
		try {
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				throw new FileNotFoundException(url + ": HTTP " + conn.getResponseCode());
			}
			try {
				return IOUtils.toString(in, "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** Parses a Graph answer; {"error": {"message": ...}} and "false" throw a FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response.equals("false")) {
			throw new FacebookError("request failed");
		}
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}

	public static void showAlert(Context context, String title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text).create().show();
	}
}
