package com.synovia.apptracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;

import com.synovia.android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides configuration data for the Synovia Mobile SDK during runtime. This
 * configuration data is initially defined in the application meta-data. After
 * initialization the SDK refreshes its configuration data from a server.
 * 
 * <p>
 * The following application meta-data is recognized by the Synovia App
 * Tracking Android SDK:
 * 
 * <ul>
 * <li><code>com.synovia.apptracker.PUBLIC_KEY_BASE64_STRING</code>: RSA public key, in DER
 * format, Base64 encoded with default flags; this property
 * takes precedence over {@link Metadata#PUBLIC_KEY_RAW_RESOURCE} if both are defined
 * <li><code>com.synovia.apptracker.PUBLIC_KEY_RAW_RESOURCE</code>: RSA public key, in DER
 * format, contained in a <code>raw/&lt;resource&gt;.der</code> file,
 * <code>&lt;resource&gt;</code> is the value of this meta-data property
 * </ul>
 */
class SynoviaConfiguration {

	private static final SynoviaLogger log = SynoviaLogger.getLogger();

	// constants
	private static final String PACKAGE = "com.synovia.apptracker";

	static final int DEFAULT_STORE_MAX_SIZE = 100;
	private static final long DEFAULT_MIN_TIME_MILLIS = 1000;
	private static final long DEFAULT_TIMEOUT_MILLIS = 1000 * 60 * 2;
	private static final float DEFAULT_MIN_DISTANCE = 5;

	static final class Metadata {
		static final String UNIT_TEST = PACKAGE + ".UNIT_TEST";
		static final String TEST_URL_OVERRIDE = PACKAGE + ".TEST_URL_OVERRIDE";
		static final String PUBLIC_KEY_BASE64_STRING = PACKAGE
				+ ".PUBLIC_KEY_BASE64_STRING";
		static final String PUBLIC_KEY_RAW_RESOURCE = PACKAGE
				+ ".PUBLIC_KEY_RAW_RESOURCE";
	}

	private SynoviaPreferences mSynoviaPreferences;
	private Integer mApplicationId = null;
	private Long mConfigUpdateTime = null;
	private Boolean mConfigCollectLocation = null;
	private Boolean mCollectFingerprint = null;
	private Boolean mCollectAndroidId = null;
	private Boolean mCollectDeviceId = null;
	private Map<Integer, Integer> mThresholdData = null;
	private String mAdtruthFingerprintId = null;
	private String mAdtruthTdl = null;
	/**
	 * The meta data.
	 */
	private final Bundle mMetaData;

	/**
	 * The server URL.
	 */
	private Uri mServerUrl;

	/**
	 * The RSA key parameters.
	 */
	private RSAPublicKeySpec mRsaPublicKey;

	/**
	 * Location config.
	 */
	private LocationSettings mLocationSettings;

	/**
	 * Persistent storage config.
	 */
	private StorageSettings mStorageSettings;

	SynoviaConfiguration(Context context, Bundle metaData, Integer appId) {
		mMetaData = metaData;
		mApplicationId = appId;
		mSynoviaPreferences = new SynoviaPreferences(context);
		init(context);
	}

	SynoviaConfiguration(Context context) {
		this(context, getMetaData(context), null);
	}

	SynoviaConfiguration(Context context, Integer appId) {
		this(context, getMetaData(context), appId);
	}

	static Bundle getMetaData(Context context) {
		try {
			ApplicationInfo i = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			return i.metaData != null ? i.metaData : new Bundle();
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen, we're running in the package
			log.e(e, "Package %s removed while process is alive?",
					context.getPackageName());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Set the server URI.
	 * 
	 * @param uri
	 *            the server URI
	 */
	void setServerUri(Uri uri) {
		mServerUrl = uri;

	}

	/**
	 * Get the server URI.
	 */
	public Uri getServerUri() {
		return mServerUrl;
	}

	/**
	 * Return the RSA public key.
	 */

	public RSAPublicKeySpec getRsaPublicKey() {
		return mRsaPublicKey;
	}

	/**
	 * Return the location settings.
	 */
	public LocationSettings getLocationSettings() {
		return mLocationSettings;
	}

	/**
	 * Return the storage settings.
	 */
	public StorageSettings getStorageSettings() {
		return mStorageSettings;
	}

	private void init(Context context) {
		initServerUri(context);
		initRsaPublicKey(context);
		initLocationConfig(context);
		initStorageConfig();
	}

	/**
	 * Initialize the server URI. First set the server URI as configured from
	 * the configuration, then check for a test server URI in the
	 * application context, if specified by the application configuration.
	 * 
	 * @param context
	 *            the application context.
	 */
	private void initServerUri(Context context) {
		String url = getUniquiAppURL();
		setServerUri(url != null ? Uri.parse(url) : null);
		if (mMetaData.containsKey(Metadata.UNIT_TEST)
				&& mMetaData.getBoolean(Metadata.UNIT_TEST)) {
			try {
				// attempt to get the debug URI from the context if this is a
				// unit test
				Method getServerUrl = context.getClass().getMethod(
						"getServerUrl");
				setServerUri(Uri.parse((String) getServerUrl.invoke(context)));
			} catch (Exception e) {
				// ignore exception, not running in a test context
				log.d(e, "Cannot load debugging server url from context");
			}
			log.d("Using debug server %s", mServerUrl);
		}
	}

	private String getUniquiAppURL() {
		String sUrlOverride = mMetaData
				.getString(Metadata.TEST_URL_OVERRIDE);
		
		if (sUrlOverride == null && mApplicationId != null) {
			sUrlOverride = SynoviaAppTracker.SERVER_TEMPLATE
					.replace(SynoviaAppTracker.SERVER_TEMPLATE_VALUE, mApplicationId.toString());
		}
		log.d("getUniquiAppURL returning = [%s]", sUrlOverride != null ? sUrlOverride : "Null");
		return sUrlOverride;
	}

	/**
	 * Get the RSA public key as DER bytes.
	 * 
	 * @param context
	 *            the application context
	 * @return the DER bytes
	 */
	private byte[] getRsaPublicKeyDerBytes(Context context) {
		byte[] der;
		if (mMetaData.containsKey(Metadata.PUBLIC_KEY_BASE64_STRING)) {
			// encoded string
			der = Base64.decode(
					mMetaData.getString(Metadata.PUBLIC_KEY_BASE64_STRING),
					0);
			log.d("Got %d bytes of Base64 encoded RSA key", der.length);
		} else if (mMetaData.containsKey(Metadata.PUBLIC_KEY_RAW_RESOURCE)) {
			// raw resource, should be a DER file
			int resourceId = mMetaData.getInt(Metadata.PUBLIC_KEY_RAW_RESOURCE);
			InputStream is = null;
			try {
				is = context.getResources().openRawResource(resourceId);
				der = new byte[is.available()];
				int size = is.read(der);
				log.d("Got %d bytes of DER public key from resource %d", size,
						resourceId);
			} catch (IOException e) {
				log.e(e, "Cannot read public key from resource %d", resourceId);
				throw new IllegalArgumentException(
						"Cannot read public key resource", e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		} else {
			throw new IllegalArgumentException("No "
					+ Metadata.PUBLIC_KEY_BASE64_STRING + " or "
					+ Metadata.PUBLIC_KEY_RAW_RESOURCE + " meta-data defined");
		}
		return der;
	}

	/**
	 * Initialize the RSA public key. First load the bytes from the meta-data,
	 * then instantiate a {@link X509EncodedKeySpec} and use the
	 * {@link KeyFactory} to generate {@link RSAPublicKeySpec}.
	 * 
	 * @param context
	 *            the application context.
	 */
	private void initRsaPublicKey(Context context) {
		try {
			X509EncodedKeySpec x509 = new X509EncodedKeySpec(
					getRsaPublicKeyDerBytes(context));
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey pk = kf.generatePublic(x509);
			mRsaPublicKey = kf.getKeySpec(pk, RSAPublicKeySpec.class);
			log.d("Loaded public key, size %d", mRsaPublicKey.getModulus()
					.bitLength());
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot initialize public key",
					e);
		}
	}

	/**
	 * Initialize the location settings.
	 * 
	 * @param context
	 *            the application context.
	 */
	private void initLocationConfig(Context context) {
		boolean accuracyFine = context
				.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
		boolean accuracyCoarse = context
				.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
		long minTimeMillis = DEFAULT_MIN_TIME_MILLIS;
		float minDistance = DEFAULT_MIN_DISTANCE;
		long timeout = DEFAULT_TIMEOUT_MILLIS;
		log.d("Location tracking [%s] accuracy tracking fine [%s]",
				accuracyFine ? "enabled" : "disabled", accuracyCoarse ? "enabled": "disabled");
		mLocationSettings = new LocationSettings(this.getCollectLocation(), accuracyFine, accuracyCoarse,
				minTimeMillis, minDistance, timeout);
	}

	/**
	 * Initialize the storage settings.
	 */
	private void initStorageConfig() {
		long maxSize = DEFAULT_STORE_MAX_SIZE;
		mStorageSettings = new StorageSettings(maxSize);
		log.d("Storage config: maxSize %d", maxSize);
	}

	public boolean getCollectDeviceId() {
		boolean returnValue = false;
		if (null != mSynoviaPreferences) {
			if (null == mCollectDeviceId)
				mCollectDeviceId = mSynoviaPreferences.getCollectDeviceId();
			returnValue = mCollectDeviceId;
		} else {
			log.e("Storage failure");
		}
		return returnValue;
	}

	boolean getCollectAndroidId() {
		boolean returnValue = false;
		if (null != mSynoviaPreferences) {
			if (null == mCollectAndroidId)
				mCollectAndroidId = mSynoviaPreferences.getCollectAndroidId();
			returnValue = mCollectAndroidId;
		} else {
			log.e("Storage failure");
		}
		return returnValue;
	}

	boolean getCollectFingerprint() {
		boolean returnValue = false;
		if (null != mSynoviaPreferences) {
			if (null == mCollectFingerprint)
				mCollectFingerprint = mSynoviaPreferences
						.getCollectFingerprint();
			returnValue = mCollectFingerprint;
		} else {
			log.e("Storage failure");
		}
		return returnValue;
	}
	
	void setAdtruthSetFingerprintId(String id) {
		if (null != mSynoviaPreferences) {
			mAdtruthFingerprintId = id;
			mSynoviaPreferences.edit().setAdtruthFingerprintId(
					mAdtruthFingerprintId).commit();
		} else {
			log.e("Storage failure");
		}
	}
	
	String getAdtruthFingerprintId() {
		String returnValue = null;
		if (null != mSynoviaPreferences) {
			if (null == mAdtruthFingerprintId)
				mAdtruthFingerprintId = mSynoviaPreferences
						.getAdtruthFingerprintId();
			returnValue = mAdtruthFingerprintId;
		} else {
			log.e("Storage failure");
		}
		return returnValue;
	}
	
	void setAdtruthSetTdl(String tdl) {
		if (null != mSynoviaPreferences) {
			mAdtruthTdl = tdl;
			mSynoviaPreferences.edit().setAdtruthTdl(
					mAdtruthTdl).commit();
		} else {
			log.e("Storage failure");
		}
	}
	
	
	String getAdtruthTdl() {
		String returnValue = null;
		if (null != mSynoviaPreferences) {
			if (null == mAdtruthTdl)
				mAdtruthTdl = mSynoviaPreferences
						.getAdtruthTdl();
			returnValue = mAdtruthTdl;
		} else {
			log.e("Storage failure");
		}
		return returnValue;
	}
	
	

	boolean getCollectLocation() {
		boolean returnValue = false;
		if (null != mSynoviaPreferences) {
			if (null == mConfigCollectLocation)
				mConfigCollectLocation = mSynoviaPreferences
						.getCollectLocation();
			returnValue = mConfigCollectLocation;
		} else {
			log.e("Storage failure");
		}
		return returnValue;
	}

	long getConfigUpdateTime() {
		long returnValue = 0;
		if (null != mSynoviaPreferences) {
			if (null == mConfigUpdateTime)
				mConfigUpdateTime = mSynoviaPreferences.getConfigUpdateTime();
			returnValue = mConfigUpdateTime;
		} else {
			log.e("Storage failure");
		}
		return returnValue;
	}

	Map<Integer, Integer> getThresholdData() {
		Map<Integer, Integer> returnValue = null;
		if (null != mSynoviaPreferences) {
			if (null == mThresholdData) {
				String sThresholdData = mSynoviaPreferences.getThresholdData();
				JSONArray aThresholdData = null;
				if (null != sThresholdData) {
					try {
						aThresholdData = new JSONArray(sThresholdData);
					} catch (JSONException e) {
						log.e("Storage failure");
					}
				}
				if (null != aThresholdData) {
					mThresholdData = convertThresholdData(aThresholdData);
				}
			}
			returnValue = mThresholdData;
		} else {
			log.e("Storage failure");
		}
		return returnValue;
	}

	void setCollectDeviceId(boolean collect) {
		if (null != mSynoviaPreferences) {
			mCollectDeviceId = collect;
			mSynoviaPreferences.edit().setCollectDeviceId(mCollectDeviceId)
					.commit();
		} else {
			log.e("Storage failure");
		}
	}

	void setCollectAndroidId(boolean collect) {
		if (null != mSynoviaPreferences) {
			mCollectAndroidId = collect;
			mSynoviaPreferences.edit().setCollectAndroidId(mCollectAndroidId)
					.commit();
		} else {
			log.e("Storage failure");
		}
	}

	void setCollectFingerprint(boolean collect) {
		if (null != mSynoviaPreferences) {
			mCollectFingerprint = collect;
			mSynoviaPreferences.edit()
					.setCollectFingerprint(mCollectFingerprint).commit();
		} else {
			log.e("Storage failure");
		}
	}

	void setCollectLocation(boolean collect) {
		if (null != mSynoviaPreferences) {
			mConfigCollectLocation = collect;
			mLocationSettings.setLocationTrackingEnabled(mConfigCollectLocation);
			mSynoviaPreferences.edit()
					.setCollectLocation(mConfigCollectLocation).commit();
		} else {
			log.e("Storage failure");
		}
	}

	void setConfigUpdateTime(long collectTime) {
		if (null != mSynoviaPreferences) {
			mConfigUpdateTime = collectTime;
			mSynoviaPreferences.edit()
					.setLastConfigUpdateTime(mConfigUpdateTime).commit();
		} else {
			log.e("Storage failure");
		}

	}

	@SuppressLint("UseSparseArrays")
	private Map<Integer, Integer> convertThresholdData(JSONArray thresholdData) {
		Map<Integer, Integer> returnValue = new HashMap<Integer, Integer>();
		if (null != thresholdData) {
			for (int i = 0; i < thresholdData.length(); i++) {
				JSONObject j = thresholdData.optJSONObject(i);
				try {
					returnValue.put(j.getInt("min"), j.getInt("thresholdId"));
				} catch (JSONException e) {
					log.e("Config parse error");
				}

			}
		}
		return returnValue;
	}

	void setThresholdData(JSONArray thresholdData) {
		if (null != mSynoviaPreferences && null != thresholdData) {
			mThresholdData = convertThresholdData(thresholdData);
			mSynoviaPreferences.edit()
					.setThresholdData(thresholdData.toString()).commit();
		} else {
			log.e("Storage failure");
		}

	}

	void setConfigCacheTime(long milliseconds) {
		log.d("Cache config for " + milliseconds);
		Time now = new Time();
		now.setToNow();
		mConfigUpdateTime = now.toMillis(false);
		mConfigUpdateTime = mConfigUpdateTime + milliseconds;
		setConfigUpdateTime(mConfigUpdateTime);
	}

	boolean configUpdateCheck() {
		boolean returnValue = false;
		Time now = new Time();
		Time lastConfigUpdate = new Time();
		now.setToNow();
		lastConfigUpdate.set(getConfigUpdateTime());
		if (now.after(lastConfigUpdate)) {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Apply a configuration received from the server: set the collect flags
	 * from its "collect" list and store its threshold data.
	 * 
	 * @param newConfiguration
	 *            the configuration received from the server
	 * @throws JSONException
	 *             if a value of the "collect" list cannot be read
	 */

	void configUpdate(JSONObject newConfiguration) throws JSONException {
		Set<String> configValues = new HashSet<String>();
		JSONArray collectionValues = null;
		JSONArray thresholdValues = null;
		try {
			collectionValues = newConfiguration.getJSONArray("collect");
		} catch (JSONException e) {
			log.w(SynoviaAppTracker.TAG, "Failed to retrieve config values");
		}
		try {
			thresholdValues = newConfiguration.getJSONArray("thresholds");
		} catch (JSONException e) {
			log.w(SynoviaAppTracker.TAG,
					"Failed to retrieve threshold values");
		}
		if (null != collectionValues) {
			for (int i = 0; i < collectionValues.length(); i++) {
				configValues.add(collectionValues.getString(i));
			}
			// If the server asks for device ID, make sure we're collecting it.
			if (configValues.contains("DEVICE_ID")) {
				if (!getCollectDeviceId())
					setCollectDeviceId(true);
			} else {
				if (getCollectDeviceId())
					setCollectDeviceId(false);
			}

			// If the server asks for android id, make sure we're collecting it.
			if (configValues.contains("ANDROID_ID")) {
				if (!getCollectAndroidId())
					setCollectAndroidId(true);
			} else {
				if (getCollectAndroidId())
					setCollectAndroidId(false);
			}

			
			// If the server asks for fingerprint, make sure we're collecting it.
			if (configValues.contains("FINGERPRINT")) {
				if (!getCollectFingerprint())
					setCollectFingerprint(true);
			} else {
				if (getCollectFingerprint())
					setCollectFingerprint(false);
			}

			if (configValues.contains("LOCATION")) {
				if (!getCollectLocation())
					setCollectLocation(true);
			} else {
				if (getCollectLocation())
					setCollectLocation(false);
			}
		}
		if (null != thresholdValues) {
			setThresholdData(thresholdValues);
		}

	}

	/**
	 * Location settings.
	 */
	public static class LocationSettings {
		private boolean mCollectLocation = false;
		private boolean mAccuracyFine;
		private boolean mAccuracyCoarse;
		public final long mMinTimeMillis;
		public final float mMinDistanceMeters;
		public final long mTimeoutMillis;

		private LocationSettings(boolean collectLocation, boolean accuracyFine, boolean accuracyCoarse, long minTimeMillis,
				float minDistanceMeters, long timeoutMillis) {
			mCollectLocation = collectLocation;
			mAccuracyFine = accuracyFine;
			mAccuracyCoarse = accuracyCoarse;		
			mMinTimeMillis = minTimeMillis;
			mMinDistanceMeters = minDistanceMeters;
			mTimeoutMillis = timeoutMillis;
		}
		
		void setLocationTrackingEnabled(boolean track){
			mCollectLocation = track;
		}
		void setFineTrackingEnabled(boolean t){
			mAccuracyFine = t;
		}
		void setCoarseTrackingEnabled(boolean t){
			mAccuracyCoarse = t;
		}
		boolean isFineTrackingEnabled(){
			return mAccuracyFine;
		}
		boolean isCoarseTrackingEnabled(){
			return mAccuracyCoarse;
		}
		boolean isLocationTrackingEnabled(){
			return mCollectLocation && (mAccuracyFine || mAccuracyCoarse);
		}
	}

	/**
	 * Storage settings.
	 */
	public static class StorageSettings {
		public final long maxSize;

		private StorageSettings(long maxSize) {
			this.maxSize = maxSize;
		}
	}
}
