/*
 * Stand-in for the Facebook Android SDK (com.facebook.android.DialogError): not the real SDK.
 * An error of the sign-in dialog.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
