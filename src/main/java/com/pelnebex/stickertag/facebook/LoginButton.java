/*
 * An image button that reflects the Facebook session. init picks the login or logout image from
 * the session's validity and registers a listener with SessionEvents. On sign-in that listener
 * swaps the image and saves the session to SessionStore; on logout it clears the store and swaps
 * the image back. The button only reacts after init, and saving uses the Facebook object that init
 * keeps.
 */
package com.pelnebex.stickertag.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.facebook.android.Facebook;
import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.util.MyLog;

/**
 * Shows whether a Facebook session is open, and keeps the stored session in step with it: saved
 * after a sign-in, cleared after a logout.
 */
public class LoginButton extends ImageButton {
	private static final String TAG = "LoginButton";

	private Facebook mFb;
	private SessionListener mSessionListener = new SessionListener();

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(final Activity activity, final Facebook fb, final String[] permissions) {
		mFb = fb;

		setImageResource(fb.isSessionValid() ? R.drawable.logout_button : R.drawable.login_button);
		// Each call to init adds the same listener again. SessionEvents keeps duplicates, so a
		// second init makes every event reach this button twice.
		SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
	}

	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		public void onAuthSucceed() {
			setImageResource(R.drawable.logout_button);
			SessionStore.save(mFb, getContext());
		}

		public void onAuthFail(String error) {
			MyLog.w(TAG, "Login failed: " + error);
		}

		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
			SessionStore.clear(getContext());
			setImageResource(R.drawable.login_button);
		}
	}
}
