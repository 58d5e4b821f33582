package com.pelnebex.stickertag;

import static org.junit.Assert.assertEquals;


import com.synovia.apptracker.SynoviaTrackerTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * An action tracked on the main screen (a package opened for preview, tracked as 102
 * with its name) goes through the Synovia tracker's queue, store and encrypted dispatch and
 * arrives decrypted at the collector stand-in, with its id and parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	@Test
	public void trackedActionArrivesDecryptedAtTheCollector() throws Exception {
		Host.start();
		ActivityController<MainScreenActivity> controller = Robolectric.buildActivity(MainScreenActivity.class).setup();
		controller.get().onPackageSelected("animals", 1, 0);
		JSONObject event = SynoviaTrackerTest.await(102);
		assertEquals("animals", event.getJSONObject("meta").getString("packageName"));
		assertEquals(261, Host.server.collector.applicationId);
		// the first start also reports the installation
		SynoviaTrackerTest.await(1);
		controller.pause().stop().destroy();
	}
}
