// Stands in for: the vendor's media relay, where a camera and an app that can't reach each other directly
// meet: the camera posts its media under a key and the app pulls it (/v1/pullRelay); the app asks for keys
// for its own outgoing media (/v1/addRelay, /v1/delRelay) and posts it (/v1/relay), which the camera
// receives. It shares the cloud stand-in's HTTP server.
package cloudstub;

import com.google.gson.JsonArray;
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

/** The relay: media feeds by key, and the keys apps were given for their own media. Guarded by itself. */
final class Relay {

	/** How long a pull waits for media before it answers 504 (pull again). */
	static final long PULL_WAIT_MS = 3000;
	/** Media older than this many parts is dropped when nobody pulls it. */
	static final int FEED_LIMIT = 200;

	/** One piece of media: a NAL unit with its start code, or an audio frame. */
	static final class Part {
		final String type;
		final byte[] data;
		final long sequence, timeMs;

		Part(String type, byte[] data, long sequence, long timeMs) {
			this.type = type;
			this.data = data;
			this.sequence = sequence;
			this.timeMs = timeMs;
		}
	}

	/** The media of one key, in order, for one puller. */
	static final class Feed {
		private final BlockingQueue<Part> parts = new LinkedBlockingQueue<Part>();
		private long sequence;
		/** When the last pull came; a feed nobody pulls is a viewer gone. */
		volatile long lastPull = System.currentTimeMillis();

		synchronized void post(String type, byte[] data, long timeMs) {
			if (parts.size() >= FEED_LIMIT)
				parts.poll();
			parts.offer(new Part(type, data, ++sequence, timeMs));
		}

		/**
		 * Answers one pull with the next part (a single part: its Content-Type, X-Sequence, X-Media-Time as
		 * "seconds.microseconds", X-Address the media's source, X-Remote-Address the puller's own), or 504.
		 */
		void serve(HttpExchange ex, String from) throws IOException {
			lastPull = System.currentTimeMillis();
			Part p;
			try {
				p = parts.poll(PULL_WAIT_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				p = null;
			}
			if (p == null) {
				Wire.sendStatus(ex, 504);
				return;
			}
			ex.getResponseHeaders().set("X-Sequence", String.valueOf(p.sequence));
			ex.getResponseHeaders().set("X-Media-Time", String.format("%d.%06d", p.timeMs / 1000, p.timeMs % 1000 * 1000));
			ex.getResponseHeaders().set("X-Address", from);
			ex.getResponseHeaders().set("X-Remote-Address", ex.getRemoteAddress().getAddress().getHostAddress());
			Wire.send(ex, 200, p.type, p.data);
		}
	}

	/** Told of media an app posts under a key. */
	interface Listener {
		void received(String type, byte[] data);
	}

	private final CloudStub stub;
	/** Key → the camera's media posted under it. */
	private final Map<String, Feed> feeds = new LinkedHashMap<String, Feed>();
	/** Key → {login token, media name} of an app's outgoing media (addRelay). */
	private final Map<String, String[]> outgoing = new LinkedHashMap<String, String[]>();
	/** Key → who receives the app's media posted under it. */
	private final Map<String, Listener> listeners = new LinkedHashMap<String, Listener>();

	Relay(final CloudStub stub, HttpServer http) {
		this.stub = stub;
		stub.endpoints.put("/v1/addRelay", new AppApi.Endpoint() {
			public Object post(JsonObject b, HttpExchange ex) throws Wire.Fail {
				return addRelay(b);
			}
		});
		stub.endpoints.put("/v1/delRelay", new AppApi.Endpoint() {
			public Object post(JsonObject b, HttpExchange ex) throws Wire.Fail {
				return delRelay(b);
			}
		});
		http.createContext("/v1/pullRelay", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				pull(ex);
			}
		});
		http.createContext("/v1/relay", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				relay(ex);
			}
		});
	}

	// ---- the camera's side

	/** A new key whose media the camera posts to the feed returned. */
	synchronized String open(Feed feed) {
		String key = Store.hex(8);
		feeds.put(key, feed);
		return key;
	}

	/** The camera receives the app's media of an addRelay key; false if there is no such key. */
	synchronized boolean listen(String key, Listener l) {
		if (!outgoing.containsKey(key))
			return false;
		listeners.put(key, l);
		return true;
	}

	synchronized void close(String key) {
		feeds.remove(key);
		listeners.remove(key);
	}

	// ---- the app's side

	/** {type, token, auid, cuid, media:[names]} (the caller holds the Store's lock) → {relay:[{media, key}]}. */
	private JsonObject addRelay(JsonObject b) throws Wire.Fail {
		String token = stub.store.needSession(b, false).token;
		if (!b.has("media") || !b.get("media").isJsonArray())
			throw new Wire.Fail(400, "media is not a list: " + b.get("media"));
		JsonArray relay = new JsonArray();
		synchronized (this) {
			for (int i = 0; i < b.getAsJsonArray("media").size(); i++) {
				String media = b.getAsJsonArray("media").get(i).getAsString();
				String key = Store.hex(8);
				outgoing.put(key, new String[] { token, media });
				relay.add(obj("media", media, "key", key));
			}
		}
		CloudStub.log("relay: keys for " + b.get("media") + " of app " + Wire.opt(b, "auid"));
		return obj("relay", relay);
	}

	/** {token, key}: the key of an app's outgoing media is dropped. */
	private Object delRelay(JsonObject b) throws Wire.Fail {
		String key = need(b, "key");
		synchronized (this) {
			String[] o = outgoing.get(key);
			if (o == null || !o[0].equals(Wire.opt(b, "token")))
				throw new Wire.Fail(404, "no relay key " + key + " of this token");
			outgoing.remove(key);
			listeners.remove(key);
		}
		return obj();
	}

	/** POST /v1/pullRelay, AES {type, token, auid, cuid, key}: the next part of the key's feed. */
	private void pull(HttpExchange ex) throws IOException {
		Feed feed;
		try {
			JsonObject b = Wire.readAes(Wire.readAll(ex));
			synchronized (stub.store) {
				if (stub.store.session(Wire.opt(b, "token")) == null)
					throw new Wire.Fail(401, "unknown token");
			}
			synchronized (this) {
				feed = feeds.get(need(b, "key"));
			}
			if (feed == null)
				throw new Wire.Fail(404, "no media under key " + Wire.opt(b, "key"));
		} catch (Wire.Fail f) {
			CloudStub.log("POST /v1/pullRelay -> " + f.status + " " + f.getMessage());
			Wire.sendStatus(ex, f.status);
			return;
		}
		feed.serve(ex, "127.0.0.1");
	}

	/** POST /v1/relay?token=(EncryptSonix of the token)&media=name&mediaTime=&sequence=&priority=, the media as body. */
	private void relay(HttpExchange ex) throws IOException {
		Map<String, String> q = Wire.query(ex);
		byte[] body = Wire.readAll(ex);
		Listener l = null;
		String key = null;
		synchronized (stub.store) {
			synchronized (this) {
				for (Map.Entry<String, String[]> e : outgoing.entrySet()) {
					String[] o = e.getValue();
					String sealed = new String(CloudDataEncrypt.EncryptSonix(o[0].getBytes(StandardCharsets.US_ASCII)),
							StandardCharsets.US_ASCII);
					if (o[1].equals(q.get("media")) && sealed.equals(q.get("token")) && stub.store.session(o[0]) != null) {
						key = e.getKey();
						l = listeners.get(key);
					}
				}
			}
		}
		if (key == null) {
			CloudStub.log("POST /v1/relay -> 403 no relay key for media " + q.get("media"));
			Wire.sendStatus(ex, 403);
			return;
		}
		if (l != null)
			l.received(ex.getRequestHeaders().getFirst("Content-Type"), body);
		Wire.sendStatus(ex, 200);
	}
}
