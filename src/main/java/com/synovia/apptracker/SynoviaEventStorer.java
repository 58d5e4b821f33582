package com.synovia.apptracker;

import android.content.ContentValues;

import java.util.List;

/**
 * Persistent storage of events waiting to be sent.
 */
interface SynoviaEventStorer {

    /**
     * Stores one event's values and returns its row id.
     */
    long addEvent(ContentValues values);

    void removeEvent(long id);

    /**
     * The oldest stored events, at most max of them, oldest first.
     */
    List<SynoviaEvent> getEvents(int max);
}
