// Stands in for: the wire format of the vendor cloud's app API. Bodies go both ways AES-encrypted as the
// app's com.quarotec.cloudencrypt.CloudDataEncrypt does it (the same class is called here); the xUtils
// calls and the traffic manager use plain JSON.
package cloudstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarotec.cloudencrypt.CloudDataEncrypt;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** Reading and writing request and reply bodies; Fail ends a request with a status and an optional body. */
final class Wire {

	private Wire() {
	}

	/** Ends a request early: the status, and the body to send with it (null: none). */
	static final class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final JsonObject body;

		Fail(int status, String why) {
			this(status, why, null);
		}

		Fail(int status, String why, JsonObject body) {
			super(why);
			this.status = status;
			this.body = body;
		}
	}

	static byte[] readAll(HttpExchange ex) throws IOException {
		return readAll(ex.getRequestBody());
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/**
	 * A body as its Content-Encoding says it is encoded: gzip must carry the gzip header, deflate a zlib
	 * stream, and without a Content-Encoding the body must not be a compressed stream.
	 */
	static byte[] decode(byte[] raw, String encoding) throws IOException {
		if (encoding == null || encoding.equalsIgnoreCase("identity")) {
			if (raw.length >= 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b)
				throw new IOException("gzip data without Content-Encoding");
			if (raw.length >= 2 && (raw[0] & 0xff) == 0x78 && ((raw[0] & 0xff) * 256 + (raw[1] & 0xff)) % 31 == 0)
				throw new IOException("zlib data without Content-Encoding");
			return raw;
		}
		if (encoding.equalsIgnoreCase("gzip"))
			return readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
		if (encoding.equalsIgnoreCase("deflate"))
			return readAll(new InflaterInputStream(new ByteArrayInputStream(raw)));
		throw new IOException("unknown encoding " + encoding);
	}

	/**
	 * An AES body as CloudTalkHttpClient sends it. The app writes the JSON text with the platform
	 * charset (String.getBytes()), so it is read back with the same one.
	 */
	static JsonObject readAes(byte[] raw) throws Fail {
		if (raw.length == 0)
			throw new Fail(400, "empty body");
		byte[] plain = CloudDataEncrypt.DecryptAES(raw);
		if (plain == null)
			throw new Fail(400, "body is not AES-encrypted with the app's key");
		return parse(new String(plain, Charset.defaultCharset()));
	}

	/** A plain JSON body, in the charset its Content-Type names (UTF-8 if none). */
	static JsonObject readPlain(HttpExchange ex, byte[] raw) throws Fail {
		Charset cs = StandardCharsets.UTF_8;
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null) {
			for (String part : type.split(";")) {
				part = part.trim();
				if (part.regionMatches(true, 0, "charset=", 0, 8)) {
					try {
						cs = Charset.forName(part.substring(8).replace("\"", ""));
					} catch (Exception e) {
						throw new Fail(400, "unknown charset " + part);
					}
				}
			}
		}
		return parse(new String(raw, cs));
	}

	static JsonObject parse(String text) throws Fail {
		try {
			JsonElement e = JsonParser.parseString(text);
			if (!e.isJsonObject())
				throw new Fail(400, "body is not a JSON object");
			return e.getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Fail(400, "body is not JSON: " + e.getMessage());
		}
	}

	/** The query of a request's URI, decoded. */
	static Map<String, String> query(HttpExchange ex) {
		return form(ex.getRequestURI().getRawQuery());
	}

	/** Name=value pairs joined by "&" (a query or a form body), decoded; a name without "=" has the value "". */
	static Map<String, String> form(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				q.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
			else
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	/** A string field that must be present (it may be empty). */
	static String need(JsonObject o, String key) throws Fail {
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull())
			throw new Fail(400, "missing field " + key);
		if (!e.isJsonPrimitive())
			throw new Fail(400, "field " + key + " is not a value");
		return e.getAsString();
	}

	/** A string field that must be present and not empty. */
	static String needText(JsonObject o, String key) throws Fail {
		String s = need(o, key);
		if (s.isEmpty())
			throw new Fail(400, "empty field " + key);
		return s;
	}

	/** A whole-number field that must be present. */
	static long number(JsonObject o, String key) throws Fail {
		try {
			return Long.parseLong(need(o, key));
		} catch (NumberFormatException e) {
			throw new Fail(400, "field " + key + " is not a whole number");
		}
	}

	/** A string field, "" when absent. */
	static String opt(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
	}

	/** 200 with the JSON AES-encrypted, which is what CloudTalkJsonClient decrypts. */
	static void sendAes(HttpExchange ex, JsonObject reply) throws IOException {
		send(ex, 200, "application/json;charset=utf-8",
				CloudDataEncrypt.EncryptAES(reply.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/** The JSON as plain UTF-8 text with the given status. */
	static void sendPlain(HttpExchange ex, int status, JsonObject reply) throws IOException {
		sendText(ex, status, "application/json;charset=utf-8", reply.toString());
	}

	static void sendText(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The bytes with the given status and Content-Type. */
	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		send(ex, status, body);
	}

	/** A status without a body. */
	static void sendStatus(HttpExchange ex, int status) throws IOException {
		ex.sendResponseHeaders(status, -1);
		ex.close();
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof JsonElement)
				o.add(k, (JsonElement) v);
			else if (v instanceof Number)
				o.addProperty(k, (Number) v);
			else if (v instanceof Boolean)
				o.addProperty(k, (Boolean) v);
			else
				o.addProperty(k, v == null ? null : v.toString());
		}
		return o;
	}
}
