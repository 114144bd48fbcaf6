// Stands in for: the SD card of a home IP camera. The camera records a few clips a day (motion clips and
// timed ones) and keeps the last days of them; it lists one day's clips when the app asks (cmd 1 op 121)
// and plays one back when a media "play" names it (type and filename); a clip it does not keep is refused.
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static cloudstub.Wire.obj;

/**
 * The SD card of one camera (CameraDevice): made on first use, when it holds the clips of the DAYS days
 * before that day. Every access holds the Store's lock, like the device.
 */
public final class CameraRecordings {

	/** Days the card holds; the oldest clips are written over after that. */
	static final int DAYS = 3;
	/** The clips the camera records each day: hour, minute, second, type (1 motion, 0 timed), length (s). */
	static final int[][] DAILY = { { 8, 0, 5, 1, 60 }, { 8, 42, 10, 0, 300 }, { 19, 30, 0, 1, 45 } };

	/** A clip on the card, named yyyy_MM_dd_HH_mm_ss.mp4 by the time it began. */
	static final class Clip {
		final String name;
		final int type;
		final int length;
		final int y, m, d;

		Clip(Calendar start, int type, int length) {
			this.y = start.get(Calendar.YEAR);
			this.m = start.get(Calendar.MONTH) + 1;
			this.d = start.get(Calendar.DAY_OF_MONTH);
			this.name = String.format("%04d_%02d_%02d_%02d_%02d_%02d.mp4", y, m, d, start.get(Calendar.HOUR_OF_DAY),
					start.get(Calendar.MINUTE), start.get(Calendar.SECOND));
			this.type = type;
			this.length = length;
		}
	}

	/** Whose lock guards the card. */
	private final Store store;
	private final List<Clip> clips = new ArrayList<Clip>();
	private final List<String> played = new ArrayList<String>();

	private CameraRecordings(Store store) {
		this.store = store;
		for (int back = DAYS; back >= 1; back--) {
			for (int[] c : DAILY) {
				Calendar start = Calendar.getInstance();
				start.add(Calendar.DAY_OF_MONTH, -back);
				start.set(Calendar.HOUR_OF_DAY, c[0]);
				start.set(Calendar.MINUTE, c[1]);
				start.set(Calendar.SECOND, c[2]);
				clips.add(new Clip(start, c[3], c[4]));
			}
		}
	}

	/** The card of a device; the caller holds the Store's lock. */
	static CameraRecordings of(CameraDevice device) {
		if (device.recordings == null)
			device.recordings = new CameraRecordings(device.store);
		return device.recordings;
	}

	/** The card of a camera of the stand-in (null if there is no such camera). */
	public static CameraRecordings of(CloudStub stub, String uid) {
		synchronized (stub.store) {
			CameraDevice d = stub.store.device(uid);
			return d == null ? null : of(d);
		}
	}

	/** The clips played back so far, by name, oldest first. */
	public List<String> played() {
		synchronized (store) {
			return new ArrayList<String>(played);
		}
	}

	/**
	 * cmd 1 op 121 {y, m, d, type, idx, cnt}: that day's clips from idx on, at most cnt of them, as
	 * data:[{name, type, filelen}] (an empty list for a day without clips).
	 */
	int list(JsonObject data, JsonObject reply) {
		int y = data.get("y").getAsInt(), m = data.get("m").getAsInt(), d = data.get("d").getAsInt();
		int idx = data.get("idx").getAsInt(), cnt = data.get("cnt").getAsInt();
		if (idx < 0 || cnt < 0)
			return CameraDevice.RESP_BAD_DATA;
		JsonArray list = new JsonArray();
		int n = 0;
		for (Clip c : clips) {
			if (c.y != y || c.m != m || c.d != d)
				continue;
			if (n++ >= idx && list.size() < cnt)
				list.add(obj("name", c.name, "type", c.type, "filelen", c.length));
		}
		reply.add("data", list);
		return CameraDevice.RESP_OK;
	}

	/** The media side's live play, which streams whatever the camera plays. */
	interface Player {
		JsonObject play(JsonObject message) throws IOException;
	}

	/**
	 * A media "play" naming a clip (filename and its type), tracks pb_video, pb_audio and talk: when the
	 * card holds that clip the media side plays it on the camera's video and audio tracks, answered under
	 * the names asked for; else the error the app reads as the refusal's reason. The caller holds the
	 * Store's lock.
	 */
	static JsonObject playback(CameraDevice device, JsonObject play, Player media) throws IOException {
		CameraRecordings card = of(device);
		String name = Wire.opt(play, "filename"), type = Wire.opt(play, "type");
		for (Clip c : card.clips) {
			if (c.name.equals(name) && String.valueOf(c.type).equals(type)) {
				JsonObject own = play.deepCopy();
				for (JsonElement t : own.getAsJsonArray("tracks"))
					rename(t.getAsJsonObject(), "^pb_", "");
				JsonObject reply = media.play(own);
				if (reply.has("tracks"))
					for (JsonElement t : reply.getAsJsonArray("tracks"))
						rename(t.getAsJsonObject(), "^(video|audio)$", "pb_$1");
				card.played.add(name);
				return reply;
			}
		}
		return obj("error", obj("code", 404, "reason", "No recording " + name, "details", ""));
	}

	private static void rename(JsonObject track, String from, String to) {
		track.addProperty("name", Wire.opt(track, "name").replaceFirst(from, to));
	}
}
