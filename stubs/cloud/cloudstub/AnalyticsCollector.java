// Stands in for: the collector of the app's nordetra analytics (com.nordetra.analytics.ClientAgent), which
// takes its batches of records (login results, heartbeats) as compressed JSON. It answers on the cloud
// stand-in's port at PATH; the app's setting renvidex.analytics names it.
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The analytics collector. An upload is a POST with "op: save" whose body is JSON
 * {deviceId, ..., datas:[{type, datas:[{record}]}]} in the compression its Content-Encoding names
 * (gzip or deflate; none means plain). A body that is not what its header says gets 400 and is not
 * kept. Each accepted record is kept with its type and the upload's deviceId.
 */
public class AnalyticsCollector {

	public static final String PATH = "/shm_video_interface/client";

	private final CloudStub stub;
	private final List<Map<String, String>> records = new ArrayList<Map<String, String>>();

	AnalyticsCollector(CloudStub stub, HttpServer http) {
		this.stub = stub;
		http.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					upload(ex);
				} catch (Wire.Fail f) {
					CloudStub.log("analytics: refused " + f.status + " " + f.getMessage());
					Wire.sendStatus(ex, f.status);
				}
			}
		});
	}

	/** The value of the app's renvidex.analytics setting. */
	public String url() {
		return stub.url() + PATH;
	}

	/** Every record accepted so far, oldest first: its fields plus "type" and "deviceId". */
	public synchronized List<Map<String, String>> records() {
		return new ArrayList<Map<String, String>>(records);
	}

	private void upload(HttpExchange ex) throws IOException, Wire.Fail {
		if (!"POST".equals(ex.getRequestMethod()))
			throw new Wire.Fail(405, "method " + ex.getRequestMethod());
		if (!"save".equals(ex.getRequestHeaders().getFirst("op")))
			throw new Wire.Fail(400, "op " + ex.getRequestHeaders().getFirst("op"));
		String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
		byte[] body;
		try {
			body = Wire.decode(Wire.readAll(ex), encoding);
		} catch (IOException e) {
			throw new Wire.Fail(400, "body is not " + encoding + ": " + e);
		}
		JsonObject upload = Wire.readPlain(ex, body);
		stub.received("POST " + PATH + " " + upload);
		JsonElement batches = upload.get("datas");
		if (batches == null || !batches.isJsonArray())
			throw new Wire.Fail(400, "no datas");
		List<Map<String, String>> got = new ArrayList<Map<String, String>>();
		for (JsonElement batch : batches.getAsJsonArray()) {
			if (!batch.isJsonObject() || !batch.getAsJsonObject().has("type")
					|| !batch.getAsJsonObject().has("datas") || !batch.getAsJsonObject().get("datas").isJsonArray())
				throw new Wire.Fail(400, "a batch without type and datas: " + batch);
			JsonArray list = batch.getAsJsonObject().getAsJsonArray("datas");
			for (JsonElement r : list) {
				if (!r.isJsonObject())
					throw new Wire.Fail(400, "a record that is not an object: " + r);
				Map<String, String> record = new LinkedHashMap<String, String>();
				for (Map.Entry<String, JsonElement> e : r.getAsJsonObject().entrySet())
					record.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
				record.put("type", Wire.opt(batch.getAsJsonObject(), "type"));
				record.put("deviceId", Wire.opt(upload, "deviceId"));
				got.add(record);
			}
		}
		synchronized (this) {
			records.addAll(got);
		}
		CloudStub.log("analytics: kept " + got.size() + " record(s)");
		Wire.sendPlain(ex, 200, Wire.obj("saved", got.size()));
	}
}
