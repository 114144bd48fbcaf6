// Stands in for: a camera's media side. It answers the app's "media" requests (play and stop: RTP/RTCP
// over UDP after the app's punch; startRelay and stopRelay: its media posted to the relay, talk-back taken
// from it) and serves its own HTTP interface for direct viewing (getProfileUrl, media pulls, talk-back
// posts). What it streams is TinyStream's; what it hears of talk-back it measures.
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static cloudstub.Wire.obj;

/**
 * The media side of one camera (CameraDevice.media). Sessions run on their own threads; the counters are
 * guarded by this object.
 */
public final class CameraMedia {

	/** A session nobody has shown a sign of life to (punch, RTCP report, pull) for this long is over. */
	static final long IDLE_MS = 20000;
	static final int PT_H264 = 96, PT_PCMA = 8;
	/** The largest RTP payload; bigger NAL units go as FU-A fragments. */
	static final int MTU_PAYLOAD = 1400;
	static final String PROFILE = "cloud";

	private final CloudStub stub;
	private final CameraDevice device;
	private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	private HttpServer http;
	private int talkPeak;
	private int sessionsStopped;

	private CameraMedia(CloudStub stub, CameraDevice device) {
		this.stub = stub;
		this.device = device;
	}

	/** Starts the P2P server and the relay (CloudStub's constructor calls it). */
	static void register(CloudStub stub, HttpServer http) throws IOException {
		P2PServer.start(InetAddress.getByName("127.0.0.1"), stub.p2pPort());
		stub.store.relay = new Relay(stub, http);
	}

	/** The media side of a camera of the stand-in (null if there is no such camera). */
	public static CameraMedia of(CloudStub stub, String uid) {
		synchronized (stub.store) {
			CameraDevice d = stub.store.device(uid);
			return d == null ? null : of(stub, d);
		}
	}

	private static CameraMedia of(CloudStub stub, CameraDevice d) {
		if (d.media == null)
			d.media = new CameraMedia(stub, d);
		return d.media;
	}

	/**
	 * The camera's answer to a media request (Messaging hands them here; the caller holds the Store's lock):
	 * null when the camera is offline.
	 */
	static JsonObject answer(CloudStub stub, CameraDevice d, String name, JsonObject message) {
		if (!d.camera.online)
			return null;
		JsonObject reply = of(stub, d).request(name, message);
		CloudStub.log("camera " + d.camera.uid + ": media " + name + " " + message + " -> " + reply);
		return reply;
	}

	// ---- what tests and people read

	/** The loudest talk-back sample heard (0 for silence). */
	public synchronized int talkPeak() {
		return talkPeak;
	}

	/** Sessions running now. */
	public synchronized int sessions() {
		return sessions.size();
	}

	/** Sessions ended by a stop, stopRelay or the viewer going away. */
	public synchronized int sessionsStopped() {
		return sessionsStopped;
	}

	/**
	 * Where the camera's own HTTP interface answers ("http://127.0.0.1:port"), starting it the first time: on a
	 * free loopback port (a camera's port 80 is not the stand-in's to take), which becomes the camera's
	 * httpPort, the port LAN discovery announces.
	 */
	public String url() throws IOException {
		int port;
		synchronized (this) {
			if (http != null)
				return "http://127.0.0.1:" + http.getAddress().getPort();
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
			http.setExecutor(Executors.newCachedThreadPool());
			http.createContext("/cloudtalk", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					direct(ex);
				}
			});
			http.createContext("/media/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					directMedia(ex);
				}
			});
			http.start();
			port = http.getAddress().getPort();
		}
		synchronized (stub.store) {
			device.camera.httpPort = port;
		}
		return "http://127.0.0.1:" + port;
	}

	// ---- requests

	private JsonObject request(String name, JsonObject m) {
		try {
			if ("play".equals(name) || "startRelay".equals(name)) {
				if (device.cameraOn == 0)
					return error(403, "The camera is switched off");
				if ("play".equals(name) && m.has("filename"))
					// Playback of a clip on the camera's SD card (CameraRecordings), on this play's tracks.
					return CameraRecordings.playback(device, m, this::play);
				return "play".equals(name) ? play(m) : startRelay(m);
			}
			if ("stop".equals(name))
				return stop(Wire.opt(m, "session"));
			if ("stopRelay".equals(name)) {
				JsonArray keys = m.has("keys") && m.get("keys").isJsonArray() ? m.getAsJsonArray("keys") : new JsonArray();
				for (Session s : snapshot())
					if (s instanceof RelaySession && keys.contains(new com.google.gson.JsonPrimitive(((RelaySession) s).videoKey)))
						s.running = false;
				return obj();
			}
			return error(400, "Unknown media request " + name);
		} catch (IOException e) {
			return error(500, e.toString());
		}
	}

	private static JsonObject error(int code, String reason) {
		return obj("error", obj("code", code, "reason", reason, "details", ""));
	}

	private synchronized List<Session> snapshot() {
		return new ArrayList<Session>(sessions.values());
	}

	private synchronized void started(Session s) {
		sessions.put(s.id, s);
		Thread t = new Thread(s, "camera-" + device.camera.uid + "-" + s.getClass().getSimpleName());
		t.setDaemon(true);
		t.start();
	}

	private synchronized void ended(Session s) {
		if (sessions.remove(s.id) != null)
			sessionsStopped++;
		CloudStub.log("camera " + device.camera.uid + ": session " + s.id + " ended");
	}

	private synchronized void heard(byte[] alaw, int off, int len) {
		for (int i = off; i < off + len; i++)
			talkPeak = Math.max(talkPeak, Math.abs(TinyStream.alawToLinear(alaw[i])));
	}

	private JsonObject stop(String id) {
		Session s;
		synchronized (this) {
			s = sessions.get(id);
		}
		if (s == null)
			return error(404, "No session " + id);
		s.running = false;
		return obj("session", id);
	}

	/** A track entry of a reply: the codec, and for video its size and frame rate. */
	private static JsonObject track(String name, int timeout) {
		boolean video = "video".equals(name);
		JsonObject t = obj("name", name, "codec", video ? "h264" : "pcma", "pt", video ? PT_H264 : PT_PCMA,
				"bitrate", 64, "timeout", timeout);
		if (video) {
			t.addProperty("size", TinyStream.SIZE);
			t.addProperty("fps", TinyStream.FPS);
		}
		return t;
	}

	private static boolean known(String name) {
		return "video".equals(name) || "audio".equals(name) || "talk".equals(name);
	}

	// ---- P2P: play / stop

	/**
	 * {client, profile?, addresses, tracks:[{name, ports, publicports, timeout}]} → {profile, session,
	 * addresses, tracks:[{name, codec, ..., ports, publicports}]}. Each track gets a pair of UDP sockets; the
	 * camera sends to whoever punches them (its peer's public address), as a camera behind NAT does.
	 */
	private JsonObject play(JsonObject m) throws IOException {
		RtpSession s = new RtpSession();
		JsonArray tracks = new JsonArray();
		for (com.google.gson.JsonElement e : m.getAsJsonArray("tracks")) {
			JsonObject t = e.getAsJsonObject();
			String name = Wire.opt(t, "name");
			if (!known(name))
				continue;
			RtpTrack r = new RtpTrack(s, name);
			s.tracks.add(r);
			JsonArray ports = new JsonArray();
			ports.add(r.data.getLocalPort());
			ports.add(r.control.getLocalPort());
			JsonObject reply = track(name, t.has("timeout") ? t.get("timeout").getAsInt() : 10);
			reply.add("ports", ports);
			reply.add("publicports", ports);
			tracks.add(reply);
		}
		JsonArray addresses = new JsonArray();
		addresses.add(device.camera.address);
		started(s);
		for (RtpTrack r : s.tracks)
			r.listen();
		return obj("profile", m.has("profile") ? Wire.opt(m, "profile") : PROFILE, "session", s.id, "addresses",
				addresses, "tracks", tracks);
	}

	/** The camera's streaming of one viewer: a frame of video every 100 ms, audio every 20 ms. */
	private abstract class Session implements Runnable {
		final String id = Store.hex(4);
		final TinyStream media = new TinyStream();
		volatile boolean running = true;
		volatile long lastSeen = System.currentTimeMillis();

		abstract void video(List<byte[]> nals, long ms) throws IOException;

		abstract void audio(byte[] alaw, long ms) throws IOException;

		/** Once a second. */
		void tick(long ms) throws IOException {
		}

		abstract void close();

		public void run() {
			long start = System.currentTimeMillis();
			try {
				for (long n = 0; running && System.currentTimeMillis() - lastSeen < IDLE_MS; n++) {
					long ms = n * 20;
					if (n % (1000 / 20 / TinyStream.FPS) == 0)
						video(media.nextPicture(), ms);
					audio(media.nextAudio(), ms);
					if (n % 50 == 0)
						tick(ms);
					long wait = start + (n + 1) * 20 - System.currentTimeMillis();
					if (wait > 0)
						Thread.sleep(wait);
				}
			} catch (Exception e) {
				CloudStub.log("camera " + device.camera.uid + ": session " + id + ": " + e);
			} finally {
				close();
				ended(this);
			}
		}
	}

	/** One track of a P2P session: RTP on the data socket, RTCP on the control socket. */
	private final class RtpTrack {
		final RtpSession session;
		final String name;
		final DatagramSocket data, control;
		final int ssrc = (int) (Math.random() * Integer.MAX_VALUE);
		volatile SocketAddress peer, controlPeer;
		int sequence, packets, octets;

		RtpTrack(RtpSession session, String name) throws IOException {
			this.session = session;
			this.name = name;
			InetAddress loopback = InetAddress.getByName("127.0.0.1");
			data = new DatagramSocket(new InetSocketAddress(loopback, 0));
			control = new DatagramSocket(new InetSocketAddress(loopback, 0));
		}

		void listen() {
			receive(data, true);
			receive(control, false);
		}

		/** A punch (under 12 bytes) or RTP/RTCP from the app names its address; talk RTP is heard. */
		private void receive(final DatagramSocket socket, final boolean isData) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					byte[] in = new byte[2048];
					while (!socket.isClosed()) {
						try {
							DatagramPacket p = new DatagramPacket(in, in.length);
							socket.receive(p);
							session.lastSeen = System.currentTimeMillis();
							if (isData) {
								if (peer == null)
									CloudStub.log("camera " + device.camera.uid + ": " + name + " punched from " + p.getSocketAddress());
								peer = p.getSocketAddress();
								if ("talk".equals(name) && p.getLength() > 12 && (in[0] & 0xc0) == 0x80
										&& (in[1] & 0x7f) == PT_PCMA)
									heard(in, 12, p.getLength() - 12);
							} else {
								controlPeer = p.getSocketAddress();
							}
						} catch (IOException e) {
							// closed
						}
					}
				}
			}, "camera-" + name + (isData ? "-rtp" : "-rtcp"));
			t.setDaemon(true);
			t.start();
		}

		void send(boolean marker, int pt, long timestamp, byte[] payload, int off, int len, byte[] prefix) throws IOException {
			SocketAddress to = peer;
			if (to == null)
				return;
			int head = 12 + (prefix == null ? 0 : prefix.length);
			byte[] out = new byte[head + len];
			out[0] = (byte) 0x80;
			out[1] = (byte) ((marker ? 0x80 : 0) | pt);
			out[2] = (byte) (sequence >> 8);
			out[3] = (byte) sequence;
			sequence = (sequence + 1) & 0xffff;
			for (int i = 0; i < 4; i++) {
				out[4 + i] = (byte) (timestamp >> (24 - 8 * i));
				out[8 + i] = (byte) (ssrc >> (24 - 8 * i));
			}
			if (prefix != null)
				System.arraycopy(prefix, 0, out, 12, prefix.length);
			System.arraycopy(payload, off, out, head, len);
			data.send(new DatagramPacket(out, out.length, to));
			packets++;
			octets += len;
		}

		/** One NAL unit as RFC 6184 says: whole if it fits, else as FU-A fragments. */
		void sendNal(byte[] nal, long timestamp, boolean last) throws IOException {
			if (nal.length <= MTU_PAYLOAD) {
				send(last, PT_H264, timestamp, nal, 0, nal.length, null);
				return;
			}
			for (int off = 1; off < nal.length; off += MTU_PAYLOAD) {
				int len = Math.min(MTU_PAYLOAD, nal.length - off);
				boolean first = off == 1, end = off + len == nal.length;
				byte indicator = (byte) ((nal[0] & 0xe0) | 28);
				byte header = (byte) ((first ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1f));
				send(last && end, PT_H264, timestamp, nal, off, len, new byte[] { indicator, header });
			}
		}

		/** An RTCP sender report to whoever sent to the control socket. */
		void report(long timestamp) throws IOException {
			SocketAddress to = controlPeer;
			if (to == null)
				return;
			long now = System.currentTimeMillis();
			long ntpSeconds = now / 1000 + 2208988800L, ntpFraction = (now % 1000) * 4294967L;
			int[] words = { 0x80c80006, ssrc, (int) ntpSeconds, (int) ntpFraction, (int) timestamp, packets, octets };
			byte[] out = new byte[28];
			for (int w = 0; w < words.length; w++)
				for (int i = 0; i < 4; i++)
					out[w * 4 + i] = (byte) (words[w] >> (24 - 8 * i));
			control.send(new DatagramPacket(out, out.length, to));
		}

		void close() {
			data.close();
			control.close();
		}
	}

	private final class RtpSession extends Session {
		final List<RtpTrack> tracks = new ArrayList<RtpTrack>();

		private RtpTrack track(String name) {
			for (RtpTrack t : tracks)
				if (t.name.equals(name))
					return t;
			return null;
		}

		void video(List<byte[]> nals, long ms) throws IOException {
			RtpTrack t = track("video");
			for (int i = 0; t != null && i < nals.size(); i++)
				t.sendNal(nals.get(i), ms * 90, i == nals.size() - 1);
		}

		void audio(byte[] alaw, long ms) throws IOException {
			RtpTrack t = track("audio");
			if (t != null)
				t.send(false, PT_PCMA, ms * 8, alaw, 0, alaw.length, null);
		}

		void tick(long ms) throws IOException {
			for (RtpTrack t : tracks)
				t.report("video".equals(t.name) ? ms * 90 : ms * 8);
		}

		void close() {
			for (RtpTrack t : tracks)
				t.close();
		}
	}

	// ---- relay: startRelay / stopRelay

	/**
	 * {client, profile?, tracks:[{name}, {name:"talk", server, key}]} → {profile, server, tracks:[{name, codec,
	 * ..., key}]}: video and audio are posted to the relay under new keys; talk-back is taken from the key the
	 * app got from the relay.
	 */
	private JsonObject startRelay(JsonObject m) {
		Relay relay = stub.store.relay;
		RelaySession s = new RelaySession();
		JsonArray tracks = new JsonArray();
		for (com.google.gson.JsonElement e : m.getAsJsonArray("tracks")) {
			JsonObject t = e.getAsJsonObject();
			String name = Wire.opt(t, "name");
			if (!known(name))
				continue;
			JsonObject reply = track(name, 10);
			String key;
			if ("talk".equals(name)) {
				key = Wire.opt(t, "key");
				if (!relay.listen(key, s))
					continue;
			} else {
				key = relay.open("video".equals(name) ? s.video : s.audio);
				if ("video".equals(name))
					s.videoKey = key;
			}
			s.keys.add(key);
			reply.addProperty("key", key);
			tracks.add(reply);
		}
		started(s);
		return obj("profile", m.has("profile") ? Wire.opt(m, "profile") : PROFILE, "server", stub.url(), "tracks", tracks);
	}

	private final class RelaySession extends Session implements Relay.Listener {
		final Relay.Feed video = new Relay.Feed(), audio = new Relay.Feed();
		final List<String> keys = new ArrayList<String>();
		String videoKey;

		void video(List<byte[]> nals, long ms) {
			lastSeen = Math.max(video.lastPull, audio.lastPull);
			for (byte[] nal : nals)
				video.post("video/h264", annexB(nal), ms);
		}

		void audio(byte[] alaw, long ms) {
			audio.post("audio/pcma", alaw, ms);
		}

		public void received(String type, byte[] data) {
			heard(data, 0, data.length);
		}

		void close() {
			for (String key : keys)
				stub.store.relay.close(key);
		}
	}

	private static byte[] annexB(byte[] nal) {
		byte[] out = new byte[nal.length + 4];
		out[3] = 1;
		System.arraycopy(nal, 0, out, 4, nal.length);
		return out;
	}

	// ---- direct: the camera's own HTTP interface

	/**
	 * POST /cloudtalk, AES {namespace:"media", header{name:"getProfileUrl", auth?}, message{client, tracks:[{name}]}}
	 * → AES {message:{profile, tracks:[{name, codec, ..., url}]}}; each track's url is pulled (video, audio)
	 * or posted to (talk).
	 */
	private void direct(HttpExchange ex) throws IOException {
		try {
			JsonObject b = Wire.readAes(Wire.readAll(ex));
			JsonObject header = b.getAsJsonObject("header");
			JsonObject m = b.getAsJsonObject("message");
			if (header == null || m == null || !"media".equals(Wire.opt(b, "namespace")))
				throw new Wire.Fail(400, "not a media request");
			JsonObject reply;
			synchronized (stub.store) {
				if (!"getProfileUrl".equals(Wire.opt(header, "name")))
					reply = error(400, "Unknown media request " + Wire.opt(header, "name"));
				else if (device.cameraOn == 0)
					reply = error(403, "The camera is switched off");
				else
					reply = getProfileUrl(m);
			}
			CloudStub.log("camera " + device.camera.uid + ": direct " + Wire.opt(header, "name") + " -> " + reply);
			Wire.sendAes(ex, obj("message", reply));
		} catch (Wire.Fail f) {
			Wire.sendStatus(ex, f.status);
		}
	}

	private JsonObject getProfileUrl(JsonObject m) {
		DirectSession s = new DirectSession();
		JsonArray tracks = new JsonArray();
		for (com.google.gson.JsonElement e : m.getAsJsonArray("tracks")) {
			String name = Wire.opt(e.getAsJsonObject(), "name");
			if (!known(name))
				continue;
			JsonObject reply = track(name, 10);
			reply.addProperty("url", "/media/" + s.id + "/" + name);
			tracks.add(reply);
		}
		started(s);
		return obj("profile", m.has("profile") ? Wire.opt(m, "profile") : PROFILE, "tracks", tracks);
	}

	/** POST /media/(session)/(video|audio): the next part; POST /media/(session)/talk: talk-back heard. */
	private void directMedia(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().split("/");
		Session s;
		synchronized (this) {
			s = path.length == 4 ? sessions.get(path[2]) : null;
		}
		byte[] body = Wire.readAll(ex);
		if (!(s instanceof DirectSession)) {
			Wire.sendStatus(ex, 404);
			return;
		}
		DirectSession d = (DirectSession) s;
		d.lastSeen = System.currentTimeMillis();
		if ("talk".equals(path[3])) {
			heard(body, 0, body.length);
			Wire.sendStatus(ex, 200);
		} else if ("video".equals(path[3]) || "audio".equals(path[3])) {
			("video".equals(path[3]) ? d.video : d.audio).serve(ex, device.camera.address);
		} else {
			Wire.sendStatus(ex, 404);
		}
	}

	private final class DirectSession extends Session {
		final Relay.Feed video = new Relay.Feed(), audio = new Relay.Feed();

		void video(List<byte[]> nals, long ms) {
			for (byte[] nal : nals)
				video.post("video/h264", annexB(nal), ms);
		}

		void audio(byte[] alaw, long ms) {
			audio.post("audio/pcma", alaw, ms);
		}

		void close() {
		}
	}
}
