// Stands in for: a home IP camera as a device on the network (a device: plain). It keeps its own settings
// (lamp, motion alarm, audio and volume, microphone, mirror and flip), its network facts and its firmware,
// and answers the app's device commands {cmd, op, data} as the camera screens read them. The messaging
// stand-in (Messaging) hands it the commands that reach it through /v1/send.
package cloudstub;

import com.google.gson.JsonObject;

import static cloudstub.Wire.obj;

/**
 * One camera as a device: one object per camera uid of the Store (Store.device(uid) makes it). Its
 * record in the Store (Camera: title, online, firmware version) is the cloud's view; the fields here are
 * what the device itself keeps. Every access holds the Store's lock, like the record.
 *
 * Later parts extend it by concern: pairing, media, SD-card recordings and LAN discovery add their own
 * answers to answer() or their own sockets, and push events go to the Store's deviceListeners (Messaging hands them to the push server).
 */
public final class CameraDevice {

	/** Told of the device's own events (firmware upgrade done or failed, ...), e.g. by a push stand-in. */
	public interface Listener {
		/** event: 101 firmware upgraded, 102 firmware upgrade failed (the app's push event types). */
		void event(CameraDevice device, int event);
	}

	// Event types, as the app's push channel reads them.
	public static final int EVENT_FIRMWARE_UPGRADED = 101;
	public static final int EVENT_FIRMWARE_FAILED = 102;

	/** "resp" of a command: 1 done; 2 a command this camera does not know; 3 bad data; 4 busy. */
	static final int RESP_OK = 1, RESP_UNKNOWN = 2, RESP_BAD_DATA = 3, RESP_BUSY = 4;

	/** Progress steps of a firmware upgrade and the time between them. */
	static final int UPGRADE_STEP_PERCENT = 25;
	static final long UPGRADE_STEP_MS = 200;

	final Store store;
	public final Camera camera;

	// Settings, as op 17 names them (0 off, 1 on).
	public int cameraOn = 1;
	public int led = 0;
	/** The motion alarm: alarms (events) are reported. */
	public int motionAlarm = 0;
	public int night = 0;
	public int rotation = 0;
	public int audio = 1;
	public int volume = 50;
	/** 1: the microphone is muted. */
	public int micMute = 0;
	public int audioAlarm = 0;
	public int motionDetection = 1;
	public int mirror = 0;
	public int flip = 0;

	// Network facts (op 44).
	public String mac;
	public String ip = "127.0.0.1";
	public String ssid = "HomeWiFi";
	public int signal = 80;

	/** The media side (CameraMedia), made on the first media request. */
	CameraMedia media;
	/** The SD card (CameraRecordings), made on first use. */
	CameraRecordings recordings;

	/** The upgrade running: its target version and progress (percent), or null. */
	public String upgradeTo;
	public int upgradeProgress;

	CameraDevice(Store store, Camera camera) {
		this.store = store;
		this.camera = camera;
		// A MAC of the camera's own, made from its uid.
		int h = camera.uid.hashCode();
		mac = String.format("00:0C:43:%02X:%02X:%02X", (h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff);
	}

	/**
	 * The device's answer to a command message {cmd, op, data}: {cmd, op, resp, data?}; null when the
	 * camera is offline (it does not answer). The caller holds the Store's lock.
	 */
	JsonObject answer(JsonObject message) {
		if (!camera.online)
			return null;
		int cmd = message.has("cmd") ? message.get("cmd").getAsInt() : 0;
		int op = message.has("op") ? message.get("op").getAsInt() : 0;
		JsonObject data = message.has("data") && message.get("data").isJsonObject() ? message.getAsJsonObject("data")
				: new JsonObject();
		JsonObject reply = obj("cmd", cmd, "op", op);
		int resp;
		try {
			resp = cmd == 1 ? setting(op, data, reply) : cmd == 4 && op == 11 ? upgrade(data, reply) : RESP_UNKNOWN;
		} catch (RuntimeException e) {
			// A value missing or not a number.
			resp = RESP_BAD_DATA;
		}
		reply.addProperty("resp", resp);
		CloudStub.log("camera " + camera.uid + ": cmd " + cmd + " op " + op + " " + data + " -> " + reply);
		return reply;
	}

	private int setting(int op, JsonObject data, JsonObject reply) {
		switch (op) {
		case 17:
			reply.add("data", obj("camera_onoff", cameraOn, "even_onoff", motionAlarm, "led_onoff", led,
					"night_onoff", night, "video_rotation_angle", rotation, "audio_onoff", audio, "volume_value", volume,
					"mic_mute", micMute, "audio_alarm", audioAlarm, "motion_onoff", motionDetection));
			return RESP_OK;
		case 18:
			led = onOff(data, "value");
			return RESP_OK;
		case 21:
			int v = data.get("volume").getAsInt();
			if (v < 0 || v > 100)
				return RESP_BAD_DATA;
			audio = onOff(data, "value");
			volume = v;
			return RESP_OK;
		case 26:
			motionAlarm = onOff(data, "value");
			return RESP_OK;
		case 128:
			micMute = onOff(data, "value");
			return RESP_OK;
		case 40:
			mirror = onOff(data, "status");
			return RESP_OK;
		case 41:
			flip = onOff(data, "status");
			return RESP_OK;
		case 42:
			reply.add("data", obj("mirror_status", mirror));
			return RESP_OK;
		case 43:
			reply.add("data", obj("flip_status", flip));
			return RESP_OK;
		case 44:
			reply.add("data", obj("mac_addr", mac, "ip_addr", ip, "wifi_signal", signal, "wifi_ssid", ssid));
			return RESP_OK;
		case 121:
			return CameraRecordings.of(this).list(data, reply);
		default:
			return RESP_UNKNOWN;
		}
	}

	private static int onOff(JsonObject data, String key) {
		int v = data.get(key).getAsInt();
		if (v != 0 && v != 1)
			throw new IllegalArgumentException(key + " " + v);
		return v;
	}

	/**
	 * cmd 4 op 11 {url, versionname, ...}: starts fetching the firmware its url names (the version is the
	 * fourth "_" field of the file name, as the app reads it) and answers with download_progress. Asked
	 * again while it runs, it answers the progress.
	 */
	private int upgrade(JsonObject data, JsonObject reply) {
		if (upgradeTo == null) {
			String url = Wire.opt(data, "url");
			String[] parts = url.substring(url.lastIndexOf('/') + 1).split("_");
			if (parts.length < 4 || parts[3].equals(camera.firmwareVersion))
				return RESP_BAD_DATA;
			upgradeTo = parts[3];
			upgradeProgress = 0;
			Thread t = new Thread(new Runnable() {
				public void run() {
					runUpgrade();
				}
			}, "camera-" + camera.uid + "-upgrade");
			t.setDaemon(true);
			t.start();
		}
		reply.addProperty("download_progress", String.valueOf(upgradeProgress));
		return RESP_OK;
	}

	private void runUpgrade() {
		boolean done = false;
		while (!done) {
			try {
				Thread.sleep(UPGRADE_STEP_MS);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (store) {
				if (!camera.online) {
					// Power or network lost: the upgrade fails and the old firmware stays.
					upgradeTo = null;
					break;
				}
				upgradeProgress = Math.min(100, upgradeProgress + UPGRADE_STEP_PERCENT);
				if (upgradeProgress == 100) {
					CloudStub.log("camera " + camera.uid + ": firmware " + camera.firmwareVersion + " -> " + upgradeTo);
					camera.firmwareVersion = upgradeTo;
					upgradeTo = null;
					done = true;
				}
			}
		}
		for (Listener l : store.deviceListeners)
			l.event(this, done ? EVENT_FIRMWARE_UPGRADED : EVENT_FIRMWARE_FAILED);
	}
}
