/*
 * Runs one process-wide event tracker. getTracker validates its arguments, creates or restarts the
 * shared instance under a static lock, and counts callers so that only the last matching stop()
 * halts it. The constructor gathers device, locale and installation identifiers at once, then a
 * background thread builds encryption, storage, the event queue and dispatch, and switches the
 * state from INITIALISING to RUNNING. Events tracked while initialising are buffered and moved to
 * the queue by that thread. On a first run the thread also waits out a referrer delay, sends one
 * installation event and stores a fingerprint so later launches skip this step.
 */
package com.synovia.apptracker;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public final class SynoviaAppTrackerTracker implements SynoviaTracker {
    private static final String TAG = SynoviaTracker.class.getSimpleName();

    /**
     * Milliseconds after construction before the installation event is sent, so a stored referrer
     * has time to arrive; the same amount is subtracted from that event's timestamp.
     */
    private static final long INSTALL_REFERRER_DELAY = 2000l;
    private static final int EVENT_INSTALLATION = 1;
    protected static final int EVENT_OPEN = 3;
    protected static final String OPEN_EVENT_THRESHOLD_KEY = "_thresholdId";
    protected static final String OPEN_EVENT_OPEN_COUNT_KEY = "_openCount";

    /**
     * Value of mRunningCount at which stop() really halts the tracker instead of only decrementing
     * the count.
     */
    private static final int SINGLE_INSTANCE = 1;
    private static final SynoviaLogger log = SynoviaLogger.getLogger();

    /**
     * Shared instance, created and replaced only inside getTracker while mInstantiateLock is held.
     */
    private static SynoviaAppTrackerTracker TRACKER;
    /**
     * Static monitor that serialises creation, the setup thread's work, the first-run installation
     * step and stop().
     */
    private static final Object mInstantiateLock = new Object();

    /**
     * STOPPED before setup and after the last stop(); INITIALISING until the setup thread has
     * built dispatch; RUNNING afterwards.
     */
    private static enum TrackerState {
        INITIALISING, RUNNING, STOPPED
    }

    private final int mApplicationId;
    /**
     * Holds events built before setup finishes; guarded by its own monitor and drained into the
     * event queue once the state is RUNNING.
     */
    private final Queue<SynoviaEvent> mTempEvents = new LinkedList<SynoviaEvent>();

    private SynoviaConfiguration mConfig;
    private SynoviaEventStorer mEventStore;

    private SynoviaDispatch mDispatch;
    /**
     * Written by the setup thread from stored preferences and read by track(), hence volatile;
     * stays null when no referrer was stored.
     */
    private volatile String mReferrerId;

    private String mInstallationId;
    private String mSdkVersion = SynoviaEvent.EVENT_VALUE_UNKNOWN;
    private String mLocale;
    private String mDeviceId;
    private String mAndroidId;
    private String mHandset;
    private String mManufacturer;
    private String mOs;
    private String mConnection;
    private String mOperator;
    private SynoviaDevice mDevice;
    private SynoviaPreferences prefs;
    private SynoviaLocationTracker mLocationTracker;
    /**
     * Construction time, used to shorten the referrer wait by however long setup has already
     * taken.
     */
    private volatile long mInitTimeStamp;

    /**
     * Number of getTracker calls not yet matched by stop(); changed only under mInstantiateLock.
     */
    private volatile int mRunningCount = 0;
    /**
     * -1 means the open count has not yet been loaded from preferences; track() loads it on the
     * first open event.
     */
    private int mOpenEvents = -1;

    /**
     * Written by getTracker, stop() and the setup thread but read without a lock in track(), so it
     * is volatile.
     */
    private volatile TrackerState trackerState = TrackerState.STOPPED;

    private SynoviaAppTrackerTracker(Context context, int applicationId) {
        if (context == null) {
            throw new IllegalArgumentException(SynoviaAppTracker.TAG + ": Context cannot be null");
        }

        // A non-application context passes only when manifest metadata sets the unit-test flag to
        // true; getTracker checks only that the key exists, so a key set to false passes there but
        // fails here.
        if (!(context instanceof Application)) {
            Bundle metaData = SynoviaConfiguration.getMetaData(context);
            boolean unitTestContext = false;
            if (metaData.containsKey("com.synovia.apptracker.UNIT_TEST")) {
                unitTestContext = metaData.getBoolean("com.synovia.apptracker.UNIT_TEST");
            }
            if (!unitTestContext) {
                throw new IllegalArgumentException(SynoviaAppTracker.TAG + ": Context must be application context");
            }
        }

        // Zero, negatives and ids up to 99 are rejected; 100 is the smallest accepted id.
        if (applicationId <= 99) {
            throw new IllegalArgumentException(SynoviaAppTracker.TAG
                    + ": Application id must be a whole number greater than 99");
        }

        checkPermissions(context);
        mDevice = new SynoviaDevice(context);
        prefs = new SynoviaPreferences(context);
        // The state leaves STOPPED here so the setup thread, started at the end of this
        // constructor, does its work.
        trackerState = TrackerState.INITIALISING;
        mApplicationId = applicationId;
        mSdkVersion = SynoviaAppTracker.VERSION;
        mConfig = new SynoviaConfiguration(context, mApplicationId);
        mAndroidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        mHandset = mDevice.getHandset();
        mManufacturer = mDevice.getManufacturer();
        mOs = mDevice.getOS();
        mConnection = mDevice.getConnection();
        mOperator = mDevice.getOperator();
        mInstallationId = prefs.getInstallationId();

        // A missing id marks a first installation: a random UUID is stored and read back, so the
        // field matches what later runs will load.
        if (TextUtils.isEmpty(mInstallationId)) {
            prefs.edit().setInstallationId(UUID.randomUUID().toString()).commit();
            mInstallationId = prefs.getInstallationId();
        }

        mLocale = Locale.getDefault().toString();
        if (TextUtils.isEmpty(mLocale)) {
            mLocale = SynoviaEvent.EVENT_VALUE_UNKNOWN;
        }

        // Any failure, such as a refused permission or a null telephony service, falls back to the
        // unknown marker.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            mDeviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
            mDeviceId = SynoviaEvent.EVENT_VALUE_UNKNOWN;
        }

        mLocationTracker = new SynoviaLocationTracker(context, mConfig.getLocationSettings());
        // Set before the setup thread starts, so its delay calculation sees this value.
        mInitTimeStamp = System.currentTimeMillis();
        asyncSetup(context);
    }

    private void checkPermissions(Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException(SynoviaAppTracker.TAG + ": Context cannot be null");
        }

        // INTERNET is the only permission checked; a refusal aborts construction with an
        // exception.
        int inet = context.checkCallingOrSelfPermission("android.permission.INTERNET");
        if (inet != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalArgumentException(SynoviaAppTracker.TAG
                    + ": Required permission android.permission.INTERNET was not granted");
        }
    }

    private void asyncSetup(final Context context) {
        new Thread() {
            @Override
            public void run() {
                // While setup holds this lock, stop() and getTracker wait for it. A tracker
                // stopped before this point skips setup entirely and keeps a null mDispatch, which
                // makes getTracker replace it.
                synchronized (mInstantiateLock) {
                    if (trackerState != TrackerState.STOPPED) {
                        SynoviaEncryption cipher = new SynoviaEncryptionAes(mConfig.getRsaPublicKey()
                                .getModulus(), mConfig.getRsaPublicKey().getPublicExponent(),
                                128);
                        SynoviaNetworkAgent networkAgent = new SynoviaNetworkAgent(mConfig, mApplicationId,
                                cipher);
                        mEventStore = new SynoviaEventStore(context, mConfig.getStorageSettings());
                        SynoviaEventQueue eventQueue = new SynoviaEventQueue(mEventStore);
                        // The queue is published before the state becomes RUNNING, because track()
                        // fetches it through getInstance() as soon as it sees RUNNING.
                        SynoviaEventQueue.setInstance(eventQueue);
                        mDispatch = new SynoviaDispatch(context, networkAgent, eventQueue);
                        trackerState = TrackerState.RUNNING;

                        // track() reads the state under this same monitor, so any event it
                        // buffered while INITIALISING is present here, and later events see
                        // RUNNING; none is lost, and the list keeps insertion order.
                        synchronized (mTempEvents) {
                            if (!mTempEvents.isEmpty()) {
                                for (SynoviaEvent e : mTempEvents) {
                                    eventQueue.addEvent(e);
                                }
                            }
                            mTempEvents.clear();
                        }
                    }
                }
                // An empty stored fingerprint means the installation event has not been sent yet.
                SynoviaPreferences prefs = new SynoviaPreferences(context);
                String fingerprint = prefs.getFingerprint();
                if (TextUtils.isEmpty(fingerprint)) {
                    try {
                        // Waits only what is left of the delay: if 500 ms have passed since
                        // construction the thread sleeps 1500 ms, and after 2000 ms or more it
                        // does not sleep.
                        long adjustedReferrerDelay = INSTALL_REFERRER_DELAY
                                - (System.currentTimeMillis() - mInitTimeStamp);
                        if (adjustedReferrerDelay > 0) {
                            sleep(adjustedReferrerDelay);
                        }
                        // Checked again under the lock after sleeping, so a tracker stopped during
                        // the wait sends no installation event and stores no fingerprint, and the
                        // next launch tries again.
                        synchronized (mInstantiateLock) {
                            if (trackerState != TrackerState.STOPPED) {
                                if (prefs != null) {
                                    String referrer = prefs.getReferrer();
                                    if (!TextUtils.isEmpty(referrer)) {
                                        mReferrerId = referrer;
                                    } else {
                                        log.d("No referrer field sent");
                                    }
                                    // mReferrerId is set first so the event carries it; the public
                                    // track path also backdates this event by the delay.
                                    SynoviaAppTrackerTracker.this.track(EVENT_INSTALLATION);
                                }
                                // Stored only after the installation event has been tracked, so
                                // later launches skip the first-run branch.
                                fingerprint = SynoviaAppTracker.TAG + "/" + SynoviaAppTracker.VERSION;
                                prefs.edit().setFingerprint(fingerprint).commit();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including an interrupted sleep, is printed and ends the
                        // first-run step for this launch.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    public void trackOpen() {
        track(EVENT_OPEN);
    }

    @Override
    public void track(int type) {
        track(type, null);
    }

    @Override
    public void track(int type, Map<String, Object> meta) {
        track(type, meta, null, null);
    }

    /**
     * trackOpen and every other track overload end here, with null meta, currency or revenue where
     * they supply none.
     */
    @Override
    public void track(int type, Map<String, Object> meta, Currency currency, BigDecimal revenue) {
        String sLocation = null;
        Time now = new Time();
        now.gmtoff = 0;
        now.setToNow();

        // When stopped, the call only logs; the event is dropped, not buffered.
        if (trackerState == TrackerState.STOPPED) {
            Log.e(TAG, "Warning: AppTracker not running");
        } else {
            long lEventTime = (now.toMillis(false) - now.gmtoff * 1000);
            // The installation event is sent after the delay, so subtracting it dates the event
            // near construction time.
            if (type == EVENT_INSTALLATION) {
                lEventTime = lEventTime - INSTALL_REFERRER_DELAY;
            }

            // Every open increments and stores the counter, but an event is produced only when the
            // threshold map has that count as a key. With a map {5=2}, only the fifth open is
            // sent, carrying _thresholdId=2 and _openCount=5. Any meta passed in is replaced.
            if (type == EVENT_OPEN) {
                if (mOpenEvents == -1) {
                    mOpenEvents = prefs.getNoUserOpenEvent();
                }
                mOpenEvents++;
                prefs.edit().setNoUserOpenEvents(mOpenEvents).commit();
                meta = new HashMap<String, Object>();
                Map<Integer, Integer> thresholdMap = mConfig.getThresholdData();
                if (thresholdMap != null && thresholdMap.containsKey(mOpenEvents)) {
                    meta.put(OPEN_EVENT_THRESHOLD_KEY, thresholdMap.get(mOpenEvents));
                    meta.put(OPEN_EVENT_OPEN_COUNT_KEY, mOpenEvents);
                } else {
                    return;
                }
            }

            // Location is attached only when tracking is enabled and a fix is available, as
            // latitude and longitude separated by one space; otherwise it stays null.
            if (mLocationTracker != null && mConfig.getLocationSettings().isLocationTrackingEnabled()) {
                Location location = mLocationTracker.getLocation();
                if (location != null) {
                    sLocation = String.valueOf(location.getLatitude()) + " " +
                            String.valueOf(location.getLongitude());
                }
            }

            try {
                SynoviaEvent event = new SynoviaEvent.Builder()
                        .sdkVersion(mSdkVersion)
                        .eventType(type)
                        .deviceId(mDeviceId)
                        .androidId(mAndroidId)
                        .handset(mHandset)
                        .manufacturer(mManufacturer)
                        .os(mOs)
                        .connection(mConnection)
                        .operator(mOperator)
                        .eventTime(lEventTime)
                        .location(sLocation)
                        .locale(mLocale)
                        .referrer(mReferrerId)
                        .installationId(mInstallationId)
                        .meta(meta)
                        .revenue(currency, revenue)
                        .batteryInfo(mDevice.getBatteryInfo())
                        .magneticField(mDevice.getMagneticField())
                        .deviceOrientation(mDevice.getOrientation())
                        .proximity(mDevice.getProximity())
                        .build();
                // If the state became STOPPED after the check above, the event is neither queued
                // nor buffered.
                // The state is read once under the lock the setup thread drains the buffer with.
                synchronized (mTempEvents) {
                    TrackerState state = trackerState;
                    if (state == TrackerState.RUNNING) {
                        // getInstance() returns the queue that the setup thread published before
                        // setting RUNNING.
                        SynoviaEventQueue.getInstance().addEvent(event);
                    } else if (state == TrackerState.INITIALISING) {
                        mTempEvents.add(event);
                    }
                }
            } catch (Exception e) {
                // Failures while building or queueing are logged and the event is dropped; the
                // caller sees no exception.
                log.e(e, "Track event failed");
            }
        }
    }

    /**
     * Validates its arguments and creates the tracker once, or anew if it was stopped before its
     * setup ran. Every call counts as a running instance and needs a matching stop().
     */
    public final static SynoviaTracker getTracker(final Context context, final int applicationId) {
        if (context == null) {
            throw new IllegalArgumentException(SynoviaAppTracker.TAG + ": Context cannot be null");
        }

        // Only the key's presence is checked here; the constructor also requires its value to be
        // true.
        if (!(context instanceof Application)) {
            Bundle metaData = SynoviaConfiguration.getMetaData(context);
            if (!metaData.containsKey("com.synovia.apptracker.UNIT_TEST")) {
                throw new IllegalArgumentException(SynoviaAppTracker.TAG + ": Context must be application context");
            }
        }

        if (applicationId <= 99) {
            throw new IllegalArgumentException(SynoviaAppTracker.TAG
                    + ": Application id must be a whole number greater than 99");
        }

        synchronized (mInstantiateLock) {
            if (TRACKER == null) {
                TRACKER = new SynoviaAppTrackerTracker(context, applicationId);
            } else {
                // Restarting after stop() resumes dispatch, if setup had created it; a tracker
                // stopped before its setup ran is replaced by a new one, which sets up again.
                if (TRACKER.trackerState == TrackerState.STOPPED) {
                    if (TRACKER.mDispatch != null) {
                        TRACKER.mDispatch.start();
                    } else {
                        TRACKER = new SynoviaAppTrackerTracker(context, applicationId);
                    }
                } else {
                    log.d("AppTracker not shutdown before restart");
                }
                // A tracker still initialising keeps that state so its setup thread does the
                // switch to RUNNING; a restarted tracker is marked RUNNING here.
                if (TRACKER.trackerState != TrackerState.INITIALISING) {
                    TRACKER.trackerState = TrackerState.RUNNING;
                }
            }
            // Location updates start on every call when enabled, which also restarts them after
            // stop() has stopped them.
            if (TRACKER.mLocationTracker != null && TRACKER.mConfig.getLocationSettings().isLocationTrackingEnabled()) {
                TRACKER.mLocationTracker.start();
            }
            TRACKER.mRunningCount++;
        }
        return TRACKER;
    }

    @Override
    public void stop() {
        synchronized (mInstantiateLock) {
            // Only the call holding the last count halts the state, location and dispatch. With a
            // count of 3, two stop() calls just decrement and the third halts. With a count of 0
            // it logs and returns, so the count never goes negative.
            if (mRunningCount == SINGLE_INSTANCE) {
                trackerState = TrackerState.STOPPED;
                if (mLocationTracker != null) {
                    mLocationTracker.stop();
                }
                // mDispatch is null if setup never ran; getTracker then replaces the instance
                // instead of restarting dispatch.
                if (mDispatch != null) {
                    mDispatch.stop();
                }
            } else if (mRunningCount < 1) {
                Log.e(TAG, "Warning: Cannot stop AppTracker, no running instance");
                return;
            }
            mRunningCount--;
        }
    }
}
