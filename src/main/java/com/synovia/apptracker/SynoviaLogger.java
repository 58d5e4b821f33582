package com.synovia.apptracker;

import android.util.Log;

import java.util.Locale;

/**
 * The tracker's log, handed on to android.util.Log under the SynoviaAppTracker tag. A message
 * with arguments is a format string; a message without a '%' (a tag followed by a text) gets its
 * arguments appended. Debug lines are written only when SynoviaAppTracker.DEBUG is set.
 */
final class SynoviaLogger {
    private static final SynoviaLogger LOGGER = new SynoviaLogger();

    private SynoviaLogger() {
    }

    static SynoviaLogger getLogger() {
        return LOGGER;
    }

    void d(String message, Object... args) {
        if (SynoviaAppTracker.DEBUG) {
            Log.d(SynoviaAppTracker.TAG, text(message, args));
        }
    }

    void d(Throwable t, String message, Object... args) {
        if (SynoviaAppTracker.DEBUG) {
            Log.d(SynoviaAppTracker.TAG, text(message, args), t);
        }
    }

    void i(String message, Object... args) {
        Log.i(SynoviaAppTracker.TAG, text(message, args));
    }

    void w(String message, Object... args) {
        Log.w(SynoviaAppTracker.TAG, text(message, args));
    }

    void e(String message, Object... args) {
        Log.e(SynoviaAppTracker.TAG, text(message, args));
    }

    void e(Throwable t, String message, Object... args) {
        Log.e(SynoviaAppTracker.TAG, text(message, args), t);
    }

    private static String text(String message, Object... args) {
        if (args.length == 0) {
            return message;
        }
        if (message.indexOf('%') < 0) {
            StringBuilder text = new StringBuilder(message);
            for (Object arg : args) {
                text.append(' ').append(arg);
            }
            return text.toString();
        }
        return String.format(Locale.US, message, args);
    }
}
