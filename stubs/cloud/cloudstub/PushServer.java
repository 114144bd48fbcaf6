// Stands in for: the vendor's push server, which the app long-polls (POST /pull, DES body {token, qid})
// and which streams each account's camera events to it: motion, a camera going on or offline, firmware
// upgrade results. A plain TCP server on 127.0.0.1:CloudStub.pushPort(), started by CloudStub.
package cloudstub;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The push server. A pull is an HTTP/1.1 request whose body is the DES text (Base64, the app's
 * com.VelreRel.utils.Encrypt) of {token, qid}; the token must be a session of the cloud. The reply is
 * multipart/x-mixed-replace: each message is a part of its own, the DES text of
 * {message, content} on one line. A reply lasts LONG_POLL_MS, then the server ends it and the app
 * pulls again; messages for an account with no open pull wait for its next one.
 */
public class PushServer {

	/** The DES key both ends use (the app's placeholder). */
	static final String DES_KEY = "YOUR_DES_KEY";
	static final String BOUNDARY = "ptalk_boundary";
	/** How long one pull's reply stays open. */
	static final long LONG_POLL_MS = 25000;

	/** The event code of eventOccured for motion. */
	public static final int EVENT_MOTION = 0;

	private final CloudStub stub;
	private final ServerSocket server;
	/** Open pulls by account, and messages waiting for an account's next pull. Guarded by this. */
	private final Map<String, List<Socket>> pulls = new LinkedHashMap<String, List<Socket>>();
	private final Map<String, List<String>> waiting = new LinkedHashMap<String, List<String>>();

	PushServer(CloudStub stub, InetAddress loopback, int port) throws IOException {
		this.stub = stub;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(loopback, port), 50);
		Thread accept = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "cloudstub-push");
		accept.setDaemon(true);
		accept.start();
	}

	void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		drop(null);
	}

	/** A motion event of a camera, to every account that sees it. */
	public void motion(String uid) {
		camera(uid, "eventOccured", Wire.obj("uid", uid, "event", EVENT_MOTION));
	}

	/** Records that a camera went online or offline and tells every account that sees it. */
	public void online(String uid, boolean online) {
		synchronized (stub.store) {
			Camera c = stub.store.cameras.get(uid);
			if (c == null)
				throw new IllegalArgumentException("no camera " + uid);
			c.online = online;
		}
		camera(uid, "deviceOnline", Wire.obj("uid", uid, "online", online));
	}

	/** A firmware upgrade result of a camera (CameraDevice.EVENT_FIRMWARE_*), to every account that sees it. */
	public void firmware(String uid, int code) {
		camera(uid, "firmwareUpgrade", Wire.obj("uid", uid, "event", code));
	}

	/** Sends {message, content} to the owner of a camera and the accounts it is shared with. */
	private void camera(String uid, String message, JsonObject content) {
		List<String> accounts = new ArrayList<String>();
		synchronized (stub.store) {
			Camera c = stub.store.cameras.get(uid);
			if (c == null)
				throw new IllegalArgumentException("no camera " + uid);
			accounts.add(c.owner);
			if (stub.store.sharedWith.containsKey(uid))
				accounts.addAll(stub.store.sharedWith.get(uid));
		}
		JsonObject push = Wire.obj("message", message, "content", content);
		for (String account : accounts)
			push(account, push);
	}

	/** Sends one message to an account's open pulls, or keeps it for its next pull. */
	public synchronized void push(String account, JsonObject message) {
		CloudStub.log("push to " + account + ": " + message);
		String part = "--" + BOUNDARY + "\r\n" + part(des(message.toString()));
		List<Socket> open = pulls.get(account);
		boolean sent = false;
		if (open != null) {
			for (Socket s : new ArrayList<Socket>(open)) {
				try {
					write(s, part);
					sent = true;
				} catch (IOException e) {
					open.remove(s);
					close(s);
				}
			}
		}
		if (!sent) {
			if (!waiting.containsKey(account))
				waiting.put(account, new ArrayList<String>());
			waiting.get(account).add(part);
		}
	}

	/** The number of open pulls of an account. */
	public synchronized int pulls(String account) {
		return pulls.containsKey(account) ? pulls.get(account).size() : 0;
	}

	/** Ends the open pulls of an account (of all accounts for null), as a server going away does. */
	public synchronized void drop(String account) {
		for (Map.Entry<String, List<Socket>> e : pulls.entrySet())
			if (account == null || e.getKey().equals(account)) {
				for (Socket s : e.getValue())
					close(s);
				e.getValue().clear();
			}
	}

	private void accept() {
		while (!server.isClosed()) {
			final Socket s;
			try {
				s = server.accept();
			} catch (IOException e) {
				return;
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					serve(s);
				}
			}, "cloudstub-push-pull");
			t.setDaemon(true);
			t.start();
		}
	}

	/** One pull: checks the request, opens the reply, delivers what waits, holds it LONG_POLL_MS. */
	private void serve(Socket s) {
		String account = null;
		try {
			s.setSoTimeout(30000);
			InputStream in = s.getInputStream();
			List<String> head = new ArrayList<String>();
			for (String line; !(line = line(in)).isEmpty();)
				head.add(line);
			String[] request = head.isEmpty() ? new String[0] : head.get(0).split(" ");
			if (request.length != 3 || !request[2].startsWith("HTTP/1."))
				throw new Refused(400, "bad request line " + (head.isEmpty() ? "" : head.get(0)));
			if (!request[1].equals("/pull"))
				throw new Refused(404, "no " + request[1]);
			if (!request[0].equals("POST"))
				throw new Refused(405, "method " + request[0]);
			Map<String, String> headers = new LinkedHashMap<String, String>();
			for (String h : head.subList(1, head.size())) {
				int colon = h.indexOf(':');
				if (colon < 0)
					throw new Refused(400, "bad header " + h);
				headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
			}
			String host = headers.get("host");
			if (host == null || !host.endsWith(":" + server.getLocalPort()))
				throw new Refused(400, "Host " + host + " is not this server (port " + server.getLocalPort() + ")");
			if (!"application/x-push-protocol".equals(headers.get("content-type")))
				throw new Refused(415, "content type " + headers.get("content-type"));
			int length;
			try {
				length = Integer.parseInt(headers.get("content-length"));
			} catch (NumberFormatException e) {
				throw new Refused(411, "no content length");
			}
			byte[] body = new byte[length];
			for (int n = 0; n < length;) {
				int r = in.read(body, n, length - n);
				if (r < 0)
					throw new IOException("body ended early");
				n += r;
			}
			JsonObject args;
			try {
				args = Wire.parse(undes(new String(body, StandardCharsets.US_ASCII)));
			} catch (Exception e) {
				throw new Refused(400, "body is not DES JSON: " + e);
			}
			synchronized (stub.store) {
				Store.Session session = stub.store.session(Wire.opt(args, "token"));
				if (session == null)
					throw new Refused(401, "unknown token " + Wire.opt(args, "token"));
				account = session.account.name;
			}
			stub.received("POST /pull " + args + " (push port)");
			synchronized (this) {
				write(s, "HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY
						+ "\r\nX-Address: " + s.getLocalAddress().getHostAddress()
						+ "\r\nX-Remote-Address: " + s.getInetAddress().getHostAddress()
						+ "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n");
				if (!pulls.containsKey(account))
					pulls.put(account, new ArrayList<Socket>());
				pulls.get(account).add(s);
				List<String> parts = waiting.remove(account);
				if (parts != null)
					for (String part : parts)
						write(s, part);
			}
			CloudStub.log("push: " + account + " pulls");
			// The app sends nothing more on this connection until the reply ends: a read ends when
			// it closes its side, when the long poll is over, or when drop closed the socket.
			s.setSoTimeout((int) LONG_POLL_MS);
			try {
				while (in.read() >= 0) {
				}
			} catch (SocketTimeoutException e) {
			}
		} catch (Refused r) {
			CloudStub.log("push: refused " + r.status + " " + r.getMessage());
			try {
				write(s, "HTTP/1.1 " + r.status + " Refused\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
			} catch (IOException e) {
			}
		} catch (SocketException e) {
			// dropped
		} catch (IOException e) {
			CloudStub.log("push: " + e);
		} finally {
			synchronized (this) {
				if (account != null && pulls.containsKey(account))
					pulls.get(account).remove(s);
			}
			close(s);
		}
	}

	/** A request line ended by CRLF, as HTTP/1.1 requires of a sender; a bare LF is refused. */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int prev = -1;
		for (int c; (c = in.read()) >= 0; prev = c) {
			if (c == '\n') {
				if (prev != '\r')
					throw new Refused(400, "a line of the request ends in a bare LF");
				byte[] bytes = b.toByteArray();
				return new String(bytes, 0, bytes.length - 1, StandardCharsets.ISO_8859_1);
			}
			if (b.size() > 8192)
				throw new Refused(431, "header line too long");
			b.write(c);
		}
		throw new IOException("request ended early");
	}

	private static String part(String text) {
		return "Content-Type: application/x-push-protocol\r\nContent-Length: " + text.length() + "\r\n" + text + "\r\n";
	}

	private static void write(Socket s, String text) throws IOException {
		OutputStream out = s.getOutputStream();
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(mode, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
		return c;
	}

	/** DES as Encrypt.qucDesEncryptStr: UTF-8 in, Base64 without line breaks out. */
	static String des(String plain) {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String undes(String text) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static final class Refused extends IOException {
		private static final long serialVersionUID = 1L;
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
