/*
 * Stand-in for the servers the app talks to (the package server at www.packages-host.example,
 * www.appserver.example and www.api-host.example, the Graph stand-in host and the Synovia
 * collector): not part of the app. It listens on 127.0.0.1 and points the JVM's http.proxyHost /
 * http.proxyPort at itself, so the URLs in the code stay as written. A GET for http://HOST/PATH
 * answers the file DATA/HOST/PATH with Content-Length and Last-Modified, as a web server does.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {

	/** Bodies served instead of files, by "HOST/PATH"; a null value answers 404. */
	public final Map<String, byte[]> overrides = Collections.synchronizedMap(new java.util.HashMap<String, byte[]>());
	/** "HOST/PATH" keys answered without Content-Length. */
	public final Set<String> noLength = Collections.synchronizedSet(new HashSet<String>());
	public final Collector collector;
	private final File dataDir;
	private final HttpServer server;

	private StubServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		collector = new Collector(dataDir);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	/** Starts a server on DATA and points the JVM's HTTP proxy at it. */
	public static StubServer start(File dataDir) throws IOException {
		StubServer s = new StubServer(dataDir);
		s.useAsProxy();
		return s;
	}

	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port()));
		System.setProperty("http.nonProxyHosts", "");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
			String key = host + uri.getPath();
			if ("POST".equals(ex.getRequestMethod()) && uri.getPath().endsWith("/ProjectXCollector")) {
				collector.handle(ex);
				return;
			}
			byte[] body;
			long modified;
			if (overrides.containsKey(key)) {
				body = overrides.get(key);
				modified = 0;
			} else {
				File f = new File(dataDir, key);
				body = f.isFile() && f.getCanonicalPath().startsWith(dataDir.getCanonicalPath()) ? Files.readAllBytes(f.toPath()) : null;
				modified = f.lastModified();
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			http.setTimeZone(TimeZone.getTimeZone("GMT"));
			ex.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, noLength.contains(key) ? 0 : body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		} finally {
			ex.close();
		}
	}
}
