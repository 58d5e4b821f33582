/*
 * Stand-in for the Facebook Android SDK (com.facebook.android.FacebookError): not the real SDK.
 * An error answer from the Graph server.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
