// Stands in for: the vendor cloud's alarm history of one camera (/v1/app/motion_events, paged, newest
// first; /v1/app/motion_remove), the list of accounts a camera is shared with and the cancelling of shares
// (/v1/app/share_list, /v1/app/share_cancel), and the share link page (/share?share_id=) that the app's
// share dialog sends: it shows the camera and the QR code of the share id, which the receiving app scans.
// The motion messages are MessagesApi's (Store.motions); the pictures are served by MessagesApi
// (/v1/app/motion_photo).
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import static cloudstub.Wire.need;
import static cloudstub.Wire.number;
import static cloudstub.Wire.obj;
import static cloudstub.Wire.opt;

/** The history and share-management calls. */
public final class HistoryApi {

	/** The motion type of an event, as the app's history list shows it. */
	static final int TYPE_MOTION = 3;
	// "response" of motion_remove and share_cancel.
	static final int OK = 0;
	static final int UNKNOWN_TOKEN = 1;
	static final int NOT_YOUR_CAMERA = 2;
	static final int NOT_SHARED_WITH = 3;

	private final Store store;

	private HistoryApi(CloudStub stub) {
		this.store = stub.store;
	}

	/** Adds the calls to the stand-in (CloudStub's constructor calls it). */
	static void register(CloudStub stub, HttpServer http) {
		final HistoryApi api = new HistoryApi(stub);
		stub.endpoints.put("/v1/app/motion_events", new AppApi.Endpoint() {
			public Object post(JsonObject body, HttpExchange ex) throws Wire.Fail {
				return api.events(body);
			}
		});
		stub.endpoints.put("/v1/app/motion_remove", new AppApi.Endpoint() {
			public Object post(JsonObject body, HttpExchange ex) throws Wire.Fail {
				return api.remove(body);
			}
		});
		stub.endpoints.put("/v1/app/share_list", new AppApi.Endpoint() {
			public Object post(JsonObject body, HttpExchange ex) throws Wire.Fail {
				return api.shareList(body);
			}
		});
		stub.endpoints.put("/v1/app/share_cancel", new AppApi.Endpoint() {
			public Object post(JsonObject body, HttpExchange ex) throws Wire.Fail {
				return api.shareCancel(body);
			}
		});
		http.createContext("/share", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				api.sharePage(ex);
			}
		});
	}

	/** A camera of the session's account (not one shared with it); null if it is not. */
	private Camera own(Store.Session s, String uid) {
		Camera c = store.cameras.get(uid);
		return c != null && c.owner.equals(s.account.name) ? c : null;
	}

	/**
	 * {token, uid, page (from 1), rows} → {events:[{Id, Type, Createtime, Uid, Title, Description, City}],
	 * page:{Page}}: that page of the camera's motion messages, newest first. The camera may be the
	 * account's own or shared with it.
	 */
	private JsonObject events(JsonObject b) throws Wire.Fail {
		Store.Session s = store.needSession(b, false);
		String uid = need(b, "uid");
		long page = number(b, "page");
		long rows = number(b, "rows");
		if (page < 1 || rows < 1)
			throw new Wire.Fail(400, "page " + page + ", rows " + rows);
		if (!store.camerasSeenBy(s.account.name).contains(uid))
			throw new Wire.Fail(403, "camera " + uid + " is not seen by " + s.account.name);
		Camera c = store.cameras.get(uid);
		List<Motion> found = store.motionsOf(Collections.singleton(uid));
		JsonArray events = new JsonArray();
		for (long i = (page - 1) * rows; i < found.size() && i < page * rows; i++) {
			Motion m = found.get((int) i);
			events.add(obj("Id", m.uid + "-" + m.ts, "Type", TYPE_MOTION, "Createtime", m.ts, "Uid", m.uid,
					"Title", c.title, "Description", c.description, "City", c.city));
		}
		return obj("events", events, "page", obj("Page", page));
	}

	/** {token, uid} → {response}: removes every motion message of one of the account's own cameras. */
	private JsonObject remove(JsonObject b) throws Wire.Fail {
		Store.Session s = store.session(need(b, "token"));
		if (s == null)
			return obj("response", UNKNOWN_TOKEN);
		String uid = need(b, "uid");
		if (own(s, uid) == null)
			return obj("response", NOT_YOUR_CAMERA);
		int n = 0;
		for (Iterator<Motion> it = store.motions.iterator(); it.hasNext();)
			if (it.next().uid.equals(uid)) {
				it.remove();
				n++;
			}
		CloudStub.log(n + " motion messages of camera " + uid + " removed");
		return obj("response", OK);
	}

	/** {token, uid} → {accounts:[{ac_id, ac_name, ac_type}]}: who one of the account's own cameras is shared with. */
	private JsonObject shareList(JsonObject b) throws Wire.Fail {
		Store.Session s = store.needSession(b, false);
		String uid = need(b, "uid");
		if (own(s, uid) == null)
			throw new Wire.Fail(403, "camera " + uid + " is not " + s.account.name + "'s");
		JsonArray accounts = new JsonArray();
		Set<String> users = store.sharedWith.get(uid);
		if (users != null)
			for (String name : users) {
				Account a = store.accounts.get(name);
				String shown = a != null && !a.nickname.isEmpty() ? a.nickname : name;
				String type = name.startsWith("wechat:") ? "WeChat" : name.contains("@") ? "E-mail" : "Phone";
				accounts.add(obj("ac_id", name, "ac_name", shown, "ac_type", type));
			}
		return obj("accounts", accounts);
	}

	/** {token, cuid, ac_id} → {response}: stops sharing one of the account's cameras with ac_id ("": with all). */
	private JsonObject shareCancel(JsonObject b) throws Wire.Fail {
		Store.Session s = store.session(need(b, "token"));
		if (s == null)
			return obj("response", UNKNOWN_TOKEN);
		String uid = need(b, "cuid");
		String who = opt(b, "ac_id");
		if (own(s, uid) == null)
			return obj("response", NOT_YOUR_CAMERA);
		Set<String> users = store.sharedWith.get(uid);
		if (who.isEmpty()) {
			store.sharedWith.remove(uid);
		} else {
			if (users == null || !users.remove(who))
				return obj("response", NOT_SHARED_WITH);
			if (users.isEmpty())
				store.sharedWith.remove(uid);
		}
		CloudStub.log("camera " + uid + " no longer shared with " + (who.isEmpty() ? "anyone" : who));
		return obj("response", OK);
	}

	/** GET /share?share_id=: a page naming the camera and showing the QR code of its share id. */
	private void sharePage(HttpExchange ex) throws IOException {
		if (!"GET".equals(ex.getRequestMethod())) {
			Wire.sendStatus(ex, 405);
			return;
		}
		String id = Wire.query(ex).get("share_id");
		String title, owner;
		synchronized (store) {
			String uid = id == null ? null : store.shareIds.get(id);
			Camera c = uid == null ? null : store.cameras.get(uid);
			if (c == null) {
				Wire.sendText(ex, 404, "text/html;charset=utf-8",
						"<html><body><p>This share link is not valid.</p></body></html>\n");
				return;
			}
			title = c.title;
			Account a = store.accounts.get(c.owner);
			owner = a != null && !a.nickname.isEmpty() ? a.nickname : c.owner;
		}
		String png;
		try {
			BitMatrix m = new QRCodeWriter().encode(id, BarcodeFormat.QR_CODE, 240, 240);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					img.setRGB(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (WriterException e) {
			throw new IOException(e);
		}
		Wire.sendText(ex, 200, "text/html;charset=utf-8", "<html><body><h1>" + html(owner) + " shares the camera "
				+ html(title) + " with you</h1><p>Scan this code with the app to add the camera:</p>"
				+ "<img alt=\"" + id + "\" src=\"data:image/png;base64," + png + "\"/><p>Share id: " + id
				+ "</p></body></html>\n");
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
