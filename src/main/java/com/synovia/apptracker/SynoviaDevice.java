/*
 * Takes a snapshot of the device and its surroundings when constructed: build model, manufacturer
 * and OS release, the active network type, operator name, battery level and state as JSON, screen
 * orientation, and the first readings from the magnetic field and proximity sensors. The build,
 * network, operator, battery and orientation values are read in the constructor. The two sensor
 * values arrive later through listeners that store one reading and then unregister themselves.
 * Until those readings arrive, getMagneticField returns null and getProximity returns -1. The
 * getters only return the stored fields.
 */
package com.synovia.apptracker;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class SynoviaDevice {
    private final static SynoviaLogger log = SynoviaLogger.getLogger();
    private final static String BATTERY_STATE_CODE = "state";
    private static final String BATTERY_STATE_CHARGING = "Charging";
    private static final String BATTERY_STATE_UNPLUGGED = "Unplugged";
    private static final String BATTERY_STATE_FULL = "Full";
    private static final String BATTERY_STATE_UKNOWN = "Unkown";
    private static final String BATTERY_LEVEL_CODE = "level";
    private static final String ORIENTATION_PORTRAIT = "Portrait";
    private static final String ORIENTATION_LANDSCAPE = "LandscapeLeft";
    private static final String ORIENTATION_UKNOWN = "Unknown";

    /**
     * Holds the JSON of the first magnetic field reading and stays null until the magnetic
     * listener has run.
     */
    private String mMagneticField;
    /**
     * Stays -1 until the proximity listener stores its first reading.
     */
    private float mProximity = -1;
    private Sensor mMagneticSensor;
    private Sensor mProximitySensor;
    /**
     * Set by setMagneticField and set again by setProximity from the same system service; both
     * listeners use it to unregister themselves.
     */
    private SensorManager mSensorManager;
    /**
     * This initial value is replaced in the constructor by getOrientation.
     */
    private String mOrientation  = ORIENTATION_UKNOWN;

    private final String mHandset;
    private final String mManufacturer;
    private final String mOs;
    private final String mOperator;
    private final String mBatteryInfo;
    /**
     * Not final because it is assigned inside the try block in the constructor.
     */
    private String mConnection;
    

    SynoviaDevice(Context context) {
        mHandset = Build.MODEL;
        log.i("mHandset: "+mHandset);
        mManufacturer = Build.MANUFACTURER;
        log.i("mManufacturer: "+mManufacturer);
        mOs = Build.VERSION.RELEASE;
        log.i("os: "+mOs);

        try {
            // Starts null and stays null in three cases: there is no active network, the type name
            // is neither wifi nor mobile, or an exception is thrown, which is only logged.
            mConnection = null;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                String connection = info.getTypeName();
                // The comparison ignores case, so a type name of "WIFI" or "wifi" both become
                // "WIFI".
                if (connection.equalsIgnoreCase("wifi")) {
                    mConnection = "WIFI";
                } else  if (connection.equalsIgnoreCase("mobile")) {
                    mConnection = "MOBILE";
                }
            }
        } catch (Exception ex) {
            log.d("getConnection: ",ex);
        }
        log.i("connection: "+mConnection);

        // Unlike the connection lookup, this has no try, so a failure here propagates out of the
        // constructor.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mOperator = manager.getNetworkOperatorName();
        log.i("operator: "+mOperator);

        mBatteryInfo = getBatteryInfo(context);

        mOrientation = getOrientation(context);

        // The sensor listeners are registered last, and their readings arrive only after the
        // constructor returns, so the magnetic and proximity getters may still return their
        // initial values right after construction.
        setMagneticField(context);
        setProximity(context);
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, which returns the last
     * intent without leaving a receiver registered. It then turns level and scale into a
     * percentage; for example, level 45 with scale 50 gives 45 / 50 * 100 = 90.0. Returns -1 when
     * either extra is missing or the scale is zero.
     */
    private float getBatteryLevel(Context ctx) {
        float returnValue = -1;
        int level = -1;
        int scale = -1;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            level = intent.getIntExtra("level", -1);
            scale = intent.getIntExtra("scale", -1);            
        }
        // The zero check stops a float division that would give infinity or NaN.
        if (level != -1 && scale != -1 && scale != 0) {
            returnValue = ((float)level / (float)scale) * 100.0f;
        }
        return returnValue;
    }

    /**
     * Reports Unplugged when not on USB, AC or wireless power. On such power with any status other
     * than charging or full, such as discharging, the result stays at the unknown label.
     */
    private String getBatteryState(Context ctx) {

        String returnValue = BATTERY_STATE_UKNOWN;

        // Uses the same sticky read with a null receiver as getBatteryLevel, so no receiver stays
        // registered.
        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // A missing plugged extra yields -1, which matches none of the three power sources and
            // so reports Unplugged.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean isUsbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
            boolean isACCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;
            boolean isWirelessCharge = plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (isUsbCharge || isACCharge || isWirelessCharge) {
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    returnValue = BATTERY_STATE_CHARGING;
                } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                    returnValue = BATTERY_STATE_FULL;
                }
            } else {
                returnValue = BATTERY_STATE_UNPLUGGED;
            }            
        }

        return returnValue;
    }

    /**
     * Builds a JSON object with a level key, left out when the level is -1, and a state key, for
     * example {"level":90.0,"state":"Charging"}.
     */
    private String getBatteryInfo(Context ctx) {

        float level = getBatteryLevel(ctx);
        JSONObject wrapperJsonObj = new JSONObject();

        if (level != -1) {
            try {
                wrapperJsonObj.put(BATTERY_LEVEL_CODE, level);
            } catch (JSONException e) {
                Log.d("","No level data");
            }
        }


        try {
            wrapperJsonObj.put(BATTERY_STATE_CODE, getBatteryState(ctx));
        } catch (JSONException e) {
            Log.d("","No state data");
        }

        // Returns null only when neither key could be added.
        return wrapperJsonObj.length() == 0 ? null : wrapperJsonObj.toString();

    }

    /**
     * Registration is tried only when the device has a default magnetic field sensor; otherwise
     * mMagneticField stays null.
     */
    private void setMagneticField(Context ctx) {

        mSensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
        mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (mMagneticSensor != null) {
            try {
                mSensorManager.registerListener(mMagneticSensorListener, mMagneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } catch (IllegalArgumentException e) {
                log.d("No matching magnetics sensor");
            }
        }
    }

    /**
     * Copies the first three axis values into JSON under the xaxis, yaxis and zaxis keys and
     * stores the string. The switch ignores events from any other sensor type.
     */
    SensorEventListener mMagneticSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            switch (event.sensor.getType()) {

            case Sensor.TYPE_MAGNETIC_FIELD:

                float[] values = new float[3];
                System.arraycopy(event.values, 0, values, 0, 3);

                JSONObject wrapperJsonObj = new JSONObject();

                // The unregister sits in finally so that it runs even when a put fails, and at
                // most one reading is processed.
                try {
                    wrapperJsonObj.put("xaxis", values[0]);
                    wrapperJsonObj.put("yaxis", values[1]);
                    wrapperJsonObj.put("zaxis", values[2]);

                    if (wrapperJsonObj.length() > 0) {
                        mMagneticField = wrapperJsonObj.toString();
                    }
                } catch (JSONException e) {
                    Log.d("","Error collecting magentic field data");
                } finally {
                    // Only a single reading is needed
                    mSensorManager.unregisterListener(mMagneticSensorListener, mMagneticSensor);
                }
                break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //don't care.
        }
    };


    /**
     * Maps the configuration orientation to a label. Every landscape configuration is reported as
     * LandscapeLeft, and any value other than landscape or portrait stays Unknown.
     */
    private String getOrientation(Context ctx)  {
        String returnValue = ORIENTATION_UKNOWN;
        if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            returnValue = ORIENTATION_LANDSCAPE;
        } else if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            returnValue = ORIENTATION_PORTRAIT;
        }
        return returnValue;
    }

    /**
     * Unlike setMagneticField, this registers without checking whether getDefaultSensor found a
     * sensor. An IllegalArgumentException from registration is logged and ignored.
     */
    private void setProximity(Context ctx) {

        mSensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        try {
            mSensorManager.registerListener(mProximitySensorListener, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (IllegalArgumentException e) {
            log.d("No matching proximity sensor");
        }
    }

    /**
     * Stores the first event value as the proximity distance and then unregisters, so only the
     * first reading is kept.
     */
    SensorEventListener mProximitySensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            switch (event.sensor.getType()) {

            case Sensor.TYPE_PROXIMITY:

                mProximity = event.values[0];
                mSensorManager.unregisterListener(mProximitySensorListener, mProximitySensor);
                break;
            }
        }



        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //don't care.
        }
    }; 

    public String getHandset() {
        return mHandset;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getOS() {
        return mOs;
    }

    public String getConnection() {
        return mConnection;
    }

    public String getOperator() {
        return mOperator;
    }

    public String getBatteryInfo() {
        return mBatteryInfo;
    }

    /**
     * Null until the magnetic listener has run.
     */
    public String getMagneticField() {
        return mMagneticField;
    }

    public String getOrientation() {
        return mOrientation;
    }

    /**
     * Returns -1 until the proximity listener has run.
     */
    public float getProximity() {
        return mProximity;
    }

}
