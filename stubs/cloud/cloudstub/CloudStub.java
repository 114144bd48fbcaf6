// Stands in for: the vendor's cloud servers the app calls (app API, traffic manager, the messaging
// server, push server and relay), as one program on loopback. Tests start it in-process with start(port);
// main starts it on 18080, the default of com.renvidex.Const.APP_SERVER_DOMAIN.
package cloudstub;

import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The cloud stand-in: one HTTP server on 127.0.0.1 for the app API (/v1/...) and the traffic manager
 * (/v1/NodeServer), plus the ports it names in login2 for the push server and the P2P server, and
 * /stub/codes where a person reads the verification codes it "sent".
 */
public class CloudStub {

	/** The default port (Const.APP_SERVER_DOMAIN's). */
	public static final int DEFAULT_PORT = 18080;
	/** The messaging server's name, as the traffic manager and the camera list give it. */
	static final String MESSAGING_SERVER = "msg-1";

	final Store store = new Store();
	/** The app API calls the other parts of the stand-in serve, by path (see AppApi.Endpoint). */
	final Map<String, AppApi.Endpoint> endpoints = new java.util.concurrent.ConcurrentHashMap<String, AppApi.Endpoint>();
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer http;
	private final ExecutorService executor;
	private final int pushPort, p2pPort;
	/** The update server (/v0): publish a build of the app there for the update check to find. */
	public final UpdateServer update;
	private final PushServer push;
	private final AnalyticsCollector analytics;

	private CloudStub(int port) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(loopback, port), 50);
		int bound = http.getAddress().getPort();
		// The ports of the push server and the P2P server, which login2 names.
		pushPort = port == 0 ? freePort(loopback) : bound + 1;
		p2pPort = port == 0 ? freePort(loopback) : bound + 2;
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "cloudstub");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(executor);
		http.createContext("/v1/", new AppApi(this, store));
		// The other parts of the stand-in, each adding its calls to endpoints or its own contexts:
		update = new UpdateServer(this, http);
		new FeedbackApi(this, store);
		push = new PushServer(this, loopback, pushPort);
		analytics = new AnalyticsCollector(this, http);
		MessagesApi.register(this, http);
		CameraListApi.register(this, http);
		HistoryApi.register(this, http);
		Messaging.register(this, http);
		CameraApi.register(this);
		Pairing.register(this, http);
		CameraMedia.register(this, http);
		http.createContext("/stub/codes", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				codes(ex);
			}
		});
	}

	private static int freePort(InetAddress loopback) throws IOException {
		ServerSocket s = new ServerSocket(0, 1, loopback);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	/** Starts the stand-in on 127.0.0.1:port (0: any free port). */
	public static CloudStub start(int port) throws IOException {
		CloudStub s = new CloudStub(port);
		s.http.start();
		log("cloud stand-in at " + s.url() + " (push port " + s.pushPort + ", P2P port " + s.p2pPort + ")");
		return s;
	}

	public void stop() {
		http.stop(0);
		push.stop();
		executor.shutdownNow();
	}

	/** "http://127.0.0.1:port": the value of the system property renvidex.server for the app. */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public int pushPort() {
		return pushPort;
	}

	public int p2pPort() {
		return p2pPort;
	}

	/** The push server (on pushPort()): the camera stand-in and tests send camera events through it. */
	public PushServer push() {
		return push;
	}

	/** The collector of the app's analytics uploads. */
	public AnalyticsCollector analytics() {
		return analytics;
	}

	/** Adds an activated account (a phone number or an e-mail address) with its password. */
	public Account addAccount(String name, String password) {
		synchronized (store) {
			Account a = new Account(name, password, true);
			store.accounts.put(name, a);
			return a;
		}
	}

	/** The account of that name, or null. Read its fields while holding it (synchronized) if the app may be writing. */
	public Account account(String name) {
		synchronized (store) {
			return store.accounts.get(name);
		}
	}

	/** Records a camera owned by an account. */
	public Camera addCamera(String owner, String uid, String name, boolean online) {
		synchronized (store) {
			if (!store.accounts.containsKey(owner))
				throw new IllegalArgumentException("no account " + owner);
			Camera c = new Camera(uid, owner, name, online, Store.hex(16));
			store.cameras.put(uid, c);
			return c;
		}
	}

	/** A camera of the Store as a device (its settings, network facts, firmware); null if there is no such camera. The stand-in changes its fields holding the Store's lock; read them as they stand. */
	public CameraDevice device(String uid) {
		synchronized (store) {
			return store.device(uid);
		}
	}

	/** A new share id for an owner's camera, as /v1/app/share_do gives it (the content of its QR code). */
	public String shareId(String owner, String uid) {
		synchronized (store) {
			Camera c = store.cameras.get(uid);
			if (c == null || !c.owner.equals(owner))
				throw new IllegalArgumentException("camera " + uid + " is not " + owner + "'s");
			String id = Store.hex(8);
			store.shareIds.put(id, uid);
			return id;
		}
	}

	/** The accounts a camera is shared with. */
	public List<String> sharedWith(String uid) {
		synchronized (store) {
			return store.sharedWith.containsKey(uid) ? new ArrayList<String>(store.sharedWith.get(uid))
					: new ArrayList<String>();
		}
	}

	/** The latest verification code sent to a phone number or e-mail address, or null. */
	public String lastCode(String to) {
		synchronized (store) {
			return store.lastCode(to);
		}
	}

	/** Every request received so far, oldest first, as "METHOD path body" (bodies decrypted). */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	void received(String line) {
		received.add(line);
	}

	/** GET /stub/codes[?to=address]: the codes sent (to that address), as JSON. */
	private void codes(HttpExchange ex) throws IOException {
		if (!"GET".equals(ex.getRequestMethod())) {
			Wire.sendStatus(ex, 405);
			return;
		}
		Map<String, String> q = Wire.query(ex);
		JsonArray list = new JsonArray();
		synchronized (store) {
			for (Store.Code c : store.sent)
				if (!q.containsKey("to") || c.to.equals(q.get("to")))
					list.add(Wire.obj("to", c.to, "purpose", c.purpose, "code", c.value, "sent", c.sentAt));
		}
		Wire.sendPlain(ex, 200, Wire.obj("codes", list));
	}

	static void log(String line) {
		System.out.println("[cloudstub] " + line);
	}

	/** Runs the stand-in on 18080 (or the port given) until killed. */
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		new CountDownLatch(1).await();
	}
}
