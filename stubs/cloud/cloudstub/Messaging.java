// Stands in for: the vendor's messaging server and its device directory. An app installation registers
// there (/device/authenticate, /device/register, signed with the app key) and gets a messaging token; it
// keeps a long poll open on /v1/pull with that token; /v1/send carries its command to a camera (the
// camera stand-in, CameraDevice) and the camera's reply comes back on the sender's pull channel.
package cloudstub;

import com.google.gson.JsonObject;
import com.quarotec.cloudencrypt.CloudDataEncrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static cloudstub.Wire.need;
import static cloudstub.Wire.obj;

/** The messaging server: registrations, the pull channel of each registered app and /v1/send routing. */
final class Messaging {

	/** How long a pull waits for a message before it answers 504 (pull again). */
	static final long PULL_WAIT_MS = 20000;
	/** The content type of a CloudTalk message, both ways. */
	static final String CLOUD_TALK = "application/x-cloud-talk";

	/** One registered app installation: its uid and the messages waiting for its pull channel. */
	private static final class Registration {
		final String uid;
		final BlockingQueue<JsonObject> inbox = new LinkedBlockingQueue<JsonObject>();
		long sequence;

		Registration(String uid) {
			this.uid = uid;
		}
	}

	private final CloudStub stub;
	private final Store store;
	/** Installation uid → the nonce /device/authenticate gave it. Guarded by the Store's lock. */
	private final Map<String, String> nonces = new LinkedHashMap<String, String>();
	/** Messaging token → registration. Guarded by the Store's lock. */
	private final Map<String, Registration> registrations = new LinkedHashMap<String, Registration>();

	private Messaging(CloudStub stub) {
		this.stub = stub;
		this.store = stub.store;
	}

	/** Adds the messaging server to the stand-in (CloudStub's constructor calls it). */
	static void register(final CloudStub stub, HttpServer http) {
		final Messaging m = new Messaging(stub);
		// A camera's own events (a firmware upgrade's result) reach its accounts through the push server.
		stub.store.deviceListeners.add(new CameraDevice.Listener() {
			public void event(CameraDevice device, int event) {
				if (event == CameraDevice.EVENT_FIRMWARE_UPGRADED || event == CameraDevice.EVENT_FIRMWARE_FAILED)
					stub.push().firmware(device.camera.uid, event);
			}
		});
		http.createContext("/device/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				m.directory(ex);
			}
		});
		http.createContext("/v1/send", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				m.send(ex);
			}
		});
		http.createContext("/v1/pull", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				m.pull(ex);
			}
		});
	}

	// ---- device directory: registration of an app installation

	private void directory(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (!"POST".equals(ex.getRequestMethod()))
				throw new Wire.Fail(405, "method " + ex.getRequestMethod());
			JsonObject b = Wire.readAes(Wire.readAll(ex));
			stub.received("POST " + path + " " + b);
			JsonObject reply;
			synchronized (store) {
				if (path.equals("/device/authenticate"))
					reply = authenticate(b);
				else if (path.equals("/device/register"))
					reply = register(b);
				else
					throw new Wire.Fail(404, "no such call");
			}
			Wire.sendAes(ex, reply);
		} catch (Wire.Fail f) {
			CloudStub.log("POST " + path + " -> " + f.status + " " + f.getMessage());
			Wire.sendStatus(ex, f.status);
		}
	}

	/** {uid} → {nonce}: the uid must be an app installation /v1/authenticate knows. */
	private JsonObject authenticate(JsonObject b) throws Wire.Fail {
		String uid = need(b, "uid");
		if (!store.nonces.containsKey(uid))
			throw new Wire.Fail(403, "app uid " + uid + " never authenticated");
		String nonce = Store.hex(16);
		nonces.put(uid, nonce);
		return obj("nonce", nonce);
	}

	/** {uid, signature (of the nonce), brand, model, serial, type, qid} → {token, messaging{server, url, uid}}. */
	private JsonObject register(JsonObject b) throws Wire.Fail {
		String uid = need(b, "uid");
		String nonce = nonces.remove(uid);
		if (nonce == null)
			throw new Wire.Fail(401, "uid " + uid + " has no nonce");
		if (!AppKey.verify(need(b, "signature"), nonce))
			throw new Wire.Fail(401, "signature of uid " + uid + " does not match its nonce");
		String token = Store.hex(16);
		registrations.put(token, new Registration(uid));
		CloudStub.log("messaging: app " + uid + " registered, token " + token);
		return obj("token", token, "messaging", obj("server", CloudStub.MESSAGING_SERVER, "url", stub.url(), "uid", uid));
	}

	// ---- /v1/send and /v1/pull

	/**
	 * {namespace, header{version, name, session, auth?, reply{server, uid}}, message, type, token, tokenTo,
	 * auid}: 200 once the message is taken; the camera whose messaging token is tokenTo answers, and its
	 * answer goes to the pull channel of header.reply.uid. 401 unknown sender, 404 no such camera.
	 */
	private void send(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod()))
				throw new Wire.Fail(405, "method " + ex.getRequestMethod());
			final JsonObject b = Wire.readAes(Wire.readAll(ex));
			stub.received("POST /v1/send " + b);
			final JsonObject header = b.getAsJsonObject("header");
			final CameraDevice device;
			synchronized (store) {
				if (!registrations.containsKey(need(b, "token")))
					throw new Wire.Fail(401, "unknown messaging token");
				device = cameraOf(need(b, "tokenTo"));
				if (device == null)
					throw new Wire.Fail(404, "no camera with messaging token " + need(b, "tokenTo"));
			}
			if (header == null || !b.has("message") || !b.get("message").isJsonObject())
				throw new Wire.Fail(400, "no header or message");
			Wire.sendStatus(ex, 200);
			// The camera answers on its own time, as a device on the network does.
			new Thread(new Runnable() {
				public void run() {
					answer(b, header, device);
				}
			}, "messaging-send").start();
		} catch (Wire.Fail f) {
			CloudStub.log("POST /v1/send -> " + f.status + " " + f.getMessage());
			Wire.sendStatus(ex, f.status);
		}
	}

	private CameraDevice cameraOf(String messagingToken) {
		for (Camera c : store.cameras.values())
			if (c.messagingToken.equals(messagingToken))
				return store.device(c.uid);
		return null;
	}

	private void answer(JsonObject b, JsonObject header, CameraDevice device) {
		JsonObject reply = header.getAsJsonObject("reply");
		synchronized (store) {
			JsonObject answer = "media".equals(Wire.opt(b, "namespace"))
					? CameraMedia.answer(stub, device, Wire.opt(header, "name"), b.getAsJsonObject("message"))
					: device.answer(b.getAsJsonObject("message"));
			if (answer == null)
				return;
			if (reply == null || !CloudStub.MESSAGING_SERVER.equals(Wire.opt(reply, "server"))) {
				CloudStub.log("messaging: reply of camera " + device.camera.uid + " has no way back on this server");
				return;
			}
			Registration to = registrations.get(Wire.opt(reply, "uid"));
			if (to == null) {
				CloudStub.log("messaging: reply of camera " + device.camera.uid + " to an unknown token");
				return;
			}
			JsonObject replyHeader = obj("version", header.get("version"), "name", header.get("name"), "session",
					header.get("session"));
			JsonObject envelope = obj("namespace", b.get("namespace"), "header", replyHeader, "message", answer,
					"from", device.camera.address);
			to.inbox.offer(envelope);
		}
	}

	/**
	 * {token}: the next message for this registration (200, application/x-cloud-talk, AES, with X-Address
	 * the sender's address, X-Remote-Address the puller's own and X-Sequence), or 504 after PULL_WAIT_MS.
	 */
	private void pull(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod()))
				throw new Wire.Fail(405, "method " + ex.getRequestMethod());
			JsonObject b = Wire.readAes(Wire.readAll(ex));
			Registration r;
			synchronized (store) {
				r = registrations.get(need(b, "token"));
			}
			if (r == null)
				throw new Wire.Fail(401, "unknown messaging token");
			JsonObject envelope;
			try {
				envelope = r.inbox.poll(PULL_WAIT_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				envelope = null;
			}
			if (envelope == null) {
				Wire.sendStatus(ex, 504);
				return;
			}
			String from = envelope.remove("from").getAsString();
			byte[] body = CloudDataEncrypt.EncryptAES(envelope.toString().getBytes(StandardCharsets.UTF_8));
			long seq;
			synchronized (store) {
				seq = ++r.sequence;
			}
			ex.getResponseHeaders().set("X-Address", from);
			ex.getResponseHeaders().set("X-Remote-Address", ex.getRemoteAddress().getAddress().getHostAddress());
			ex.getResponseHeaders().set("X-Sequence", String.valueOf(seq));
			Wire.send(ex, 200, CLOUD_TALK, body);
		} catch (Wire.Fail f) {
			CloudStub.log("POST /v1/pull -> " + f.status + " " + f.getMessage());
			Wire.sendStatus(ex, f.status);
		}
	}
}
