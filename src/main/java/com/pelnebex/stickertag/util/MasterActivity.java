/*
 * A base activity. In onCreate it gets the tracker and binds SimpleIntentService; when the service
 * connects, myService gets the binder and onServiceReady is called. While the activity is resumed,
 * a receiver forwards each ACTION_REFRESH broadcast to onReceiveBroadcast. onDestroy unbinds only
 * if binding succeeded, drops myService and stops the tracker.
 */
package com.pelnebex.stickertag.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.synovia.apptracker.SynoviaAppTrackerTracker;
import com.synovia.apptracker.SynoviaTracker;

/**
 * Base of the app's screens: binds SimpleIntentService (myService), holds the Synovia tracker and
 * hands the service's refresh broadcast to the subclass while the screen is in front.
 */
public abstract class MasterActivity extends FragmentActivity {

	private static final String TAG = "MasterActivity";

	protected IMyService myService = null;
	protected SynoviaTracker tracker = null;

	private boolean mBound = false;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyLog.v(TAG, "onServiceConnected");
			// The binder is cast to IMyService, so the service's onBind must return one, or this
			// cast throws.
			myService = (IMyService) service;
			onServiceReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			MyLog.v(TAG, "onServiceDisconnected");
			// myService is null before the connection is made and after a disconnect. Subclasses
			// must check it for null outside onServiceReady.
			myService = null;
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyLog.v(TAG, "onReceive " + intent);
			onReceiveBroadcast(intent);
		}
	};

	/**
	 * Called once the service is bound and myService is set.
	 */
	public abstract void onServiceReady();

	/**
	 * Called for each SimpleIntentService.ACTION_REFRESH broadcast while resumed.
	 */
	public abstract void onReceiveBroadcast(Intent i);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = SynoviaAppTrackerTracker.getTracker(getApplicationContext(), 261);
		mBound = bindService(new Intent(this, SimpleIntentService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered in onResume and unregistered in onPause, so the two calls
		// stay balanced. Broadcasts sent while the activity is paused are not delivered.
		registerReceiver(mReceiver, new IntentFilter(SimpleIntentService.ACTION_REFRESH));
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBound) {
			unbindService(mConnection);
			// mBound is true only if bindService succeeded. Unbinding a connection that was never
			// bound throws IllegalArgumentException.
			mBound = false;
		}
		myService = null;
		if (tracker != null) {
			tracker.stop();
		}
	}
}
