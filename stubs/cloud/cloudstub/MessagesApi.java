// Stands in for: the vendor cloud's alarm messages: the motion messages it keeps per camera, listed for an
// account's own and shared cameras, all (/v1/app/msgs), by camera (msgs_by_device) and by day
// (msgs_by_date), newest first and paged by ts and count, as plain JSON (the app sends these through
// xUtils); the picture of one message (/v1/app/motion_photo, AES, base64); and /stub/motion on loopback,
// where a test or a person (or the camera stand-in, through addMotion) adds a motion message.
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import static cloudstub.Wire.need;
import static cloudstub.Wire.number;
import static cloudstub.Wire.obj;

/**
 * The message calls. The messages themselves are Store.motions (oldest first), so other parts of the
 * stand-in (a camera's own alarm history) read and remove the same ones.
 */
public final class MessagesApi {

	// "response" of the message lists: the app shows the list only on OK.
	static final int OK = 0;
	static final int UNKNOWN_TOKEN = 1;
	static final int NOT_YOUR_CAMERA = 2;
	private static final long DAY_SECONDS = 24 * 60 * 60;
	private static final String[] LISTS = { "/v1/app/msgs", "/v1/app/msgs_by_device", "/v1/app/msgs_by_date" };

	private final CloudStub stub;
	private final Store store;

	private MessagesApi(CloudStub stub) {
		this.stub = stub;
		this.store = stub.store;
	}

	/** Adds the calls to the stand-in's server (CloudStub's constructor calls it). */
	static void register(CloudStub stub, HttpServer http) {
		final MessagesApi api = new MessagesApi(stub);
		for (final String path : LISTS)
			stub.endpoints.put(path, new AppApi.Endpoint() {
				public Object post(JsonObject body, HttpExchange ex) throws Wire.Fail {
					return api.list(path, body);
				}
			});
		stub.endpoints.put("/v1/app/motion_photo", new AppApi.Endpoint() {
			public Object post(JsonObject body, HttpExchange ex) throws Wire.Fail {
				return api.photo(body);
			}
		});
		http.createContext("/stub/motion", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				api.add(ex);
			}
		});
	}

	/**
	 * Adds a motion message of a camera the cloud knows, raised at ts (seconds), with the picture the
	 * camera took (JPEG bytes; null or empty: none).
	 */
	public static Motion addMotion(CloudStub stub, String uid, long ts, byte[] photo) {
		synchronized (stub.store) {
			if (!stub.store.cameras.containsKey(uid))
				throw new IllegalArgumentException("no camera " + uid);
			Motion m = new Motion(uid, ts, photo == null ? new byte[0] : photo);
			stub.store.motions.add(m);
			CloudStub.log("motion message of camera " + uid + " at " + ts + " (" + m.photo.length + " bytes of picture)");
			return m;
		}
	}

	/** {token, ts(-1: newest), count[, uid | date]} → {response, list:[{ts, uid}]} (plain JSON, see AppApi.PLAIN). */
	private JsonObject list(String path, JsonObject b) throws Wire.Fail {
		Store.Session s = store.session(need(b, "token"));
		if (s == null)
			return obj("response", UNKNOWN_TOKEN);
		long before = number(b, "ts");
		long count = number(b, "count");
		Set<String> uids = store.camerasSeenBy(s.account.name);
		long from = Long.MIN_VALUE, to = Long.MAX_VALUE;
		if (path.endsWith("_by_device")) {
			String uid = need(b, "uid");
			if (!uids.contains(uid))
				return obj("response", NOT_YOUR_CAMERA);
			uids = Collections.singleton(uid);
		} else if (path.endsWith("_by_date")) {
			// The phone's midnight in seconds: the day runs from there for 24 hours.
			from = number(b, "date");
			to = from + DAY_SECONDS;
		}
		JsonArray list = new JsonArray();
		for (Motion m : store.motionsOf(uids))
			if (m.ts >= from && m.ts < to && (before == -1 || m.ts < before) && list.size() < count)
				list.add(obj("ts", m.ts, "uid", m.uid));
		return obj("response", OK, "list", list);
	}

	/** {token, ts, uid} → {photo}: the picture of that message, base64 (URL-safe), as the app decodes it. */
	private JsonObject photo(JsonObject b) throws Wire.Fail {
		Store.Session s = store.needSession(b, false);
		String uid = need(b, "uid");
		long ts = number(b, "ts");
		if (!store.camerasSeenBy(s.account.name).contains(uid))
			throw new Wire.Fail(403, "camera " + uid + " is not " + s.account.name + "'s");
		for (Motion m : store.motions)
			if (m.uid.equals(uid) && m.ts == ts && m.photo.length > 0)
				return obj("photo", Base64.getUrlEncoder().encodeToString(m.photo));
		throw new Wire.Fail(404, "no picture of camera " + uid + " at " + ts);
	}

	/** POST /stub/motion?uid=<camera>[&ts=<seconds>, now if absent] with the picture (JPEG) as the body. */
	private void add(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			Wire.sendStatus(ex, 405);
			return;
		}
		Map<String, String> q = Wire.query(ex);
		byte[] photo = Wire.readAll(ex);
		Motion m;
		try {
			long ts = q.containsKey("ts") ? Long.parseLong(q.get("ts")) : System.currentTimeMillis() / 1000;
			m = addMotion(stub, q.get("uid"), ts, photo);
		} catch (IllegalArgumentException e) {
			// No such camera, or a ts that is not a number.
			Wire.sendText(ex, 400, "text/plain;charset=utf-8", e.getMessage() + "\n");
			return;
		}
		Wire.sendPlain(ex, 200, obj("uid", m.uid, "ts", m.ts));
	}
}
