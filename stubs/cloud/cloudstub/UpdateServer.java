// Stands in for: the vendor's software update server, on the cloud stand-in's address: the update check
// /v0/SoftWareVersionCheck that the settings screen (SetActivity) and the camera list (VerUpUtil) post, and
// the download of the app package (APK) its answer names.
package cloudstub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static cloudstub.Wire.need;
import static cloudstub.Wire.obj;

/**
 * Keeps the newest published build of the app (an APK of package com.renvidex made with aapt) and answers
 * the update check against it. The check's body is {Sign, Text:{Version, SoftType}}, Sign being the hex MD5
 * of the JSON text of Text followed by the signing key; the answer is {Ret:0, SoftInfo:{HttpAddr, Version,
 * Content, SoftLevel}} when the published build is newer, {Ret:101} when there is none newer, {Ret:1} when
 * the sign is wrong. Versions are in the form the app sends: its versionName without the first two
 * characters ("1.0.1" is "0.1").
 */
public class UpdateServer {

	/** The signing keys of the app's two callers (placeholders in the app: SetActivity's, VerUpUtil's). */
	static final String[] MD5_KEYS = { "MD5_PRIVATE_KEY_PLACEHOLDER", "YOUR_MD5_PRIVATE_KEY" };
	/** The software type of the Android app. */
	static final int SOFT_TYPE_APP = 100;
	static final int RET_NEWER = 0;
	static final int RET_BAD_SIGN = 1;
	static final int RET_UP_TO_DATE = 101;
	static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

	private final CloudStub stub;
	private final Gson gson = new Gson();
	private byte[] apk;
	private String versionName;
	private String notes;
	private int versionCode = 1;

	UpdateServer(CloudStub stub, HttpServer http) {
		this.stub = stub;
		http.createContext("/v0/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
	}

	/**
	 * Publishes a new build of the app with that versionName: an APK of package com.renvidex built with
	 * aapt (unsigned). notes are the lines of what changed (at most five are shown).
	 */
	public synchronized void publish(String versionName, String... notes) throws IOException {
		File dir = Files.createTempDirectory("update").toFile();
		File manifest = new File(dir, "AndroidManifest.xml");
		versionCode++;
		Files.write(manifest.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.renvidex\"\n"
				+ "    android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\">\n"
				+ "    <application android:label=\"update\"/>\n</manifest>\n").getBytes(StandardCharsets.UTF_8));
		File out = new File(dir, "update.apk");
		Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK_RES, "-F",
				out.getPath()).redirectErrorStream(true).start();
		try {
			String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0)
				throw new IOException("aapt failed: " + log);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		this.apk = Files.readAllBytes(out.toPath());
		this.versionName = versionName;
		this.notes = String.join("_", notes);
		out.delete();
		manifest.delete();
		dir.delete();
		CloudStub.log("update " + versionName + " published (" + apk.length + " bytes)");
	}

	/** Takes the published build back: every check is answered "up to date" again. */
	public synchronized void withdraw() {
		apk = null;
		versionName = null;
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if ("POST".equals(ex.getRequestMethod()) && path.equals("/v0/SoftWareVersionCheck")) {
				JsonObject body = Wire.readPlain(ex, Wire.readAll(ex));
				stub.received("POST " + path + " " + body);
				Wire.sendPlain(ex, 200, check(body));
			} else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/v0/apk/")) {
				stub.received("GET " + path);
				byte[] file;
				synchronized (this) {
					file = apk != null && path.equals(apkPath()) ? apk : null;
				}
				if (file == null)
					throw new Wire.Fail(404, "no package " + path);
				Wire.send(ex, 200, "application/vnd.android.package-archive", file);
			} else {
				throw new Wire.Fail(404, "no such call");
			}
		} catch (Wire.Fail f) {
			CloudStub.log(ex.getRequestMethod() + " " + path + " -> " + f.status + " " + f.getMessage());
			Wire.sendStatus(ex, f.status);
		}
	}

	private synchronized JsonObject check(JsonObject body) throws Wire.Fail {
		JsonElement text = body.get("Text");
		if (text == null || !text.isJsonObject())
			throw new Wire.Fail(400, "missing field Text");
		String json = gson.toJson(text);
		String sign = need(body, "Sign");
		boolean signed = false;
		for (String key : MD5_KEYS)
			signed |= DigestUtils.md5Hex(json + key).equalsIgnoreCase(sign);
		if (!signed)
			return obj("Ret", RET_BAD_SIGN);
		String version = need(text.getAsJsonObject(), "Version");
		if (apk == null || !String.valueOf(SOFT_TYPE_APP).equals(need(text.getAsJsonObject(), "SoftType")))
			return obj("Ret", RET_UP_TO_DATE);
		String published = versionName.length() > 2 ? versionName.substring(2) : "";
		if (!newer(version, published))
			return obj("Ret", RET_UP_TO_DATE);
		return obj("Ret", RET_NEWER, "SoftInfo", obj("HttpAddr", stub.url() + apkPath(), "Version", published,
				"Content", notes, "SoftLevel", 0));
	}

	private String apkPath() {
		return "/v0/apk/app-" + versionName + ".apk";
	}

	/** Whether b is a higher dotted version than a, part by part; a missing part counts as 0. */
	private static boolean newer(String a, String b) throws Wire.Fail {
		String[] x = a.split("\\."), y = b.split("\\.");
		try {
			for (int i = 0; i < Math.max(x.length, y.length); i++) {
				int p = i < x.length ? Integer.parseInt(x[i]) : 0;
				int q = i < y.length ? Integer.parseInt(y[i]) : 0;
				if (p != q)
					return p < q;
			}
		} catch (NumberFormatException e) {
			throw new Wire.Fail(400, "not a version: " + a);
		}
		return false;
	}
}
