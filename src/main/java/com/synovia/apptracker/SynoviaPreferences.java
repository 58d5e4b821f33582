/*
 * Stores the tracker's settings and identifiers in one private SharedPreferences file, under the
 * key strings grouped in Preferences. Reads go straight through typed getters, and each getter
 * supplies a default when its key is absent. Writes go through an Editor obtained from edit(),
 * whose setters queue changes and return the same Editor so they can be chained. Nothing queued is
 * stored until commit() is called on that Editor; clear() is the exception, because it commits by
 * itself.
 */
package com.synovia.apptracker;

import android.content.Context;
import android.content.SharedPreferences;

class SynoviaPreferences {
    /**
     * Default returned by the identifier and referrer getters when the key was never stored or was
     * removed by a null setter.
     */
    private static final String EMPTY_STRING       = "";
    private static final int    NO_USER_OPEN_EVENTS = 0;

    /**
     * Package-visible so other code can open the same file by name; changing it leaves values
     * saved under the old name unread.
     */
    final static String SHARED_PREFERENCES = "somo_apptracker";

    private final SharedPreferences prefs;

    /**
     * Renaming any key string makes previously saved values unreachable, since the getters then
     * look up the new name.
     */
    private static final class Preferences{
        static final String DISPATCH_BACKOFF = "dispatch_backoff";
        static final String DEVICE_ID        = "device.id";
        static final String REFERRER         = "referrer";
        static final String SOMO_FINGERPRINT = "somo_fingerprint";
        static final String INSTALLATION_ID  = "installation_id";
        static final String USER_OPEN_EVENT_ID = "user_open_event_id";
        static final String COLLECT_DEVICE_ID = "collect_device_id";
        static final String COLLECT_FINGERPRINT = "collect_fingerprint";
        static final String ADTRUTH_FINGERPRINT_ID = "adtruth_fingerprint_id";
        static final String COLLECT_ANDROID_ID  = "collect_android_id";
        static final String ADTRUTH_TDL = "adtruth_tdd";
        static final String COLLECT_LOCATION = "collect_location";
        static final String THRESHOLD_DATA = "threshold_data";
        static final String LAST_CONFIG_UPDATE_TIME = "last_config_update_time";
    }

    /**
     * Inner, non-static class, so each Editor wraps an editor of its outer instance's prefs; one
     * Editor collects several changes for a single commit.
     */
    class Editor{
        private final SharedPreferences.Editor editor;

        Editor(){
            editor = prefs.edit();
        }

        /**
         * Writes the queued changes synchronously and returns whether they reached storage; the
         * Editor can keep queuing and commit again.
         */
        boolean commit(){
            return editor.commit();
        }

        /**
         * Commits at once; SharedPreferences applies the clear before any puts, so values already
         * queued on this Editor are still written.
         */
        void clear(){
            editor.clear().commit();
        }

        /**
         * A null value removes the key instead of storing null, so the matching getter falls back
         * to its default (empty string, or null for the AdTruth and threshold keys).
         */
        private Editor setProperty(String id, String value){
            if (value != null)
            {
                editor.putString(id, value);
            }
            else {
                editor.remove(id);
            }
            return this;
        }

        private Editor setProperty(String id, boolean value){
            editor.putBoolean(id, value);
            return this;
        }

        private Editor setProperty(String id, int value){
            editor.putInt(id, value);
            return this;
        }


        private Editor setProperty(String id, long value){
            editor.putLong(id, value);
            return this;
        }

        /**
         * Puts the long directly rather than through setProperty; the stored result is the same.
         */
        Editor setDispatchBackoff(long millis){
            editor.putLong(Preferences.DISPATCH_BACKOFF, millis);
            return this;
        }

        Editor setDeviceId(String deviceId){
            return setProperty(Preferences.DEVICE_ID,  deviceId);
        }

        Editor setReferrer(String referrer){
            return setProperty(Preferences.REFERRER,  referrer);
        }

        Editor setFingerprint(String fingerprint){
            return setProperty(Preferences.SOMO_FINGERPRINT,  fingerprint);
        }

        Editor setInstallationId(String installation){
            return  setProperty(Preferences.INSTALLATION_ID, installation);
        }

        /**
         * Stored under USER_OPEN_EVENT_ID and read back by getNoUserOpenEvent, which yields 0
         * until first set.
         */
        Editor setNoUserOpenEvents(int open){
            return  setProperty(Preferences.USER_OPEN_EVENT_ID, open);
        }

        Editor setCollectDeviceId(boolean collect){
            return setProperty(Preferences.COLLECT_DEVICE_ID, collect);
        }

        Editor setCollectAndroidId(boolean collect){
            return setProperty(Preferences.COLLECT_ANDROID_ID, collect);
        }

        Editor setCollectFingerprint(boolean collect){
            return setProperty(Preferences.COLLECT_FINGERPRINT, collect);
        }

        Editor setAdtruthFingerprintId(String id){
            return setProperty(Preferences.ADTRUTH_FINGERPRINT_ID, id);
        }

        Editor setAdtruthTdl(String id){
            return setProperty(Preferences.ADTRUTH_TDL, id);
        }

        Editor setCollectLocation(boolean collect){
            return setProperty(Preferences.COLLECT_LOCATION, collect);
        }

        Editor setLastConfigUpdateTime(long collectTime){
            return setProperty(Preferences.LAST_CONFIG_UPDATE_TIME, collectTime);
        }

        Editor setThresholdData(String thresholds){
            return setProperty(Preferences.THRESHOLD_DATA, thresholds);
        }

    }

    /**
     * MODE_PRIVATE limits the file to the calling app, and every instance opens the same file
     * name.
     */
    SynoviaPreferences(Context context){
        prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    Editor edit(){
        return new Editor();
    }

    /**
     * 0 when no backoff has been stored yet.
     */
    long getDispatchBackoff(){
        return prefs.getLong(Preferences.DISPATCH_BACKOFF, 0);
    }

    String getDeviceId(){
        return prefs.getString(Preferences.DEVICE_ID,  EMPTY_STRING);
    }

    String getReferrer(){
        return prefs.getString(Preferences.REFERRER,  EMPTY_STRING);
    }

    String getFingerprint(){
        return prefs.getString(Preferences.SOMO_FINGERPRINT, EMPTY_STRING);
    }

    String getInstallationId(){
        return prefs.getString(Preferences.INSTALLATION_ID, EMPTY_STRING);
    }

    int getNoUserOpenEvent(){
        return prefs.getInt(Preferences.USER_OPEN_EVENT_ID, NO_USER_OPEN_EVENTS);
    }

    boolean getCollectDeviceId()
    {
        return prefs.getBoolean(Preferences.COLLECT_DEVICE_ID, false);
    }

    boolean getCollectAndroidId()
    {
        return prefs.getBoolean(Preferences.COLLECT_ANDROID_ID, false);
    }

    boolean getCollectFingerprint()
    {
        return prefs.getBoolean(Preferences.COLLECT_FINGERPRINT, false);
    }

    /**
     * Unlike the other string getters, these return null rather than an empty string when unset,
     * so missing and empty values can be told apart.
     */
    String getAdtruthFingerprintId() {
        return prefs.getString(Preferences.ADTRUTH_FINGERPRINT_ID, null);
    }

    String getAdtruthTdl() {
        return prefs.getString(Preferences.ADTRUTH_TDL, null);
    }

    boolean getCollectLocation()
    {
        return prefs.getBoolean(Preferences.COLLECT_LOCATION, false);
    }

    String getThresholdData(){
        return prefs.getString(Preferences.THRESHOLD_DATA, null);
    }

    /**
     * 0 when no update time has been recorded.
     */
    long getConfigUpdateTime(){
        return prefs.getLong(Preferences.LAST_CONFIG_UPDATE_TIME, 0);
    }
}
