// Stands in for: the vendor cloud's camera cover pictures: the picture each camera last uploaded as its
// cover, listed for the cameras an account may see (/v1/app/devMap, plain JSON: the app sends it through
// xUtils) and served at the address that list gives (/stub/cover, which a camera or a person also
// POSTs a new cover to).
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static cloudstub.Wire.need;
import static cloudstub.Wire.obj;

/** The cover calls. A cover is Camera.cover (JPEG bytes), kept under the Store's lock. */
public final class CameraListApi {

	// "ret" of devMap: the app reads the tasks only on OK.
	static final int OK = 0;
	static final int UNKNOWN_TOKEN = 1;

	private final CloudStub stub;
	private final Store store;

	private CameraListApi(CloudStub stub) {
		this.stub = stub;
		this.store = stub.store;
	}

	/** Adds the calls to the stand-in's server (CloudStub's constructor calls it). */
	static void register(CloudStub stub, HttpServer http) {
		final CameraListApi api = new CameraListApi(stub);
		stub.endpoints.put("/v1/app/devMap", new AppApi.Endpoint() {
			public Object post(JsonObject body, HttpExchange ex) throws Wire.Fail {
				return api.devMap(body);
			}
		});
		http.createContext("/stub/cover", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				api.cover(ex);
			}
		});
	}

	/** A camera uploads a picture (JPEG) as its cover. */
	public static void setCover(CloudStub stub, String uid, byte[] jpeg) {
		synchronized (stub.store) {
			Camera c = stub.store.cameras.get(uid);
			if (c == null)
				throw new IllegalArgumentException("no camera " + uid);
			c.cover = jpeg;
			CloudStub.log("cover of camera " + uid + " (" + jpeg.length + " bytes)");
		}
	}

	/** Shares a camera with an account, as /v1/app/share_auth2 does when the account scans its share id. */
	public static void share(CloudStub stub, String uid, String account) {
		synchronized (stub.store) {
			if (!stub.store.cameras.containsKey(uid) || !stub.store.accounts.containsKey(account))
				throw new IllegalArgumentException("no camera " + uid + " or no account " + account);
			stub.store.sharedWith.computeIfAbsent(uid, k -> new LinkedHashSet<String>()).add(account);
		}
	}

	/** {token, Uids:[uid]} → {ret, tasks:[{uid, url}]}: where to fetch the covers there are (plain JSON, see AppApi.PLAIN). */
	private JsonObject devMap(JsonObject b) throws Wire.Fail {
		Store.Session s = store.session(need(b, "token"));
		if (s == null)
			return obj("ret", UNKNOWN_TOKEN);
		if (!b.has("Uids") || !b.get("Uids").isJsonArray())
			throw new Wire.Fail(400, "Uids is not a list");
		Set<String> seen = store.camerasSeenBy(s.account.name);
		JsonArray tasks = new JsonArray();
		for (JsonElement e : b.getAsJsonArray("Uids")) {
			String uid = e.getAsString();
			Camera c = store.cameras.get(uid);
			if (seen.contains(uid) && c.cover != null)
				tasks.add(obj("uid", uid, "url", stub.url() + "/stub/cover?uid=" + URLEncoder.encode(uid, StandardCharsets.UTF_8)));
		}
		return obj("ret", OK, "tasks", tasks);
	}

	/** GET /stub/cover?uid=<camera>: its cover (JPEG); POST with a JPEG body: a new cover. */
	private void cover(HttpExchange ex) throws IOException {
		Map<String, String> q = Wire.query(ex);
		String uid = q.get("uid");
		if ("POST".equals(ex.getRequestMethod())) {
			stub.received("POST /stub/cover?uid=" + uid);
			try {
				setCover(stub, uid, Wire.readAll(ex));
			} catch (IllegalArgumentException e) {
				Wire.sendText(ex, 400, "text/plain;charset=utf-8", e.getMessage() + "\n");
				return;
			}
			Wire.sendStatus(ex, 204);
			return;
		}
		if (!"GET".equals(ex.getRequestMethod())) {
			Wire.sendStatus(ex, 405);
			return;
		}
		stub.received("GET /stub/cover?uid=" + uid);
		byte[] jpeg;
		synchronized (store) {
			Camera c = uid == null ? null : store.cameras.get(uid);
			jpeg = c == null ? null : c.cover;
		}
		if (jpeg == null) {
			Wire.sendStatus(ex, 404);
			return;
		}
		Wire.send(ex, 200, "image/jpeg", jpeg);
	}
}
