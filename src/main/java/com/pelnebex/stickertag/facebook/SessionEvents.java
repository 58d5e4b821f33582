/*
 * Passes Facebook session events to static lists of listeners: one list for sign-in results, one
 * for the stages of a logout. Each notify method calls every listener in its list, in the order
 * they were added, on the caller's thread.
 */
package com.pelnebex.stickertag.facebook;

import java.util.LinkedList;

/**
 * Tells the registered listeners about sign-in and logout. Listeners stay registered for the
 * life of the process.
 */
public class SessionEvents {

	/**
	 * Call order is insertion order. A listener added twice is called twice.
	 */
	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	/**
	 * Listeners are called one at a time. An exception from one stops the loop, and the rest are
	 * not told.
	 */
	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener l : mLogoutListeners) {
			l.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener l : mLogoutListeners) {
			l.onLogoutFinish();
		}
	}

	public static interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
