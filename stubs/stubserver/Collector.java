/*
 * Stand-in for the Synovia collector (the tracking server behind .../ProjectXCollector): not the
 * real service. It takes the POSTs SynoviaNetworkAgent sends ({"key", "iv", "data",
 * "application_id"}: an AES key encrypted with RSA/ECB/PKCS1Padding, the events encrypted with
 * AES/CBC/PKCS5Padding, Base64), decrypts them with the private half of the tracker's key pair
 * (DATA/collector/private.der, PKCS#8 DER), keeps each event and answers with the tracker
 * configuration in DATA/collector/config.json.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Collector {

	/** The events received, decrypted, in arrival order. */
	public final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();
	/** The next this many requests are refused (answered 500). */
	public volatile int refuse;
	/** The application id of the last request taken. */
	public volatile int applicationId;
	private final File dir;

	public Collector(File dataDir) {
		dir = new File(dataDir, "collector");
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			byte[] request = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				if (refuse > 0) {
					refuse--;
					ex.sendResponseHeaders(500, -1);
					return;
				}
			}
			JSONObject message = new JSONObject(new String(request, StandardCharsets.UTF_8));
			JSONArray received = new JSONArray(decrypt(message));
			byte[] answer = Files.readAllBytes(new File(dir, "config.json").toPath());
			applicationId = message.getInt("application_id");
			for (int i = 0; i < received.length(); i++) {
				events.add(received.getJSONObject(i));
			}
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(answer);
			}
		} catch (JSONException | GeneralSecurityException e) {
			ex.sendResponseHeaders(400, -1);
		} finally {
			ex.close();
		}
	}

	private String decrypt(JSONObject message) throws GeneralSecurityException, IOException, JSONException {
		Base64.Decoder base64 = Base64.getDecoder();
		PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Files.readAllBytes(new File(dir, "private.der").toPath())));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, privateKey);
		byte[] key = rsa.doFinal(base64.decode(message.getString("key")));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(base64.decode(message.getString("iv"))));
		return new String(aes.doFinal(base64.decode(message.getString("data"))), StandardCharsets.UTF_8);
	}
}
