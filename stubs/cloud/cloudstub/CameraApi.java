// Stands in for: the vendor cloud's calls that change one camera's record: /v1/app/camera_properties (name,
// description, city) and /v1/app/release (the owner unbinds the camera, or a user it is shared with gives
// the share back). Only the HTTP status reaches the app for both.
package cloudstub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import static cloudstub.Wire.need;
import static cloudstub.Wire.opt;

/** The calls on one camera's record. */
final class CameraApi {

	private final Store store;

	private CameraApi(CloudStub stub) {
		this.store = stub.store;
	}

	/** Adds the calls to the stand-in (CloudStub's constructor calls it). */
	static void register(CloudStub stub) {
		final CameraApi api = new CameraApi(stub);
		stub.endpoints.put("/v1/app/camera_properties", new AppApi.Endpoint() {
			public Object post(JsonObject body, HttpExchange ex) throws Wire.Fail {
				return api.properties(body);
			}
		});
		stub.endpoints.put("/v1/app/release", new AppApi.Endpoint() {
			public Object post(JsonObject body, HttpExchange ex) throws Wire.Fail {
				return api.release(body);
			}
		});
	}

	/** {token, sid, uid, title, description, city} → 200 stored; 400 empty title; 401 bad session; 403 not the owner's. */
	private Integer properties(JsonObject b) throws Wire.Fail {
		Store.Session s = store.needSession(b, true);
		String uid = need(b, "uid");
		Camera c = store.cameras.get(uid);
		if (c == null || !c.owner.equals(s.account.name))
			throw new Wire.Fail(403, "camera " + uid + " is not " + s.account.name + "'s");
		String title = need(b, "title").trim();
		if (title.isEmpty())
			throw new Wire.Fail(400, "empty title");
		c.title = title;
		c.description = opt(b, "description");
		c.city = opt(b, "city");
		CloudStub.log("camera " + uid + " is now \"" + c.title + "\" (" + c.description + ")");
		return 200;
	}

	/**
	 * {token, uid} → 200: the owner's camera leaves the cloud with its shares and share ids; a camera
	 * shared with the caller leaves only the caller's list. 403 neither.
	 */
	private Integer release(JsonObject b) throws Wire.Fail {
		Store.Session s = store.needSession(b, false);
		String uid = need(b, "uid");
		Camera c = store.cameras.get(uid);
		Set<String> users = store.sharedWith.get(uid);
		if (c != null && c.owner.equals(s.account.name)) {
			store.cameras.remove(uid);
			store.sharedWith.remove(uid);
			for (Iterator<Map.Entry<String, String>> i = store.shareIds.entrySet().iterator(); i.hasNext();)
				if (i.next().getValue().equals(uid))
					i.remove();
			CloudStub.log("camera " + uid + " released by its owner " + s.account.name);
			return 200;
		}
		if (c != null && users != null && users.remove(s.account.name)) {
			CloudStub.log("camera " + uid + " no longer shared with " + s.account.name);
			return 200;
		}
		throw new Wire.Fail(403, "camera " + uid + " is not " + s.account.name + "'s");
	}
}
