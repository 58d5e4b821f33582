/*
 * Builds a JSON array string from a list of SynoviaEvent objects, reading each event's fields
 * through toContentValues(). toJsonString walks every event and every EventFields entry and leaves
 * out blank values. It also leaves out device id, Android id and location unless the matching flag
 * is set. Several fields are embedded as nested objects, and meta data is filtered by
 * validateMetaData. The two parseEvent helpers read single fields for that logic.
 */
package com.synovia.apptracker;

import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynoviaRequestUtils {
    private static final String TAG = SynoviaTracker.class.getSimpleName();

    /**
     * Returns null when the field name is empty or the event is null; otherwise it returns the
     * field's value as text, which is also null if the event lacks that field.
     */
    public static String parseEventForString(SynoviaEvent event, String field){
        String  returnValue = null;

        if(!TextUtils.isEmpty(field) && event != null){
            returnValue = event.toContentValues().getAsString(field);
        }

        return returnValue;
    }

    /**
     * Returns -1 for an empty field name or a null event; toJsonString compares the result against
     * EVENT_OPEN, so -1 counts as a non-open event.
     */
    private static int parseEventForInt(String field, SynoviaEvent event){
        int returnValue = -1;

        if(field != null && field.length() != 0 && event != null){
            returnValue = event.toContentValues().getAsInteger(field);
        }

        return returnValue;
    }

    /**
     * Returns the original text when no key starts with an underscore, a reserialized object
     * otherwise, and null for empty or unparseable input; null makes toJsonString omit META.
     * Example: {"a":1,"_b":2} becomes {"a":1}.
     */
    private static String validateMetaData( String metaData){
        boolean bRefactored = false;
        String  returnValue = null;

        if(!TextUtils.isEmpty(metaData)){
            try {
                JSONObject meta = new JSONObject(metaData);
                Iterator<?> keys = meta.keys();

                // Run through the keys and drop every key prefixed with '_'
                while(keys.hasNext()){
                    String key = (String)keys.next();

                    if(key.charAt(0) == '_'){
                        Log.e(TAG, "Meta data value removed from log " + key + " cannot be prefixed with an underscore");
                        bRefactored = true;
                        // Removing through the iterator deletes the key from meta itself, which is
                        // why the result is rebuilt from meta.toString().
                        keys.remove();
                    }
                }

                returnValue = (!bRefactored ? metaData : meta.toString());
            } catch (JSONException e) {
                Log.e(TAG, "Data validation failure" );
            }
        }

        return returnValue;
    }

    /**
     * Returns null for a null or empty list. Malformed JSON in the nested-object fields throws
     * JSONException out of the method instead of skipping that field.
     */
    public static String toJsonString( List<SynoviaEvent> events, boolean isDeviceId, boolean isAndroidId, boolean isLocation, String fingerprintId, String tdl) throws JSONException {
        JSONArray jsonEvents = new JSONArray();
        String    returnValue = null;

        if(events != null && events.size() != 0){
            for(SynoviaEvent event : events){

                JSONObject json = new JSONObject();
                for(SynoviaEvent.EventFields field : SynoviaEvent.EventFields.values()){
                    String value = event.toContentValues().getAsString(field.field());

                    // Whitespace-only values count as absent, so no field is written with a blank
                    // value.
                    if((value != null) && !("".equalsIgnoreCase(value.trim()))) {
                        switch (field){

                            case DEVICE_ID:
                                if (isDeviceId)
                                    json.put(field.field(), value);
                                break;

                            case LOCATION:
                                if (isLocation)
                                    json.put(field.field(), value);
                                break;

                            case ANDROID_ID:
                                if (isAndroidId)
                                    json.put(field.field(), value);
                                break;

                            case META:
                                // Open events keep their meta data as given; all other events have
                                // their underscore keys stripped.
                                if (parseEventForInt(SynoviaEvent.EventFields.EVENT_TYPE.field(), event) != SynoviaAppTrackerTracker.EVENT_OPEN)
                                    value = validateMetaData(value);//Events of type 3 skip the metadata validation
                                if(value != null)
                                    json.put(field.field(), new JSONObject( value ));
                                break;

                            // These fields hold JSON object text and are embedded as objects
                            // rather than quoted strings; new JSONObject throws if the text is not
                            // an object.
                            case MAGNETIC_FIELD:
                                json.put(field.field(), new JSONObject( value ));
                                break;

                            case BATTERY_INFO:
                                json.put(field.field(), new JSONObject( value ));
                                break;

                            case REVENUE://revenue is represented in json format
                                json.put(field.field(), new JSONObject( value ));
                                break;

                            default:
                                json.put(field.field(), value);
                                break;
                        }
                    }
                }
                // Fingerprint and tdl are attached to every event whenever a fingerprint id is
                // given, overriding any values the event carried; put with a null tdl leaves that
                // key out.
                if(fingerprintId != null){
                    json.put(SynoviaEvent.EventFields.FINGERPRINT.field(), fingerprintId);
                    json.put(SynoviaEvent.EventFields.TDL.field(), tdl);
                }
                jsonEvents.put( json );
            }

            returnValue = jsonEvents.toString();
        }
        return returnValue;
    }
}
