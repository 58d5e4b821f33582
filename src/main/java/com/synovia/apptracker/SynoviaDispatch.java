package com.synovia.apptracker;

import android.content.Context;

import java.util.List;

/**
 * Sends the queued events on a background thread, a batch at a time, and removes what the
 * collector took. When a batch could not be sent it waits before the next try, twice as long as
 * the time before (SynoviaPreferences' dispatch backoff), up to MAX_BACKOFF_MILLIS; a sent batch
 * resets the backoff.
 */
class SynoviaDispatch {
    private static final SynoviaLogger log = SynoviaLogger.getLogger();
    private static final int BATCH_SIZE = 50;
    private static final long IDLE_WAIT_MILLIS = 60 * 1000;
    static final long MIN_BACKOFF_MILLIS = 1000;
    static final long MAX_BACKOFF_MILLIS = 10 * 60 * 1000;

    private final Context mContext;
    private final SynoviaNetworkAgent mNetworkAgent;
    private final SynoviaEventQueue mQueue;
    private final SynoviaPreferences mPreferences;
    private volatile Thread mSender;

    SynoviaDispatch(Context context, SynoviaNetworkAgent networkAgent, SynoviaEventQueue queue) {
        mContext = context;
        mNetworkAgent = networkAgent;
        mQueue = queue;
        mPreferences = new SynoviaPreferences(context);
        start();
    }

    synchronized void start() {
        if (mSender == null) {
            mSender = new Thread("SynoviaDispatch") {
                @Override
                public void run() {
                    dispatch();
                }
            };
            mSender.start();
        }
    }

    synchronized void stop() {
        if (mSender != null) {
            mSender.interrupt();
            mSender = null;
        }
    }

    private void dispatch() {
        try {
            while (mSender == Thread.currentThread()) {
                List<SynoviaEvent> events = mQueue.getEvents(BATCH_SIZE);
                if (events.isEmpty()) {
                    mQueue.awaitEvent(IDLE_WAIT_MILLIS);
                } else if (mNetworkAgent.send(mContext, events)) {
                    mQueue.removeEvents(events);
                    if (mPreferences.getDispatchBackoff() != 0) {
                        mPreferences.edit().setDispatchBackoff(0).commit();
                    }
                } else {
                    long backoff = Math.min(Math.max(mPreferences.getDispatchBackoff() * 2,
                            MIN_BACKOFF_MILLIS), MAX_BACKOFF_MILLIS);
                    mPreferences.edit().setDispatchBackoff(backoff).commit();
                    log.d("Dispatch failed, next try in %d ms", backoff);
                    Thread.sleep(backoff);
                }
            }
        } catch (InterruptedException e) {
            log.d("Dispatch stopped");
        } catch (RuntimeException e) {
            log.e(e, "Dispatch ended");
        }
    }
}
