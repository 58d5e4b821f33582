/*
 * Makes one synchronous HTTP round trip per send call. When fingerprint collection is on and no id
 * is stored, it first fetches one. It then serialises the events with the configuration's collect
 * flags, encrypts them, adds the application id in the clear and posts the message. A 2xx status
 * counts as success, and a body starting with '{' is passed to configUpdate. Any other status, or
 * an I/O, encryption or JSON failure, is logged and gives false.
 */
package com.synovia.apptracker;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a batch of events to the collector: the events as SynoviaRequestUtils.toJsonString
 * writes them (with the configuration's collect flags and stored fingerprint), encrypted,
 * POSTed with the application id to the configuration's server URI. A JSON answer is the
 * collector's new configuration.
 */
class SynoviaNetworkAgent {
    private static final SynoviaLogger log = SynoviaLogger.getLogger();
    /**
     * Applied both to connecting and to each read, 30 s apiece.
     */
    private static final int TIMEOUT_MILLIS = 30 * 1000;

    private final SynoviaConfiguration mConfig;
    private final int mApplicationId;
    private final SynoviaEncryption mEncryption;

    SynoviaNetworkAgent(SynoviaConfiguration config, int applicationId, SynoviaEncryption encryption) {
        mConfig = config;
        mApplicationId = applicationId;
        mEncryption = encryption;
    }

    /**
     * Returns true when the collector took the events.
     */
    boolean send(Context context, List<SynoviaEvent> events) {
        // Runs before the body is built, so a fingerprint obtained here goes into this same
        // request.
        if (mConfig.getCollectFingerprint() && mConfig.getAdtruthFingerprintId() == null) {
            fingerprint(context);
        }
        HttpURLConnection connection = null;
        try {
            String body = SynoviaRequestUtils.toJsonString(events, mConfig.getCollectDeviceId(),
                    mConfig.getCollectAndroidId(), mConfig.getCollectLocation(),
                    mConfig.getAdtruthFingerprintId(), mConfig.getAdtruthTdl());
            JSONObject message = mEncryption.encrypt(body);
            // The application id sits next to key, iv and data, outside the encrypted part.
            message.put(SynoviaEvent.EventFields.APPLICATION_ID.field(), mApplicationId);
            byte[] data = message.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(mConfig.getServerUri().toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Fixed-length streaming sends the body with a Content-Length header instead of
            // chunking it.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream os = connection.getOutputStream();
            try {
                os.write(data);
            } finally {
                os.close();
            }
            int status = connection.getResponseCode();
            // Integer division maps 200 to 299 onto 2. For example, 204 passes, while 302 or 500
            // is logged and gives false.
            if (status / 100 != 2) {
                log.w("Collector answered %d", status);
                return false;
            }
            // Read only after a 2xx status, since HttpURLConnection.getInputStream throws
            // IOException for error statuses.
            String answer = read(connection.getInputStream()).trim();
            log.d("Sent %d events", events.size());
            // Only a body starting with '{' is taken as configuration. An empty or other answer
            // still counts as success, and a malformed object is logged without failing the send.
            if (answer.startsWith("{")) {
                try {
                    mConfig.configUpdate(new JSONObject(answer));
                } catch (JSONException e) {
                    log.e(e, "Config parse error");
                }
            }
            return true;
        } catch (IOException e) {
            log.e(e, "Cannot reach %s", mConfig.getServerUri());
        } catch (GeneralSecurityException e) {
            log.e(e, "Cannot encrypt events");
        } catch (JSONException e) {
            log.e(e, "Cannot write events");
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // false for a non-2xx status.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Asks the fingerprint script, pointed at the collector, for a fingerprint id and stores it.
     * Without an answer the events go without one.
     */
    private void fingerprint(Context context) {
        try {
            // The returned map is read by the FINGERPRINT and TDL field names, and a null map
            // leaves both unset. An IllegalStateException is logged and swallowed, so the send
            // goes ahead without a fingerprint.
            Map<String, String> ids = new SynoviaAdtruthIdGenerator().getAdtruthFingerprintId(context,
                    mConfig.getServerUri().toString());
            if (ids != null) {
                mConfig.setAdtruthSetFingerprintId(ids.get(SynoviaEvent.EventFields.FINGERPRINT.field()));
                mConfig.setAdtruthSetTdl(ids.get(SynoviaEvent.EventFields.TDL.field()));
            }
        } catch (IllegalStateException e) {
            log.e(e, "No fingerprint");
        }
    }

    private static String read(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // All bytes are collected first and decoded as UTF-8 once, so a multibyte character
            // split across two 4096-byte reads stays intact.
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
