package com.pelnebex.stickertag;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.nineoldandroids.animation.ValueAnimator;
import com.pelnebex.stickertag.util.SimpleIntentService;
import com.synovia.apptracker.SynoviaAppTrackerTracker;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServer;

/**
 * What the device does for the app and Robolectric does not: the stub server behind the code's
 * URLs, the manifest's permissions, the sticky battery broadcast, SimpleIntentService bound and
 * started. Used by the tests and by the start (StartApp).
 */
public final class Host {

	public static StubServer server;
	public static SimpleIntentService service;
	private static int startId;

	public static void start() throws Exception {
		if (server == null) {
			server = StubServer.start(new File("stubs/data"));
		}
		// a file decode on this thread first: the native graphics' JNI classes, first looked up by a
		// thumbnail's decode on a background thread, can be missed there and abort the JVM
		BitmapFactory.decodeFile("stubs/data/graph.facebook.example/images/p1_s.png");
		server.useAsProxy();
		server.overrides.clear();
		server.noLength.clear();
		// the device's clock: Robolectric's starts at 1970, which the tracker refuses as an event time
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		stopTracker();
		// nor animations that an earlier test left running on this thread
		ValueAnimator.clearAllAnimations();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadow.grantPermissions(info.requestedPermissions);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		service = Robolectric.buildService(SimpleIntentService.class).create().get();
		shadow.setComponentNameAndServiceForBindService(new ComponentName(app, SimpleIntentService.class),
				service.onBind(null));
	}

	/** A new process has no tracker yet: stops the one an earlier test left running. */
	private static void stopTracker() throws Exception {
		Field field = SynoviaAppTrackerTracker.class.getDeclaredField("TRACKER");
		field.setAccessible(true);
		SynoviaAppTrackerTracker old = (SynoviaAppTrackerTracker) field.get(null);
		if (old != null) {
			Field count = SynoviaAppTrackerTracker.class.getDeclaredField("mRunningCount");
			count.setAccessible(true);
			while (count.getInt(old) > 0) {
				old.stop();
			}
			field.set(null, null);
		}
	}

	/** Runs what the app started until until holds; fails after 20 s. */
	public static void settle(BooleanSupplier until) {
		long end = System.currentTimeMillis() + 20000;
		while (!step() | !until.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for the app");
			}
			pause(20);
		}
	}

	/** Runs what the app started until until holds and then nothing more happens for a while. */
	public static void run(BooleanSupplier until) {
		settle(until);
		settle();
	}

	/** Runs what the app started until nothing more happens for a while. */
	public static void settle() {
		long quiet = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < quiet) {
			if (!step()) {
				quiet = System.currentTimeMillis() + 300;
			}
			pause(20);
		}
	}

	/** One round: started services get their intents, the main looper runs 20 ms; true if there was nothing to do. */
	private static boolean step() {
		boolean idle = true;
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			idle = false;
			if (started.getComponent() != null
					&& SimpleIntentService.class.getName().equals(started.getComponent().getClassName())) {
				service.onStartCommand(started, 0, ++startId);
			}
		}
		if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
			idle = false;
		}
		if (!shadowOf(Looper.getMainLooper()).isIdle()) {
			idle = false;
		}
		// the device's clock goes on: delayed messages and animations run as it passes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return idle;
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
