// Stands in for: the vendor cloud's app API under /v1 (app authentication, login2, accounts and their
// SMS/e-mail codes, cameras, shares, user info) and its traffic manager (/v1/NodeServer), as the app's
// CloudTalkUserClient, the login screens, the camera list and the personal center call them.
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static cloudstub.Wire.need;
import static cloudstub.Wire.needText;
import static cloudstub.Wire.obj;
import static cloudstub.Wire.opt;

/** Serves the app API. Replies as the app reads them; checks the app uid, signature, passwords, codes and tokens. */
final class AppApi implements HttpHandler {

	// login2 failure codes, as the login screens map them to messages.
	static final int LOGIN_NO_USER = 1;
	static final int LOGIN_BAD_PASSWORD = 2;
	static final int LOGIN_ACCOUNT_STATUS = 48;
	/** The OAuth code could not be verified (11-17: "failed to verify oauth account"). */
	static final int LOGIN_OAUTH_BAD_CODE = 11;
	static final int LOGIN_OAUTH_CODE_USED = 12;
	/** An OAuth provider this cloud does not serve (18-20, 22, 26: "failed to get oauth account"). */
	static final int LOGIN_OAUTH_UNKNOWN = 18;
	/** The app installation is not authenticated or its signature is wrong (no message of its own in the app). */
	static final int LOGIN_APP_NOT_AUTHENTICATED = 40;

	// share_auth2 codes, as the camera list tells them apart (322104-322106 invalid id, 322107 own camera,
	// 322109 limit reached); the login screens name only 322105 and show "share failure" for the rest.
	static final int SHARE_OK = 0;
	static final int SHARE_INVALID_ID = 322105;
	static final int SHARE_OWN_CAMERA = 322107;
	static final int SHARE_LIMIT_REACHED = 322109;

	/** The one WeChat user the WeChat SDK stand-in signs in as; its codes are 32 hex digits, each good once. */
	static final String WECHAT_USER = "standin";
	private static final Pattern WECHAT_CODE = Pattern.compile("[0-9a-f]{32}");
	private static final Pattern PHONE = Pattern.compile("1[3-9][0-9]{9}");
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	/** Calls whose bodies are plain JSON (the app sends them through xUtils, not CloudTalkUserClient). */
	private static final Set<String> PLAIN = new LinkedHashSet<String>();
	static {
		PLAIN.add("/v1/app/GetUserInfo");
		PLAIN.add("/v1/app/ModifyUserInfo");
		PLAIN.add("/v1/app/devMap");
		PLAIN.add("/v1/app/msgs");
		PLAIN.add("/v1/app/msgs_by_device");
		PLAIN.add("/v1/app/msgs_by_date");
	}

	private final CloudStub stub;
	private final Store store;
	/** Where each account's phone last said it is (set_location), by account name; guarded by the Store's lock. */
	private final Map<String, JsonObject> locations = new java.util.HashMap<String, JsonObject>();

	AppApi(CloudStub stub, Store store) {
		this.stub = stub;
		this.store = store;
	}

	/** A plain-JSON reply with status 200. */
	private static final class Plain {
		final JsonObject body;

		Plain(JsonObject body) {
			this.body = body;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		try {
			Object reply;
			if ("GET".equals(method)) {
				stub.received(method + " " + ex.getRequestURI());
				reply = get(path, Wire.query(ex));
			} else if ("POST".equals(method)) {
				byte[] raw = Wire.readAll(ex);
				boolean plain = PLAIN.contains(path);
				JsonObject body = plain ? Wire.readPlain(ex, raw) : Wire.readAes(raw);
				stub.received(method + " " + path + " " + body);
				synchronized (store) {
					reply = post(path, body, ex);
				}
				if (plain)
					reply = new Plain((JsonObject) reply);
			} else {
				throw new Wire.Fail(405, "method " + method);
			}
			if (reply instanceof Plain)
				Wire.sendPlain(ex, 200, ((Plain) reply).body);
			else if (reply instanceof JsonObject)
				Wire.sendAes(ex, (JsonObject) reply);
			else if (reply instanceof Integer)
				Wire.sendStatus(ex, (Integer) reply);
			else
				Wire.sendText(ex, 200, "text/plain;charset=utf-8", (String) reply);
		} catch (Wire.Fail f) {
			// login2's client reads the body of every failure (it waits out its timeout if there is none),
			// so a login2 failure always carries {code}.
			CloudStub.log(method + " " + path + " -> " + f.status + " " + f.getMessage()
					+ (f.body == null ? "" : " " + f.body));
			if (f.body != null)
				Wire.sendPlain(ex, f.status, f.body);
			else if (path.equals("/v1/login2"))
				Wire.sendPlain(ex, f.status, obj("code", f.status));
			else
				Wire.sendStatus(ex, f.status);
		} catch (RuntimeException e) {
			CloudStub.log(method + " " + path + " -> 500 " + e);
			e.printStackTrace();
			if (path.equals("/v1/login2"))
				Wire.sendPlain(ex, 500, obj("code", 500));
			else
				Wire.sendStatus(ex, 500);
		}
	}

	private Object get(String path, Map<String, String> q) throws Wire.Fail {
		if (path.equals("/v1/NodeServer")) {
			// Traffic manager: which server of a type the app should use. Plain JSON (the app reads it with HttpClient).
			if (!"message".equals(q.get("type")))
				throw new Wire.Fail(404, "no server of type " + q.get("type"));
			return new Plain(obj("url", stub.url(), "name", CloudStub.MESSAGING_SERVER));
		}
		if (path.equals("/v1/app/emailActivate")) {
			// The link in the activation mail emailRegister sends.
			String email = q.get("email");
			synchronized (store) {
				Account a = email == null ? null : store.accounts.get(email);
				if (a == null)
					throw new Wire.Fail(404, "no account " + email);
				int r = store.useCode(email, "activate", q.get("code") == null ? "" : q.get("code"));
				if (r != 0)
					throw new Wire.Fail(r == 2 ? 410 : 403, r == 2 ? "activation code expired" : "wrong activation code");
				a.active = true;
			}
			CloudStub.log("account " + email + " activated");
			return "Account " + email + " is activated.";
		}
		throw new Wire.Fail(404, "no such call");
	}

	private Object post(String path, JsonObject b, HttpExchange ex) throws Wire.Fail {
		if (path.equals("/v1/authenticate"))
			return authenticate(b);
		if (path.equals("/v1/login2"))
			return login2(b, ex);
		if (path.equals("/v1/app/smsVerify"))
			return smsVerify(b);
		if (path.equals("/v1/app/smsRegister"))
			return smsRegister(b);
		if (path.equals("/v1/app/smsResetPwdGetCode"))
			return smsResetPwdGetCode(b);
		if (path.equals("/v1/app/smsResetPwd"))
			return smsResetPwd(b);
		if (path.equals("/v1/app/emailRegister"))
			return emailRegister(b);
		if (path.equals("/v1/app/emailResetPwdSendCode"))
			return emailResetPwdSendCode(b);
		if (path.equals("/v1/app/emailResetPwd"))
			return emailResetPwd(b);
		if (path.equals("/v1/app/resetPassword"))
			return resetPassword(b);
		if (path.equals("/v1/app/cameras"))
			return cameras(b);
		if (path.equals("/v1/set_location"))
			return setLocation(b);
		if (path.equals("/v1/app/share_do"))
			return shareDo(b);
		if (path.equals("/v1/app/share_auth2"))
			return obj("code", shareAuth(b));
		if (path.equals("/v1/app/share_auth")) {
			// Only the HTTP status reaches the app here.
			int code = shareAuth(b);
			return code == SHARE_OK ? 200 : code == SHARE_INVALID_ID ? 404 : code == SHARE_OWN_CAMERA ? 409 : 403;
		}
		if (path.equals("/v1/app/GetUserInfo"))
			return getUserInfo(b);
		if (path.equals("/v1/app/ModifyUserInfo"))
			return modifyUserInfo(b);
		Endpoint e = stub.endpoints.get(path);
		if (e != null)
			return e.post(b, ex);
		throw new Wire.Fail(404, "no such call");
	}

	/** A POST call another part of the stand-in serves; it runs holding the Store's lock, as post() does. */
	interface Endpoint {
		/** The reply: a JsonObject (AES), an Integer (status only) or a String (text). */
		Object post(JsonObject body, HttpExchange ex) throws Wire.Fail;
	}

	// ---- app authentication and sign-in

	/** {type:"android", appuid:APPID, uid} → {nonce(hex), uid}: a fresh nonce for this installation (a new uid if unknown). */
	private JsonObject authenticate(JsonObject b) throws Wire.Fail {
		if (!"android".equals(opt(b, "type")) || !AppKey.APPID.equals(opt(b, "appuid")))
			throw new Wire.Fail(403, "unknown app " + opt(b, "type") + "/" + opt(b, "appuid"));
		String uid = opt(b, "uid");
		if (uid.isEmpty() || !store.nonces.containsKey(uid))
			uid = Store.hex(10).toUpperCase();
		String nonce = Store.hex(16);
		store.nonces.put(uid, nonce);
		return obj("nonce", nonce, "uid", uid);
	}

	private static Wire.Fail loginFail(int status, int code, String why) {
		return new Wire.Fail(status, why, obj("code", code));
	}

	/**
	 * {uid, type, signature, oauth, sid, username, password, code, product, timezone} → {token, sid,
	 * location{address}, servers[{type, url, ip_address}], cameras}; a failure is a non-200 status with
	 * plain {code} (the app parses that body without decrypting it).
	 */
	private JsonObject login2(JsonObject b, HttpExchange ex) throws Wire.Fail {
		String uid = need(b, "uid");
		String signature = need(b, "signature");
		String nonce = store.nonces.get(uid);
		if (nonce == null)
			throw loginFail(401, LOGIN_APP_NOT_AUTHENTICATED, "app uid " + uid + " never authenticated");
		if (!AppKey.verify(signature, nonce))
			throw loginFail(401, LOGIN_APP_NOT_AUTHENTICATED, "signature of uid " + uid + " does not match its nonce");

		Account a;
		String oauth = opt(b, "oauth");
		if (!oauth.isEmpty()) {
			if (!oauth.equals("WeChat"))
				throw loginFail(401, LOGIN_OAUTH_UNKNOWN, "no OAuth provider " + oauth);
			String code = opt(b, "code");
			if (!WECHAT_CODE.matcher(code).matches())
				throw loginFail(401, LOGIN_OAUTH_BAD_CODE, "not a WeChat code: " + code);
			if (!store.usedWeChatCodes.add(code))
				throw loginFail(401, LOGIN_OAUTH_CODE_USED, "WeChat code used before: " + code);
			String name = "wechat:" + WECHAT_USER;
			a = store.accounts.get(name);
			if (a == null) {
				// An OAuth account has no password of its own.
				a = new Account(name, null, true);
				store.accounts.put(name, a);
				CloudStub.log("account " + name + " created by WeChat sign-in");
			}
		} else {
			String user = opt(b, "username");
			a = store.accounts.get(user);
			if (a == null)
				throw loginFail(401, LOGIN_NO_USER, "no account " + user);
			if (a.password == null || !a.password.equals(opt(b, "password")))
				throw loginFail(401, LOGIN_BAD_PASSWORD, "wrong password for " + user);
			if (!a.active)
				throw loginFail(403, LOGIN_ACCOUNT_STATUS, "account " + user + " is not activated");
		}

		Store.Session s = store.newSession(a);
		CloudStub.log("login2: " + a.name + " signed in, token " + s.token);
		String host = "127.0.0.1";
		JsonArray servers = new JsonArray();
		servers.add(obj("type", "Push", "url", "http://" + host + ":" + stub.pushPort(), "ip_address", host + ":" + stub.pushPort()));
		servers.add(obj("type", "TM", "url", stub.url(), "ip_address", host + ":" + stub.port()));
		// Two copies of the app's login code read the P2P server from "url", one from "ip_address": both "host:port".
		servers.add(obj("type", "P2P", "url", host + ":" + stub.p2pPort(), "ip_address", host + ":" + stub.p2pPort()));
		JsonArray own = new JsonArray();
		for (Camera c : store.camerasOf(a.name))
			own.add(cameraJson(c, store.shareCount(c.uid) > 0 ? 1 : 0));
		String address = ex.getRemoteAddress().getAddress().getHostAddress();
		return obj("token", s.token, "sid", s.sid, "location", obj("address", address), "servers", servers, "cameras", own);
	}

	private JsonObject cameraJson(Camera c, int shareStatus) {
		return c.toJson(shareStatus, CloudStub.MESSAGING_SERVER, stub.url());
	}

	/** The installation uid of a call must be one /v1/authenticate gave out. */
	private void needApp(JsonObject b) throws Wire.Fail {
		String uid = need(b, "uid");
		if (!store.nonces.containsKey(uid))
			throw new Wire.Fail(403, "app uid " + uid + " never authenticated");
	}

	private static JsonObject response(int code) {
		return obj("response", code);
	}

	// ---- phone accounts (codes by SMS)

	/** {uid, phone} → {response}: 200 code sent, 336102 invalid number, 336103 number registered. */
	private JsonObject smsVerify(JsonObject b) throws Wire.Fail {
		needApp(b);
		String phone = need(b, "phone");
		if (!PHONE.matcher(phone).matches())
			return response(336102);
		if (store.accounts.containsKey(phone))
			return response(336103);
		store.sendCode(phone, "register", "SMS");
		return response(200);
	}

	/** {uid, phone, code, pwd} → {response}: 200 registered, 337102 invalid number, 337103 registered, 337104 code wrong, 337105 code expired. */
	private JsonObject smsRegister(JsonObject b) throws Wire.Fail {
		needApp(b);
		String phone = need(b, "phone");
		String code = need(b, "code");
		String pwd = needText(b, "pwd");
		if (!PHONE.matcher(phone).matches())
			return response(337102);
		if (store.accounts.containsKey(phone))
			return response(337103);
		int r = store.useCode(phone, "register", code);
		if (r != 0)
			return response(r == 2 ? 337105 : 337104);
		store.accounts.put(phone, new Account(phone, pwd, true));
		CloudStub.log("account " + phone + " registered by SMS");
		return response(200);
	}

	/** {phone, uid} → {response}: 200 code sent, 338002 invalid number, 338003 no such account, 338005 asked again too soon. */
	private JsonObject smsResetPwdGetCode(JsonObject b) throws Wire.Fail {
		needApp(b);
		String phone = need(b, "phone");
		if (!PHONE.matcher(phone).matches())
			return response(338002);
		if (!store.accounts.containsKey(phone))
			return response(338003);
		if (System.currentTimeMillis() - store.lastSent(phone, "reset") < Store.RESEND_INTERVAL_MS)
			return response(338005);
		store.sendCode(phone, "reset", "SMS");
		return response(200);
	}

	/** {uid, phone, code, new_pwd} → {response}: 200 changed, 339002 invalid number, 339003 no such account, 339004 code wrong, 339005 code expired. */
	private JsonObject smsResetPwd(JsonObject b) throws Wire.Fail {
		needApp(b);
		String phone = need(b, "phone");
		String code = need(b, "code");
		String pwd = needText(b, "new_pwd");
		if (!PHONE.matcher(phone).matches())
			return response(339002);
		Account a = store.accounts.get(phone);
		if (a == null)
			return response(339003);
		int r = store.useCode(phone, "reset", code);
		if (r != 0)
			return response(r == 2 ? 339005 : 339004);
		a.password = pwd;
		CloudStub.log("password of " + phone + " reset by SMS code");
		return response(200);
	}

	// ---- e-mail accounts

	/** {email, password, uid} → {response}: 0 registered (activation mail sent), 1 invalid address, 2 address held by an activated account. */
	private JsonObject emailRegister(JsonObject b) throws Wire.Fail {
		needApp(b);
		String email = need(b, "email");
		String password = needText(b, "password");
		if (!EMAIL.matcher(email).matches())
			return response(1);
		Account old = store.accounts.get(email);
		if (old != null && old.active)
			return response(2);
		// An address not yet activated may be registered again; the new registration replaces it.
		store.accounts.put(email, new Account(email, password, false));
		Store.Code c = store.sendCode(email, "activate", "mail");
		CloudStub.log("mail to " + email + ": activate at " + stub.url() + "/v1/app/emailActivate?email=" + email + "&code=" + c.value);
		return response(0);
	}

	/** {email, uid} → {response}: 0 code sent, 1 invalid or unknown address, 5 asked again too soon. */
	private JsonObject emailResetPwdSendCode(JsonObject b) throws Wire.Fail {
		needApp(b);
		String email = need(b, "email");
		if (!EMAIL.matcher(email).matches() || !store.accounts.containsKey(email))
			return response(1);
		if (System.currentTimeMillis() - store.lastSent(email, "reset") < Store.RESEND_INTERVAL_MS)
			return response(5);
		store.sendCode(email, "reset", "mail");
		return response(0);
	}

	/** {uid, email, code, new_pwd} → {response}: 0 changed, 3 no such account, 4 code wrong, 5 code expired. */
	private JsonObject emailResetPwd(JsonObject b) throws Wire.Fail {
		needApp(b);
		String email = need(b, "email");
		String code = need(b, "code");
		String pwd = needText(b, "new_pwd");
		Account a = store.accounts.get(email);
		if (a == null)
			return response(3);
		int r = store.useCode(email, "reset", code);
		if (r != 0)
			return response(r == 2 ? 5 : 4);
		a.password = pwd;
		// The code reached the address, which proves it as the activation link would.
		a.active = true;
		CloudStub.log("password of " + email + " reset by mail code");
		return response(0);
	}

	/** {sid, token, oldpwd, newpwd} → {response}: 0 changed, 1 session not valid, 4 old password wrong. */
	private JsonObject resetPassword(JsonObject b) throws Wire.Fail {
		Store.Session s = store.session(need(b, "token"));
		if (s == null || !s.sid.equals(need(b, "sid")))
			return response(1);
		String newpwd = needText(b, "newpwd");
		if (s.account.password == null || !s.account.password.equals(need(b, "oldpwd")))
			return response(4);
		s.account.password = newpwd;
		CloudStub.log("password of " + s.account.name + " changed");
		return response(0);
	}

	// ---- cameras and shares

	/** {token, sid} → {cameras:[own], cameras_of_others:[shared with this account]}. */
	private JsonObject cameras(JsonObject b) throws Wire.Fail {
		Store.Session s = store.needSession(b, true);
		JsonArray own = new JsonArray();
		for (Camera c : store.camerasOf(s.account.name))
			own.add(cameraJson(c, store.shareCount(c.uid) > 0 ? 1 : 0));
		JsonArray others = new JsonArray();
		for (Camera c : store.sharedTo(s.account.name))
			others.add(cameraJson(c, 1));
		return obj("cameras", own, "cameras_of_others", others);
	}

	/** {token, location:{address, nat, router}} → {}: the phone's public address, NAT type and router, kept per account. */
	private JsonObject setLocation(JsonObject b) throws Wire.Fail {
		Store.Session s = store.needSession(b, false);
		if (!b.has("location") || !b.get("location").isJsonObject())
			throw new Wire.Fail(400, "no location");
		locations.put(s.account.name, b.getAsJsonObject("location"));
		return obj();
	}

	/** {token, cuid} → {shareid}: a share id for one of the caller's own cameras (what its QR code carries). */
	private JsonObject shareDo(JsonObject b) throws Wire.Fail {
		Store.Session s = store.needSession(b, false);
		String uid = need(b, "cuid");
		Camera c = store.cameras.get(uid);
		if (c == null || !c.owner.equals(s.account.name))
			throw new Wire.Fail(403, "camera " + uid + " is not " + s.account.name + "'s");
		String id = Store.hex(8);
		store.shareIds.put(id, uid);
		CloudStub.log("share id " + id + " for camera " + uid);
		return obj("shareid", id);
	}

	/** {token, sid, shareid}: adds the shared camera to the caller's list; returns one of the SHARE_ codes. */
	private int shareAuth(JsonObject b) throws Wire.Fail {
		Store.Session s = store.needSession(b, true);
		String id = need(b, "shareid");
		String uid = store.shareIds.get(id);
		Camera c = uid == null ? null : store.cameras.get(uid);
		if (c == null)
			return SHARE_INVALID_ID;
		if (c.owner.equals(s.account.name))
			return SHARE_OWN_CAMERA;
		Set<String> users = store.sharedWith.computeIfAbsent(uid, k -> new LinkedHashSet<String>());
		if (users.contains(s.account.name))
			return SHARE_OK;
		if (users.size() >= Store.SHARE_LIMIT)
			return SHARE_LIMIT_REACHED;
		users.add(s.account.name);
		CloudStub.log("camera " + uid + " shared with " + s.account.name);
		return SHARE_OK;
	}

	// ---- user info (plain JSON, through xUtils)

	/**
	 * {token} → {ret:0, tasks:{nickname, avatar}}; ret 1: unknown token. A nickname never set is the
	 * sign-in name; an avatar never uploaded is left out.
	 */
	private JsonObject getUserInfo(JsonObject b) throws Wire.Fail {
		Store.Session s = store.session(need(b, "token"));
		if (s == null)
			return obj("ret", 1);
		JsonObject tasks = obj("nickname", s.account.nickname.isEmpty() ? s.account.name : s.account.nickname);
		if (!s.account.avatar.isEmpty())
			tasks.addProperty("avatar", s.account.avatar);
		return obj("ret", 0, "tasks", tasks);
	}

	/** {token, nickname?, avatar?} → {ret}: 0 stored, 1 unknown token, 2 nothing to change. */
	private JsonObject modifyUserInfo(JsonObject b) throws Wire.Fail {
		Store.Session s = store.session(need(b, "token"));
		if (s == null)
			return obj("ret", 1);
		if (!b.has("nickname") && !b.has("avatar"))
			return obj("ret", 2);
		if (b.has("nickname"))
			s.account.nickname = opt(b, "nickname");
		if (b.has("avatar"))
			s.account.avatar = opt(b, "avatar");
		return obj("ret", 0);
	}
}
