// Stands in for: adding a new camera. The vendor cloud's /v1/app/get_bindid (a bind id for the account and the
// Wi-Fi the app will hand the camera) and /v1/app/bind2 ("not yet" until the camera has announced that bind id,
// then the camera is the account's); and the camera side (a device: plain): a new camera that is told the
// pairing text (the QR code it reads, or the data of the sound wave it hears) joins that Wi-Fi and announces
// itself to the cloud with the bind id and the bind key it works out from it. A person or a test tells it the
// text by POSTing it to /stub/camera/pair (or through hear()).
package cloudstub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import static cloudstub.Wire.need;
import static cloudstub.Wire.obj;

/** The pairing calls and the new camera. Its state is guarded by the Store's lock. */
public final class Pairing {

	// "code" of bind2, as AddCameraWaitActivity reads it: 0 bound; 404 no such bind id (it gives up);
	// anything else it asks again.
	static final int BOUND = 0;
	static final int NOT_YET = 202;
	static final int NO_SUCH_BIND_ID = 404;

	/** One bind id given out: for whom and for which Wi-Fi; the camera that announced it, once one has. */
	private static final class Binding {
		final String account, ssid, password;
		String uid, key;

		Binding(String account, String ssid, String password) {
			this.account = account;
			this.ssid = ssid;
			this.password = password;
		}
	}

	private static final SecureRandom random = new SecureRandom();
	private static final Map<CloudStub, Pairing> of = new java.util.concurrent.ConcurrentHashMap<CloudStub, Pairing>();

	private final Store store;
	private final Map<Long, Binding> bindings = new LinkedHashMap<Long, Binding>();

	private Pairing(CloudStub stub) {
		this.store = stub.store;
	}

	/** Adds the calls to the stand-in (CloudStub's constructor calls it). */
	static void register(CloudStub stub, HttpServer http) {
		final Pairing p = new Pairing(stub);
		of.put(stub, p);
		stub.endpoints.put("/v1/app/get_bindid", new AppApi.Endpoint() {
			public Object post(JsonObject body, HttpExchange ex) throws Wire.Fail {
				return p.bindId(body);
			}
		});
		stub.endpoints.put("/v1/app/bind2", new AppApi.Endpoint() {
			public Object post(JsonObject body, HttpExchange ex) throws Wire.Fail {
				return p.bind2(body);
			}
		});
		http.createContext("/stub/camera/pair", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				if (!"POST".equals(ex.getRequestMethod())) {
					Wire.sendStatus(ex, 405);
					return;
				}
				String text = new String(Wire.readAll(ex), StandardCharsets.UTF_8);
				try {
					Wire.sendPlain(ex, 200, obj("uid", p.hear(text)));
				} catch (Wire.Fail f) {
					CloudStub.log("camera pairing: " + f.getMessage());
					Wire.sendStatus(ex, f.status);
				}
			}
		});
	}

	/**
	 * A new camera is told the pairing text (what it read from the app's QR code or heard as its sound wave):
	 * it announces itself to the cloud. Returns its uid.
	 */
	public static String hear(CloudStub stub, String text) throws IOException {
		try {
			return of.get(stub).hear(text);
		} catch (Wire.Fail f) {
			throw new IOException(f.getMessage());
		}
	}

	private String hear(String text) throws Wire.Fail {
		JsonObject t = Wire.parse(text);
		String ssid = need(t, "ssid"), password = need(t, "password"), bindId = need(t, "bind_id");
		String uid = "VR" + Store.hex(6).toUpperCase();
		synchronized (store) {
			Binding b = bindings.get(Long.valueOf(bindId));
			if (b == null)
				throw new Wire.Fail(404, "no bind id " + bindId);
			b.uid = uid;
			b.key = bindKey(ssid, password, bindId);
		}
		CloudStub.log("camera " + uid + " joined Wi-Fi \"" + ssid + "\" and announced bind id " + bindId);
		return uid;
	}

	/** {token, uid, ssid, password} → {bind_id}: a new bind id for the account and that Wi-Fi. */
	private JsonObject bindId(JsonObject b) throws Wire.Fail {
		Store.Session s = store.needSession(b, false);
		long id = 1000000000L + (random.nextLong() & Long.MAX_VALUE) % 9000000000L;
		bindings.put(id, new Binding(s.account.name, need(b, "ssid"), need(b, "password")));
		return obj("bind_id", id);
	}

	/**
	 * {token, uid, sid, longitude, latitude, ts, timezone}, ts = the bind key, "0000000" and the bind id →
	 * {code}: 0 the camera that announced the bind id is now the account's (also when asked again); 202 no
	 * camera has announced it yet; 404 the account has no such bind id, or the camera's key is not the app's.
	 */
	private JsonObject bind2(JsonObject b) throws Wire.Fail {
		Store.Session s = store.needSession(b, true);
		// Bind ids have 10 digits, so the key is what comes before the last 17 characters.
		String ts = need(b, "ts");
		int k = ts.length() - 17;
		Binding binding = null;
		if (k >= 0 && ts.startsWith("0000000", k) && ts.substring(k + 7).matches("[0-9]{10}"))
			binding = bindings.get(Long.valueOf(ts.substring(k + 7)));
		if (binding == null || !binding.account.equals(s.account.name))
			return obj("code", NO_SUCH_BIND_ID);
		if (binding.uid == null)
			return obj("code", NOT_YET);
		if (!binding.key.equals(ts.substring(0, k)))
			return obj("code", NO_SUCH_BIND_ID);
		if (!store.cameras.containsKey(binding.uid)) {
			Camera c = new Camera(binding.uid, binding.account, "IPCAM-" + binding.uid.substring(binding.uid.length() - 4),
					true, Store.hex(16));
			store.cameras.put(c.uid, c);
			store.device(c.uid).ssid = binding.ssid;
			CloudStub.log("camera " + c.uid + " is now " + binding.account + "'s");
		}
		return obj("code", BOUND);
	}

	/**
	 * The bind key of a camera told this Wi-Fi and bind id, as the app works it out too: the three, each
	 * zero-padded to 32 bytes, XORed; with a password, a byte that is not an ASCII letter or digit becomes '0'.
	 */
	static String bindKey(String ssid, String password, String bindId) {
		byte[] key = new byte[32];
		byte[] t = pad(bindId), s = pad(ssid), p = pad(password);
		for (int i = 0; i < 32; i++) {
			key[i] = (byte) (t[i] ^ s[i] ^ p[i]);
			boolean plain = key[i] >= '0' && key[i] <= '9' || key[i] >= 'A' && key[i] <= 'Z' || key[i] >= 'a' && key[i] <= 'z';
			if (!password.isEmpty() && !plain)
				key[i] = '0';
		}
		return new String(key, StandardCharsets.UTF_8);
	}

	private static byte[] pad(String s) {
		byte[] b = new byte[32];
		byte[] v = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(v, 0, b, 0, Math.min(v.length, 32));
		return b;
	}
}
