package com.synovia.apptracker;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

/**
 * What the application sees of the tracker handed out by SynoviaAppTrackerTracker.getTracker().
 */
public interface SynoviaTracker {

    /**
     * Counts an application open; an event is sent when the count reaches a threshold.
     */
    void trackOpen();

    void track(int type);

    void track(int type, Map<String, Object> meta);

    void track(int type, Map<String, Object> meta, Currency currency, BigDecimal revenue);

    /**
     * Matches one getTracker() call; the last one shuts the tracker down.
     */
    void stop();
}
