package com.synovia.apptracker;

import java.util.List;

/**
 * The events waiting to be sent, kept in the event store. One instance is shared by the tracker
 * (which adds events) and SynoviaDispatch (which takes them out once the collector has them).
 */
class SynoviaEventQueue {
    private static SynoviaEventQueue sInstance;

    private final SynoviaEventStorer mStore;
    private boolean mAdded;

    SynoviaEventQueue(SynoviaEventStorer store) {
        mStore = store;
    }

    static synchronized SynoviaEventQueue getInstance() {
        return sInstance;
    }

    static synchronized void setInstance(SynoviaEventQueue queue) {
        sInstance = queue;
    }

    void addEvent(SynoviaEvent event) {
        event.save(mStore);
        synchronized (this) {
            mAdded = true;
            notifyAll();
        }
    }

    List<SynoviaEvent> getEvents(int max) {
        return mStore.getEvents(max);
    }

    void removeEvents(List<SynoviaEvent> events) {
        for (SynoviaEvent event : events) {
            event.delete(mStore);
        }
    }

    /**
     * Returns once an event was added since the last call, or after millis.
     */
    synchronized void awaitEvent(long millis) throws InterruptedException {
        if (!mAdded) {
            wait(millis);
        }
        mAdded = false;
    }
}
