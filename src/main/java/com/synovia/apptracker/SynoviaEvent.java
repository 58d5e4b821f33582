/*
 * Holds one tracked event as an immutable record. Instances are made through Builder, whose
 * build() rejects the event when any of a fixed set of required fields is missing. An event turns
 * into ContentValues keyed by the EventFields names so a SynoviaEventStorer can persist it.
 * fromContentValues and fromCursor rebuild an event from stored data and also restore its storage
 * id. save keeps the id the storer returns and delete passes that id back, so delete only targets
 * a row after save or after loading from storage. The event time is kept as a formatted string,
 * and meta and revenue are kept as JSON strings.
 */
package com.synovia.apptracker;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SynoviaEvent {
    /**
     * Tag used in the revenue error logs; it takes SynoviaTracker's simple name, not this class's.
     */
    private final static String DEBUG_TAG = SynoviaTracker.class.getSimpleName();
    private final static SynoviaLogger log = SynoviaLogger.getLogger();

    /**
     * SimpleDateFormat is not thread-safe, which is why getFormattedDate is synchronized. The Z
     * pattern adds a numeric offset such as +0100, and the default time zone and locale apply.
     */
    private static final SimpleDateFormat DATE_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * This is a constant, so the platform check in build() always passes.
     */
    private static final String mPlatform = "AndroidEvent";
    private final String mSdkVersion;
    private final int mEventType;
    private final String mDeviceId;
    private final String mAndroidId;
    private final String mHandset;
    private final String mManufacturer;
    private final String mOs;
    private final String mConnection;
    private final String mOperator;
    private final String mReferrer;
    private final String mLocation;
    private final String mLocale;
    private final String mEventTime;
    private final String mInstallationId;
    private final String mMeta;
    private final String mRevenue;

    private final String mBattryInfo;
    private final String mMagneticField;
    private final String mOrientation;
    private final float mProximityDistance;

    public static String EVENT_VALUE_UNKNOWN = "Unkown";

    /**
     * Set to -1 here and replaced by save, fromContentValues or fromCursor.
     */
    private long mStorageId;

    private static final String CURRENCY_ISO_4217_CODE = "code";
    private static final String CURRENCY_REVENUE_CODE = "value";

    /**
     * Copies every builder field unchanged; only build() calls this, after its checks pass.
     */
    private SynoviaEvent(Builder builder) {
        mStorageId = -1;

        mSdkVersion = builder.mSdkVersion;
        mEventType =  builder.mEventType;
        mDeviceId = builder.mDeviceId;
        mAndroidId = builder.mAndroidId;
        mHandset = builder.mHandset;
        mManufacturer = builder.mManufacturer;
        mOs = builder.mOs;
        mConnection = builder.mConnection;
        mOperator = builder.mOperator;
        mReferrer = builder.mReferrer;
        mLocation = builder.mLocation;
        mLocale = builder.mLocale;
        mEventTime = builder.mEventTime;
        mInstallationId = builder.mInstallationId;
        mMeta = builder.mMeta;
        mRevenue = builder.mRevenue;

        mBattryInfo = builder.mBattryInfo;
        mMagneticField = builder.mMagneticField;
        mOrientation = builder.mOrientation;
        mProximityDistance = builder.mProximityDistance;
    }

    /**
     * Names used as keys in toContentValues and as the lookup keys in fromContentValues and
     * fromCursor, so renaming a value changes the stored column it maps to.
     */
    public enum EventFields {
        PLATFORM("platform"),
        SDK_VERSION("sdk_version"),
        EVENT_TYPE("event_type"),
        APPLICATION_ID("application_id"),
        DEVICE_ID("device_id"),
        EVENT_TIME("event_time"),
        LOCATION("location"),
        LOCALE("locale"),
        REFERRER("referrer"),
        ANDROID_ID("android_id"),
        HANDSET("handset"),
        MANUFACTURER("manufacturer"),
        OS("os"),
        CONNECTION("connection"),
        OPERATOR("operator"),
        INSTALLATION_ID("installation_id"),
        META("meta"),
        REVENUE("revenue"),
        FINGERPRINT("fingerprint"),
        TDL("tdl"),

        BATTERY_INFO("battery"),
        MAGNETIC_FIELD("magnetic_field"),
        ORIENTATION("orientation"),
        PROXIMITY("proximity_distance");

        private final String mField;

        EventFields(String field) {
            mField = field;
        }

        String field() {
            return mField;
        }
    }

    /**
     * Synchronized on the class because the formatter is shared. A value of zero or less is logged
     * and gives null. build() then rejects that null as an empty event time, so eventTime(0) ends
     * in "Member not valid: event_time".
     */
    private static synchronized String getFormattedDate(Long value) {
        String returnValue = null;
        if (value > 0) {
            try {
                returnValue = DATE_FORMAT_ISO8601.format(new Date(value));
            } catch ( Exception e ) {
                log.e(e,"Cannot format date value");
            }
        } else {
            log.e("Format date not in valid range");
        }
        return returnValue;
    }

    /**
     * Save an event
     * @throws IllegalArgumentException if e is null
     */
    void save(SynoviaEventStorer e) throws IllegalArgumentException {
        if (e == null) {
            throw new IllegalArgumentException("SynoviaEventStorer is null");
        }
        // The id returned by the storer is kept so that delete can pass it back.
        mStorageId = e.addEvent(toContentValues());
    }

    /**
     * Delete this event from storage
     * @throws IllegalArgumentException if e is null
     */
    void delete(SynoviaEventStorer e) throws IllegalArgumentException {
        if (e == null) {
            throw new IllegalArgumentException("SynoviaEventStorer cannot be null");
        }
        // If the event was never saved or loaded, the id passed here is still -1.
        e.removeEvent(mStorageId);
    }

    /**
     * Writes the 21 fields under their EventFields keys, including null values. The storage id is
     * not written, so a copy made from this map alone has no _ID.
     */
    public ContentValues toContentValues() {
        ContentValues c = new ContentValues();
        c.put(EventFields.PLATFORM.field(), mPlatform);
        c.put(EventFields.EVENT_TYPE.field(), mEventType);
        c.put(EventFields.SDK_VERSION.field(), mSdkVersion);
        c.put(EventFields.DEVICE_ID.field(), mDeviceId);
        c.put(EventFields.ANDROID_ID.field(), mAndroidId);
        c.put(EventFields.HANDSET.field(), mHandset);
        c.put(EventFields.MANUFACTURER.field(), mManufacturer);
        c.put(EventFields.OS.field(), mOs);
        c.put(EventFields.CONNECTION.field(), mConnection);
        c.put(EventFields.OPERATOR.field(), mOperator);
        c.put(EventFields.REFERRER.field(), mReferrer);
        c.put(EventFields.LOCATION.field(), mLocation);
        c.put(EventFields.LOCALE.field(), mLocale);
        c.put(EventFields.EVENT_TIME.field(), mEventTime);
        c.put(EventFields.INSTALLATION_ID.field(), mInstallationId);
        c.put(EventFields.META.field(), mMeta);
        c.put(EventFields.REVENUE.field(), mRevenue);

        c.put(EventFields.BATTERY_INFO.field(), mBattryInfo);
        c.put(EventFields.MAGNETIC_FIELD.field(), mMagneticField);
        c.put(EventFields.ORIENTATION.field(), mOrientation);
        c.put(EventFields.PROXIMITY.field(), mProximityDistance);

        return c;
    }

    /**
     * ContentValues getters return null for absent keys. Event type, proximity and _ID
     * are unboxed to primitives, so a missing one throws NullPointerException. build() may also
     * throw IllegalStateException when a required field is empty.
     */
    public static SynoviaEvent fromContentValues(ContentValues c) throws IllegalStateException, IllegalArgumentException {
        // The chain below uses the private String overloads of eventTime, meta and revenue,
        // because getAsString returns String. The stored formatted time and JSON text are
        // therefore kept verbatim instead of being formatted or encoded again.
        if (c == null) {
            throw new IllegalArgumentException("Cursor cannot be null");
        }

        // Set the required user fields
        SynoviaEvent e =  new SynoviaEvent.Builder().
        eventType(c.getAsInteger(EventFields.EVENT_TYPE.field())).
        operator(c.getAsString(EventFields.OPERATOR.field())).
        sdkVersion(c.getAsString(EventFields.SDK_VERSION.field())).
        handset(c.getAsString(EventFields.HANDSET.field())).
        manufacturer(c.getAsString(EventFields.MANUFACTURER.field())).
        deviceId(c.getAsString(EventFields.DEVICE_ID.field())).
        androidId(c.getAsString(EventFields.ANDROID_ID.field())).
        eventTime(c.getAsString(EventFields.EVENT_TIME.field())).
        referrer(c.getAsString(EventFields.REFERRER.field())).
        location(c.getAsString(EventFields.LOCATION.field())).
        locale(c.getAsString(EventFields.LOCALE.field())).
        connection(c.getAsString(EventFields.CONNECTION.field())).
        os(c.getAsString(EventFields.OS.field())).
        installationId(c.getAsString(EventFields.INSTALLATION_ID.field())).
        meta(c.getAsString(EventFields.META.field())).
        revenue(c.getAsString(EventFields.REVENUE.field())).

        batteryInfo(c.getAsString(EventFields.BATTERY_INFO.field())).
        magneticField(c.getAsString(EventFields.MAGNETIC_FIELD.field())).
        deviceOrientation(c.getAsString(EventFields.ORIENTATION.field())).
        proximity(c.getAsFloat(EventFields.PROXIMITY.field())).

        build();

        //Set storageId
        e.mStorageId = c.getAsLong(BaseColumns._ID);

        return e;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must move the cursor to a row
     * first. It fills the same fields as fromContentValues, finding each column by its EventFields
     * name, and build() may throw IllegalStateException when a required field is empty.
     */
    public static SynoviaEvent fromCursor(Cursor c) throws IllegalStateException, IllegalArgumentException {
        if (c == null) {
            throw new IllegalArgumentException("Cursor cannot be null");
        }

        // Set the required user fields
        SynoviaEvent e =  new SynoviaEvent.Builder().
        eventType(c.getInt(c.getColumnIndex(EventFields.EVENT_TYPE.field()))).
        operator(c.getString(c.getColumnIndex(EventFields.OPERATOR.field()))).
        sdkVersion(c.getString(c.getColumnIndex(EventFields.SDK_VERSION.field()))).
        handset(c.getString(c.getColumnIndex(EventFields.HANDSET.field()))).
        manufacturer(c.getString(c.getColumnIndex(EventFields.MANUFACTURER.field()))).
        deviceId(c.getString(c.getColumnIndex(EventFields.DEVICE_ID.field()))).
        androidId(c.getString(c.getColumnIndex(EventFields.ANDROID_ID.field()))).
        eventTime(c.getString(c.getColumnIndex(EventFields.EVENT_TIME.field()))).
        referrer(c.getString(c.getColumnIndex(EventFields.REFERRER.field()))).
        location(c.getString(c.getColumnIndex(EventFields.LOCATION.field()))).
        locale(c.getString(c.getColumnIndex(EventFields.LOCALE.field()))).
        connection(c.getString(c.getColumnIndex(EventFields.CONNECTION.field()))).
        os(c.getString(c.getColumnIndex(EventFields.OS.field()))).
        installationId(c.getString(c.getColumnIndex(EventFields.INSTALLATION_ID.field()))).
        meta(c.getString(c.getColumnIndex(EventFields.META.field()))).
        revenue(c.getString(c.getColumnIndex(EventFields.REVENUE.field()))).

        batteryInfo(c.getString(c.getColumnIndex(EventFields.BATTERY_INFO.field()))).
        magneticField(c.getString(c.getColumnIndex(EventFields.MAGNETIC_FIELD.field()))).
        deviceOrientation(c.getString(c.getColumnIndex(EventFields.ORIENTATION.field()))).
        proximity(c.getFloat(c.getColumnIndex(EventFields.PROXIMITY.field()))).

        build();

        //Set storageId
        e.mStorageId = c.getLong(c.getColumnIndex(BaseColumns._ID));

        // Because the storage id is restored, delete works on events loaded from storage.
        return e;
    }

    /**
     * Collects the event fields through chained setters that each return this. Fields left unset
     * stay null, except the event type, which defaults to -1 and is rejected by build(), and the
     * proximity, which defaults to 0.
     */
    public static class Builder {
        private String mSdkVersion;
        private int mEventType = -1;
        private String mAndroidId;
        private String mDeviceId;
        private String mHandset;
        private String mManufacturer;
        private String mOs;
        private String mConnection;
        private String mOperator;
        private String mReferrer;
        private String mLocation;
        private String mLocale;
        private String mEventTime;
        private String mInstallationId;
        private String mMeta;
        private String mRevenue;

        private String mBattryInfo;
        private String mMagneticField;
        private String mOrientation;
        /**
         * Defaults to 0 when proximity is never called.
         */
        private float mProximityDistance;
        

        public Builder() {
        }

        public Builder eventType(int e) {
            mEventType = e;
            return this;
        }

        public Builder sdkVersion(String s) {
            mSdkVersion = s;
            return this;
        }

        public Builder androidId(String a) {
            mAndroidId = a;
            return this;
        }

        public Builder deviceId(String d) {
            mDeviceId = d;
            return this;
        }

        public Builder handset(String h) {
            mHandset = h;
            return this;
        }

        public Builder manufacturer(String m) {
            mManufacturer = m;
            return this;
        }

        public Builder os(String o) {
            mOs = o;
            return this;
        }

        public Builder connection(String c) {
            mConnection = c;
            return this;
        }

        public Builder operator(String o) {
            mOperator = o;
            return this;
        }

        public Builder referrer(String r) {
            mReferrer = r;
            return this;
        }

        public Builder location(String l) {
            mLocation = l;
            return this;
        }

        public Builder locale(String l) {
            mLocale = l;
            return this;
        }

        /**
         * Formats epoch milliseconds right away; a value of zero or less leaves the event time
         * null.
         */
        public Builder eventTime(long e) {
            mEventTime = getFormattedDate(e);
            return this;
        }

        public Builder installationId(String s) {
            mInstallationId = s;
            return this;
        }

        /**
         * Serializes the map as a JSON object string. A null map leaves any earlier meta value
         * unchanged.
         */
        public Builder meta(Map<String, Object> meta) {
            if (meta != null) {
                mMeta = new JSONObject(meta).toString();
            }
            return this;
        }

        /**
         * Stores already serialized JSON as-is; used when rebuilding an event from storage.
         */
        private Builder meta(String s) {
            mMeta = s;
            return this;
        }

        /**
         * Stores already serialized revenue JSON as-is; used when rebuilding from storage.
         */
        private Builder revenue(String s) {
            mRevenue = s;
            return this;
        }

        // The stored event time is already formatted.
        private Builder eventTime(String s) {
            mEventTime = s;
            return this;
        }

        public Builder batteryInfo(String s) {
            mBattryInfo = s;
            return this;
        }

        public Builder magneticField(String s) {
            mMagneticField = s;
            return this;
        }

        public Builder deviceOrientation(String s) {
            mOrientation = s;
            return this;
        }

        public Builder proximity(float f) {
            mProximityDistance = f;
            return this;
        }

        /**
         * Stores a JSON object with the currency code under "code" and the amount under "value". A
         * null currency or a null amount leaves mRevenue unchanged, and a JSON or argument failure
         * is logged and also leaves it unchanged.
         */
        public Builder revenue(Currency currency, BigDecimal revenue) {
            if (currency != null) {
                try {
                    JSONObject currencyObject = new JSONObject();
                    if(revenue != null) {
                        currencyObject.put(CURRENCY_ISO_4217_CODE, currency.getCurrencyCode());
                        currencyObject.put(CURRENCY_REVENUE_CODE, revenue);
                        mRevenue = currencyObject.toString();
                    }
                } catch (IllegalArgumentException e) {
                    log.e(DEBUG_TAG, "Currency is not a valid ISO-4217 currency code");
                } catch (JSONException e) {
                    log.e(DEBUG_TAG, "Invalid revenue data");
                }
            }
            return this;
        }

        /**
         * Checks the required fields in a fixed order: platform, sdk version, event type, event
         * time, handset, manufacturer, installation id and locale. Only the first one that fails
         * is reported; for example, an empty sdk version and an empty locale give "Member not
         * valid: sdk_version". All other fields may be null.
         */
        public SynoviaEvent build() throws IllegalStateException {
            // Holds the name of the first failing field; each later check is skipped once it is
            // set.
            String sSanityCheck = null;

            if (sSanityCheck == null && TextUtils.isEmpty(mPlatform)) {
                sSanityCheck = EventFields.PLATFORM.field();
            }

            if (sSanityCheck == null && TextUtils.isEmpty(mSdkVersion)) {
                sSanityCheck = EventFields.SDK_VERSION.field();
            }

            if (sSanityCheck == null && mEventType == -1) {
                sSanityCheck = EventFields.EVENT_TYPE.field();
            }

            if (sSanityCheck == null && TextUtils.isEmpty(mEventTime)) {
                sSanityCheck = EventFields.EVENT_TIME.field();
            }

            if (sSanityCheck == null && TextUtils.isEmpty(mHandset)) {
                sSanityCheck = EventFields.HANDSET.field();
            }

            if (sSanityCheck == null && TextUtils.isEmpty(mManufacturer)) {
                sSanityCheck = EventFields.MANUFACTURER.field();
            }

            if (sSanityCheck == null && TextUtils.isEmpty(mInstallationId)) {
                sSanityCheck = EventFields.INSTALLATION_ID.field();
            }

            if (sSanityCheck == null && TextUtils.isEmpty(mLocale)) {
                sSanityCheck = EventFields.LOCALE.field();
            }


            if (sSanityCheck != null) {
                throw new IllegalStateException("Member not valid: " + sSanityCheck);
            }

            return new SynoviaEvent(this);
        }
    }
}
