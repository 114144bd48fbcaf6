// Stands in for: the monitoring vendor's servers the com.ixnodor agent talks to: the collector that
// takes uploads (POST rumData=...), the user-info endpoint and the server clock. One small HTTP
// server on 127.0.0.1; a test or example starts it with start(0) and hands the agent a config
// naming collectorUrl(), userInfoUrl() and clockUrl().
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
				Wire.sendText(ex, 200, "text/plain", String.valueOf(System.currentTimeMillis()));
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
		byte[] raw = Wire.readAll(ex);
		String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
		byte[] body;
		try {
			body = Wire.decode(raw, encoding);
		} catch (IOException e) {
			refuse(ex, 400, "body is not " + encoding + ": " + e.getMessage());
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("application/x-www-form-urlencoded")) {
			refuse(ex, 415, "Content-Type " + type);
			return;
		}
		if (required != null) {
			String doc = Wire.form(new String(body, StandardCharsets.UTF_8)).get(required);
			if (doc == null || doc.isEmpty()) {
				refuse(ex, 400, "no " + required);
				return;
			}
			uploads.add(doc);
		}
		Wire.sendText(ex, 200, "text/plain", "ok");
	}

	private void refuse(HttpExchange ex, int status, String why) throws IOException {
		rejected.add(why);
		Wire.sendText(ex, status, "text/plain", why);
	}
}
