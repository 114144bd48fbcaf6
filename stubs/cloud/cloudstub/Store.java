// Stands in for: the vendor cloud's records: app installations, accounts, sessions, cameras, shares and the
// verification codes it sends by SMS and e-mail. All in memory.
package cloudstub;

import com.google.gson.JsonObject;

import org.apache.commons.codec.binary.Hex;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The state of the cloud. Every access holds the Store's own lock (synchronized on it). */
final class Store {

	/** How long a verification code is good for. */
	static final long CODE_TTL_MS = 10 * 60 * 1000L;
	/** The least time between two codes to one address where the app has a code for "too soon". */
	static final long RESEND_INTERVAL_MS = 60 * 1000L;
	/** Users one camera can be shared with. */
	static final int SHARE_LIMIT = 5;

	static final class Session {
		final String token, sid;
		final Account account;

		Session(String token, String sid, Account account) {
			this.token = token;
			this.sid = sid;
			this.account = account;
		}
	}

	static final class Code {
		final String to, purpose, value;
		final long sentAt;

		Code(String to, String purpose, String value, long sentAt) {
			this.to = to;
			this.purpose = purpose;
			this.value = value;
			this.sentAt = sentAt;
		}
	}

	private static final SecureRandom random = new SecureRandom();

	/** App installation uid (from /v1/authenticate) → the nonce it was last given (hex). */
	final Map<String, String> nonces = new LinkedHashMap<String, String>();
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
	/** Camera uid → the accounts it is shared with. */
	final Map<String, Set<String>> sharedWith = new LinkedHashMap<String, Set<String>>();
	/** Share id → camera uid. */
	final Map<String, String> shareIds = new LinkedHashMap<String, String>();
	/** purpose + " " + address → the code that is good now. */
	private final Map<String, Code> codes = new LinkedHashMap<String, Code>();
	/** Every code sent, oldest first. */
	final List<Code> sent = new ArrayList<Code>();
	/** WeChat sign-in codes already used (each is good once). */
	final Set<String> usedWeChatCodes = new LinkedHashSet<String>();
	/** The motion messages of all cameras, in the order they came (MessagesApi adds and serves them). */
	final List<Motion> motions = new ArrayList<Motion>();
	/** Feedback sent through /v1/user/feedback: {account, content, contact}. */
	final List<String[]> feedback = new ArrayList<String[]>();

	/** Told of the camera devices' own events (Messaging adds the push server here). */
	final List<CameraDevice.Listener> deviceListeners = new java.util.concurrent.CopyOnWriteArrayList<CameraDevice.Listener>();
	/** The media relay (Relay), set when the stand-in starts. */
	Relay relay;
	/** Camera uid → the camera as a device (CameraDevice), made on first use for a camera of the Store. */
	private final Map<String, CameraDevice> devices = new LinkedHashMap<String, CameraDevice>();

	/** The device of a camera of the Store, or null if there is no such camera (any more). */
	CameraDevice device(String uid) {
		Camera c = cameras.get(uid);
		if (c == null) {
			devices.remove(uid);
			return null;
		}
		CameraDevice d = devices.get(uid);
		if (d == null || d.camera != c) {
			d = new CameraDevice(this, c);
			devices.put(uid, d);
		}
		return d;
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return Hex.encodeHexString(b);
	}

	Session session(String token) {
		return token == null ? null : sessions.get(token);
	}

	/** The session of {token[, sid]}; 401 if the token is unknown or (withSid) the sid is not its own. */
	Session needSession(JsonObject b, boolean withSid) throws Wire.Fail {
		Session s = session(Wire.need(b, "token"));
		if (s == null)
			throw new Wire.Fail(401, "unknown token");
		if (withSid && !s.sid.equals(Wire.need(b, "sid")))
			throw new Wire.Fail(401, "sid does not belong to the token");
		return s;
	}

	Session newSession(Account account) {
		Session s = new Session(hex(16), hex(8), account);
		sessions.put(s.token, s);
		return s;
	}

	/** Sends a new 6-digit code to an address (it replaces the one sent for the same purpose). */
	Code sendCode(String to, String purpose, String how) {
		String value = String.format("%06d", random.nextInt(1000000));
		Code c = new Code(to, purpose, value, System.currentTimeMillis());
		codes.put(purpose + " " + to, c);
		sent.add(c);
		CloudStub.log(how + " to " + to + ": verification code " + value + " (" + purpose + ")");
		return c;
	}

	/** When a code for this purpose last went to the address, or 0. */
	long lastSent(String to, String purpose) {
		Code c = codes.get(purpose + " " + to);
		return c == null ? 0 : c.sentAt;
	}

	/** 0: the code is the one sent and still good (it is used up); 1: no such code; 2: expired. */
	int useCode(String to, String purpose, String value) {
		Code c = codes.get(purpose + " " + to);
		if (c == null || !c.value.equals(value))
			return 1;
		if (System.currentTimeMillis() - c.sentAt > CODE_TTL_MS)
			return 2;
		codes.remove(purpose + " " + to);
		return 0;
	}

	/** The latest code sent to an address, or null. */
	String lastCode(String to) {
		for (int i = sent.size() - 1; i >= 0; i--)
			if (sent.get(i).to.equals(to))
				return sent.get(i).value;
		return null;
	}

	List<Camera> camerasOf(String owner) {
		List<Camera> list = new ArrayList<Camera>();
		for (Camera c : cameras.values())
			if (c.owner.equals(owner))
				list.add(c);
		return list;
	}

	List<Camera> sharedTo(String account) {
		List<Camera> list = new ArrayList<Camera>();
		for (Camera c : cameras.values()) {
			Set<String> users = sharedWith.get(c.uid);
			if (users != null && users.contains(account))
				list.add(c);
		}
		return list;
	}

	/** The uids of an account's own cameras and of those shared with it. */
	Set<String> camerasSeenBy(String account) {
		Set<String> uids = new LinkedHashSet<String>();
		for (Camera c : camerasOf(account))
			uids.add(c.uid);
		for (Camera c : sharedTo(account))
			uids.add(c.uid);
		return uids;
	}

	/** The motion messages of these cameras, newest first (of two with the same ts, the one added later). */
	List<Motion> motionsOf(Set<String> uids) {
		List<Motion> found = new ArrayList<Motion>();
		for (int i = motions.size() - 1; i >= 0; i--)
			if (uids.contains(motions.get(i).uid))
				found.add(motions.get(i));
		found.sort((x, y) -> Long.compare(y.ts, x.ts));
		return found;
	}

	int shareCount(String uid) {
		Set<String> users = sharedWith.get(uid);
		return users == null ? 0 : users.size();
	}
}
