/*
 * Downloads text over HTTP GET. OpenHttpConnection applies 5-second connect and read timeouts,
 * follows redirects and records the status code; only on a 200 response does it also fill in the
 * body stream and the Last-Modified header. DownloadText reads that stream fully into a string.
 * DownloadTextOnlyIfModified compares the header with a known value first and skips reading the
 * body when they match.
 */
package com.pelnebex.stickertag.util;

import com.pelnebex.stickertag.model.DataResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class Download {
	private static String TAG = "Download";

	/**
	 * Returns the body of a 200 response, or an empty string when the URL is bad, the connection
	 * fails, the status is anything else or reading fails.
	 */
	public static String DownloadText(String URL) {
		MyLog.v(TAG, "Download request:"+URL);
		int BUFFER_SIZE = 2000;
		InputStream in = null;
		DataResponse dr;
		try {
			dr = OpenHttpConnection(URL);
			in = dr.is;
		} catch (IOException e1) {
			e1.printStackTrace();
			return "";
		}
		// No stream is set when the response was not 200
		if (in == null)
			return "";

		InputStreamReader isr = new InputStreamReader(in);

		String text = "";

		char[] inputBuffer = new char[BUFFER_SIZE];

		try {
			int charRead;
			// read returns -1 at end of stream, which ends the loop; each pass appends up to 2000
			// chars, so a 4500-char body takes three reads.
			while ((charRead = isr.read(inputBuffer))> 0)
			{
				String readString = String.copyValueOf(inputBuffer, 0,
						charRead);
				text += readString;
				inputBuffer = new char[BUFFER_SIZE];
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			IOUtils.closeQuietly(in);
			return "";
		}
		return text;
	}
	/**
	 * Returns null on connection or read failure, or on a non-200 status with a changed date;
	 * otherwise it returns the response, with content filled only when the body was read.
	 */
	public static DataResponse DownloadTextOnlyIfModified(String URL, String lastModified) {
		
		MyLog.v(TAG, "Download request:"+URL);
		int BUFFER_SIZE = 2000;
		InputStream in = null;
		DataResponse dr = null;
		try {
			dr = OpenHttpConnection(URL);
			in = dr.is;
		} catch (IOException e1) {
			e1.printStackTrace();
			// dr is still null here, because the exception came before the assignment, so a failed
			// connection yields null.
			return dr;
		}
		// This check runs before the stream check, so a matching header returns dr with content
		// left unset; a null header from the server never matches.
		if (lastModified.equalsIgnoreCase(dr.lastModified)) {
			MyLog.v(TAG, "lastModified is the same - NO NEED TO DOWNLOAD & PROCESS IT");
			return dr;
		}
		if (in == null)
			return null;
		InputStreamReader isr = new InputStreamReader(in);

		String text = "";

		char[] inputBuffer = new char[BUFFER_SIZE];

		try {
			int charRead;
			while ((charRead = isr.read(inputBuffer))> 0)
			{
				String readString = String.copyValueOf(inputBuffer, 0,
						charRead);
				text += readString;
				inputBuffer = new char[BUFFER_SIZE];
			}
			dr.content = text;
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			IOUtils.closeQuietly(in);
			return null;
		}
		return dr;
	}
	

	private static DataResponse OpenHttpConnection(String urlString)
			throws IOException {
		InputStream in = null;

		URL url = new URL(urlString);
		DataResponse result = new DataResponse();
		
		URLConnection conn = url.openConnection();	
		// Only http and https URLs give an HttpURLConnection; other schemes fail here before any
		// request is made.
		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");
		try{
			HttpURLConnection httpConn = (HttpURLConnection) conn;
	
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.setConnectTimeout(5000);//5sec
			httpConn.setReadTimeout(5000);//5sec
			httpConn.connect();
			int response = httpConn.getResponseCode();
			result.responseCode = response;
			MyLog.v(TAG, "response: " + response);
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
				result.lastModified = httpConn.getHeaderField("Last-Modified");
				MyLog.v(TAG, "Last-Modified: " + result.lastModified);
				result.is = in;
			}
		}
		catch (Exception ex){
			// Any failure during setup, connect or reading the status, including a timeout,
			// reaches callers as this one IOException.
			throw new IOException("Error connecting");
		}
		return result;
	}
	
}
