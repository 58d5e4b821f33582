/*
 * Holds shared constants: a build label, a log tag taken from the class name, and a collector URL
 * whose host name embeds a placeholder token.
 */
package com.synovia.apptracker;

/*
 * This is the class for holding all constants.
 *
 */
class SynoviaAppTracker {

    static final String VERSION = "build_85";
    static final String TAG = SynoviaAppTracker.class.getSimpleName();
    static final String SERVER_TEMPLATE_VALUE = "[app_id]";
    static final String SERVER_TEMPLATE = "http://a" + SERVER_TEMPLATE_VALUE + ".collector.example:80/ProjectXCollector";

    static final boolean DEBUG = true;

}
