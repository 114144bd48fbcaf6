// Stands in for: the monitoring vendor's servers the com.ixnodor agent talks to: the collector that
// takes uploads (POST rumData=...), the user-info endpoint and the server clock. One small HTTP
// server on 127.0.0.1; a test or example starts it with start(0) and hands the agent a config
// naming collectorUrl(), userInfoUrl() and clockUrl().
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * The collector stand-in. It checks each upload as the agent sends it: the body must be what its
 * Content-Encoding says (gzip or deflate, or plain when there is none) and a form with rumData;
 * a body that does not match gets 400 and is not kept. What it accepted is kept in order.
 */
public class AgentCollector {

	public static final String COLLECTOR_PATH = "/mobile_rum/agentApi";
	public static final String USER_INFO_PATH = "/sdk/agent/modify_user_info";
	public static final String CLOCK_PATH = "/server_clock";

	private final HttpServer http;
	private final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());
	private final List<Map<String, String>> userInfos = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<String> rejected = Collections.synchronizedList(new ArrayList<String>());

	private AgentCollector(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 20);
		http.createContext(COLLECTOR_PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				form(ex, "rumData");
			}
		});
		http.createContext(USER_INFO_PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				form(ex, null);
			}
		});
		http.createContext(CLOCK_PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				reply(ex, 200, String.valueOf(System.currentTimeMillis()));
			}
		});
	}

	/** Starts the stand-in on 127.0.0.1:port (0: any free port). */
	public static AgentCollector start(int port) throws IOException {
		AgentCollector c = new AgentCollector(port);
		c.http.start();
		return c;
	}

	public void stop() {
		http.stop(0);
	}

	/** "http://127.0.0.1:port" */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public String collectorUrl() {
		return url() + COLLECTOR_PATH + "?version=v2";
	}

	public String userInfoUrl() {
		return url() + USER_INFO_PATH;
	}

	public String clockUrl() {
		return url() + CLOCK_PATH;
	}

	/** The rumData documents accepted, decoded, oldest first. */
	public List<String> uploads() {
		synchronized (uploads) {
			return new ArrayList<String>(uploads);
		}
	}

	/** The user-info forms accepted, as field maps. */
	public List<Map<String, String>> userInfos() {
		synchronized (userInfos) {
			return new ArrayList<Map<String, String>>(userInfos);
		}
	}

	/** Why each refused request was refused. */
	public List<String> rejected() {
		synchronized (rejected) {
			return new ArrayList<String>(rejected);
		}
	}

	/** A POSTed form; with required set, that field must be there. */
	private void form(HttpExchange ex, String required) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			refuse(ex, 405, "method " + ex.getRequestMethod());
			return;
		}
		byte[] raw = readAll(ex.getRequestBody());
		String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
		byte[] body;
		try {
			body = decode(raw, encoding);
		} catch (IOException e) {
			refuse(ex, 400, "body is not " + encoding + ": " + e.getMessage());
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("application/x-www-form-urlencoded")) {
			refuse(ex, 415, "Content-Type " + type);
			return;
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				refuse(ex, 400, "not a form: " + pair);
				return;
			}
			fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if (required != null) {
			String doc = fields.get(required);
			if (doc == null || doc.isEmpty()) {
				refuse(ex, 400, "no " + required);
				return;
			}
			uploads.add(doc);
		} else {
			userInfos.add(fields);
		}
		reply(ex, 200, "ok");
	}

	/**
	 * The body as the header says it is encoded: gzip must carry the gzip header, deflate a zlib
	 * stream, and without a Content-Encoding the body must not be a compressed stream.
	 */
	private static byte[] decode(byte[] raw, String encoding) throws IOException {
		if (encoding == null || encoding.equalsIgnoreCase("identity")) {
			if (raw.length >= 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b)
				throw new IOException("gzip data without Content-Encoding");
			if (raw.length >= 2 && (raw[0] & 0xff) == 0x78 && ((raw[0] & 0xff) * 256 + (raw[1] & 0xff)) % 31 == 0)
				throw new IOException("zlib data without Content-Encoding");
			return raw;
		}
		if (encoding.equalsIgnoreCase("gzip"))
			return readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
		if (encoding.equalsIgnoreCase("deflate"))
			return readAll(new InflaterInputStream(new ByteArrayInputStream(raw)));
		throw new IOException("unknown encoding");
	}

	private void refuse(HttpExchange ex, int status, String why) throws IOException {
		rejected.add(why);
		reply(ex, status, why);
	}

	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1)
			bos.write(b, 0, n);
		in.close();
		return bos.toByteArray();
	}
}
