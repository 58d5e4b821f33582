/*
 * Checks the Synovia tracker from outside by getting it through SynoviaAppTrackerTracker, feeding
 * it events and then polling what the stub server's collector received. Every check waits through
 * waitFor, which polls a condition every 20 ms for up to 15 seconds. arrived() keeps only this
 * installation's events of one type, and await() returns the first of them. Several tests hold the
 * tracker's private instantiation lock, reached by reflection in lock(), so that getTracker
 * returns while its setup cannot yet proceed. running() and sending() count live threads by their
 * stack frames, which lets tests see a send held in flight.
 */
package com.synovia.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.provider.Settings;

import com.pelnebex.stickertag.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tracker's rules: who may get it, events held while it initialises, open-count thresholds,
 * the store's limit, a collector that refuses and then accepts, the collector's answer as the
 * new configuration, and a stop while a send is in flight. Events are checked where they end:
 * decrypted at the collector stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SynoviaTrackerTest {

    /**
     * Denying and then granting this permission through the Robolectric shadow switches
     * getTracker's permission check off and on.
     */
    private static final String INTERNET = "android.permission.INTERNET";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so Host.server.collector exists for arrived() and for the refuse
        // flag.
        Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void getTrackerRefusesWhatItsChecksRefuse() throws Exception {
        // assertRefused passes only when IllegalArgumentException escapes the call.
        assertRefused(() -> SynoviaAppTrackerTracker.getTracker(null, 261));
        // not the application context, and no UNIT_TEST meta-data
        assertRefused(() -> SynoviaAppTrackerTracker.getTracker(new ContextWrapper(app), 261));
        assertRefused(() -> SynoviaAppTrackerTracker.getTracker(app, 99));
        shadowOf(app).denyPermissions(INTERNET);
        assertRefused(() -> SynoviaAppTrackerTracker.getTracker(app, 261));
        shadowOf(app).grantPermissions(INTERNET);
        SynoviaTracker tracker = SynoviaAppTrackerTracker.getTracker(app, 261);
        // A second call, even with another id, returns the first instance, so the id given first
        // is the one kept.
        assertSame(tracker, SynoviaAppTrackerTracker.getTracker(app, 300));
        tracker.stop();
        // Stopping twice must not throw.
        tracker.stop();
    }

    @Test
    public void eventsTrackedWhileInitialisingAreSentInOrder() throws Exception {
        SynoviaTracker tracker;
        // The setup thread waits for this lock, so the tracker stays INITIALISING meanwhile.
        synchronized (lock()) {
            tracker = SynoviaAppTrackerTracker.getTracker(app, 261);
            tracker.track(150, Collections.<String, Object>singletonMap("n", "1"));
            tracker.track(150, Collections.<String, Object>singletonMap("n", "2"));
            // Gives a tracker that wrongly sent during initialisation time to do so, so that the
            // empty check that follows means something.
            Thread.sleep(300);
            assertTrue(arrived(150).isEmpty());
        }
        waitFor(() -> arrived(150).size() == 2);
        assertEquals("1", arrived(150).get(0).getJSONObject("meta").getString("n"));
        assertEquals("2", arrived(150).get(1).getJSONObject("meta").getString("n"));
        tracker.stop();
    }

    @Test
    public void opensAreCountedAndSentOnlyAtAThreshold() throws Exception {
        // The open count starts at 1, so three opens bring it to 2, 3 and 4. Only 2 and 4 match a
        // min, which should give exactly two type-3 events carrying thresholdIds 7 and 8.
        new SynoviaPreferences(app).edit().setNoUserOpenEvents(1)
                .setThresholdData("[{\"min\":2,\"thresholdId\":7},{\"min\":4,\"thresholdId\":8}]").commit();
        SynoviaTracker tracker;
        // Nothing is sent (and no answer replaces the thresholds) until the three opens are counted.
        synchronized (lock()) {
            tracker = SynoviaAppTrackerTracker.getTracker(app, 261);
            tracker.trackOpen();
            tracker.trackOpen();
            tracker.trackOpen();
        }
        waitFor(() -> arrived(3).size() == 2);
        JSONObject second = arrived(3).get(0).getJSONObject("meta");
        JSONObject fourth = arrived(3).get(1).getJSONObject("meta");
        assertEquals(7, second.getInt("_thresholdId"));
        assertEquals(2, second.getInt("_openCount"));
        assertEquals(8, fourth.getInt("_thresholdId"));
        assertEquals(4, fourth.getInt("_openCount"));
        assertEquals(4, new SynoviaPreferences(app).getNoUserOpenEvent());
        tracker.stop();
    }

    @Test
    public void storeKeepsTheNewestMaxSizeEventsAsTheyWere() throws Exception {
        SynoviaConfiguration.StorageSettings settings = new SynoviaConfiguration(app, 261).getStorageSettings();
        SynoviaEventStore store = new SynoviaEventStore(app, settings);
        // maxSize is read as a long and narrowed to an int for counting.
        int max = (int) settings.maxSize;
        SynoviaEvent last = null;
        // Saves max + 2 events of types 1 to max + 2, so the two oldest should be dropped: with
        // max 100, the store keeps types 3 to 102 in that order.
        for (int type = 1; type <= max + 2; type++) {
            last = new SynoviaEvent.Builder().sdkVersion("v").eventType(type).eventTime(1700000000000L + type)
                    .handset("h").manufacturer("m").installationId("i").locale("en").build();
            last.save(store);
        }
        List<SynoviaEvent> kept = store.getEvents(1000);
        assertEquals(max, kept.size());
        assertEquals(3, (int) kept.get(0).toContentValues().getAsInteger("event_type"));
        SynoviaEvent newest = kept.get(max - 1);
        assertEquals(max + 2, (int) newest.toContentValues().getAsInteger("event_type"));
        // Comparing the stored event_time with the saved one shows that the event came back as it
        // was written.
        assertEquals(last.toContentValues().getAsString("event_time"), newest.toContentValues().getAsString("event_time"));
        newest.delete(store);
        assertEquals(max - 1, store.getEvents(1000).size());
    }

    @Test
    public void aTrackerStoppedBeforeItsSetupRanSendsWhenGotAgain() throws Exception {
        synchronized (lock()) {
            SynoviaAppTrackerTracker.getTracker(app, 261).stop();
        }
        // its setup thread finds it stopped and ends
        waitFor(() -> running(SynoviaAppTrackerTracker.class.getName() + "$1") == 0);
        // Getting the tracker again after that early stop must give one that sends.
        SynoviaTracker tracker = SynoviaAppTrackerTracker.getTracker(app, 261);
        tracker.track(160);
        await(160);
        tracker.stop();
    }

    @Test
    public void refusedEventsStayAndGoAfterTheBackoff() throws Exception {
        SynoviaPreferences prefs = new SynoviaPreferences(app);
        // The collector refuses the first send; the test then expects a later one to be accepted.
        Host.server.collector.refuse = 1;
        SynoviaTracker tracker = SynoviaAppTrackerTracker.getTracker(app, 261);
        tracker.track(120);
        // After the refusal the backoff is set to the minimum, and the event has not arrived yet.
        waitFor(() -> prefs.getDispatchBackoff() == SynoviaDispatch.MIN_BACKOFF_MILLIS);
        assertTrue(arrived(120).isEmpty());
        // Once the backoff has passed, the event arrives and the backoff is reset to 0.
        waitFor(() -> arrived(120).size() == 1 && prefs.getDispatchBackoff() == 0);
        // The pause before recounting shows the event is not sent a second time.
        Thread.sleep(200);
        assertEquals(1, arrived(120).size());
        tracker.stop();
    }

    @Test
    public void collectorAnswerBecomesTheConfiguration() throws Exception {
        // Setting ANDROID_ID lets the test see when the configuration starts collecting it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        SynoviaPreferences prefs = new SynoviaPreferences(app);
        SynoviaTracker tracker = SynoviaAppTrackerTracker.getTracker(app, 261);
        tracker.track(130);
        // The first event goes out before the collector's answer is stored, so it carries no
        // android_id.
        assertFalse(await(130).has("android_id"));
        // stubs/data/collector/config.json; the thresholds are stored last
        waitFor(() -> prefs.getThresholdData() != null);
        assertTrue(prefs.getCollectAndroidId());
        assertTrue(prefs.getCollectDeviceId());
        assertFalse(prefs.getCollectFingerprint());
        Map<Integer, Integer> thresholds = new HashMap<Integer, Integer>();
        thresholds.put(1, 1);
        thresholds.put(5, 2);
        thresholds.put(20, 3);
        assertEquals(thresholds, new SynoviaConfiguration(app, 261).getThresholdData());
        // read without an application id too
        assertEquals(thresholds, new SynoviaConfiguration(app).getThresholdData());
        tracker.track(131);
        // Once the stored configuration allows it, later events carry the device's ANDROID_ID.
        assertEquals("a1b2c3", await(131).getString("android_id"));
        tracker.stop();
    }

    @Test
    public void stopWhileASendIsInFlightEndsTheSenderSoAReopenSendsOnce() throws Exception {
        SynoviaTracker tracker = SynoviaAppTrackerTracker.getTracker(app, 261);
        // Waits for the install event (type 1) and an idle sender, so the counts below start from
        // zero.
        await(1);
        waitFor(() -> sending() == 0);
        // The collector takes each request under its own lock: holding it keeps a send in flight.
        synchronized (Host.server.collector) {
            tracker.track(140);
            // Exactly one sender is blocked on the collector's lock while it holds event 140.
            waitFor(() -> sending() == 1);
            tracker.stop();
        }
        // The send that was blocked still completes after the stop.
        await(140);
        waitFor(() -> sending() == 0);
        // With the collector held again, any sender left from the stopped tracker would take event
        // 141 as well and deliver it twice.
        tracker = SynoviaAppTrackerTracker.getTracker(app, 261);
        synchronized (Host.server.collector) {
            tracker.track(141);
            waitFor(() -> sending() > 0);
            // time for a second sender, if one were left, to take the same event
            Thread.sleep(300);
        }
        await(141);
        Thread.sleep(300);
        assertEquals(1, arrived(141).size());
        tracker.stop();
    }

    /** The dispatch threads now posting to the collector. */
    private static int sending() {
        // Counts the threads that have a SynoviaNetworkAgent frame anywhere on their stacks.
        return running(SynoviaNetworkAgent.class.getName());
    }

    /** The threads now running code of this class. */
    private static int running(String className) {
        int n = 0;
        // Each thread is counted at most once, because the scan breaks at the first matching
        // frame.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().equals(className)) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    /** The events of this installation, of this type, that reached the collector. */
    public static List<JSONObject> arrived(int type) {
        // Filtering by installation id leaves out events of other installations that reached the
        // same shared collector.
        String installation = new SynoviaPreferences(RuntimeEnvironment.getApplication()).getInstallationId();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject event : Host.server.collector.events) {
            if (event.optInt("event_type") == type && installation.equals(event.optString("installation_id"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** The first event of this type to reach the collector. */
    public static JSONObject await(int type) throws InterruptedException {
        waitFor(() -> !arrived(type).isEmpty());
        return arrived(type).get(0);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop and the test.
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    private static Object lock() throws Exception {
        // The field is private and static, so it is made accessible and read with a null instance.
        Field lock = SynoviaAppTrackerTracker.class.getDeclaredField("mInstantiateLock");
        lock.setAccessible(true);
        return lock.get(null);
    }

    private static void assertRefused(Runnable call) {
        try {
            call.run();
            // fail's AssertionError is not caught by the IllegalArgumentException handler, so a
            // call that is not refused fails the test.
            fail("not refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
