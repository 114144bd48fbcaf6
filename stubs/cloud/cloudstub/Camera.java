// Stands in for: a camera as the vendor cloud records it (owner, title, online state, how to reach it).
package cloudstub;

import com.google.gson.JsonObject;

/** One camera. Guarded by the Store's lock; the camera stand-in may set where it answers. */
public class Camera {
	public final String uid;
	public final String owner;
	public String title;
	public boolean online;
	public String description = "";
	public String city = "";
	/** Where the camera's own HTTP interface answers. */
	public String address = "127.0.0.1";
	public int httpPort = 80;
	public String httpUri = "/cloudtalk";
	/** NAT type and router (BSSID) as the camera last reported them. */
	public int nat = 0;
	public String router = "";
	public String firmwareVersion = "1.0.0";
	/** The newest firmware the cloud offers this camera (null: none newer); the list names it with status 1. */
	public String latestFirmware;
	/** The cloud forces the update to latestFirmware: the list names it with status 2. */
	public boolean firmwareForced;
	/** The picture (JPEG) the camera last uploaded as its cover in the camera list; null: none yet. */
	public byte[] cover;
	/** The camera's token at the messaging server. */
	public final String messagingToken;

	Camera(String uid, String owner, String title, boolean online, String messagingToken) {
		this.uid = uid;
		this.owner = owner;
		this.title = title;
		this.online = online;
		this.messagingToken = messagingToken;
	}

	/** An entry of /app/cameras' "cameras" and "cameras_of_others" (and login2's "cameras"). */
	JsonObject toJson(int shareStatus, String messagingServer, String messagingUrl) {
		JsonObject firmware = Wire.obj("status", 0, "curFmversion", firmwareVersion, "versionname", firmwareVersion);
		if (latestFirmware != null && !latestFirmware.equals(firmwareVersion)) {
			firmware.addProperty("status", firmwareForced ? 2 : 1);
			firmware.addProperty("url", messagingUrl + "/firmware/ipcam/release/ipcam_fw_v_" + latestFirmware + "_release.bin");
		}
		return Wire.obj("uid", uid, "title", title, "description", description, "city", city, "online", online,
				"share_status", shareStatus, "firmware", firmware,
				"http", Wire.obj("port", httpPort, "uri", httpUri),
				"messaging", Wire.obj("server", messagingServer, "url", messagingUrl, "mtoken", messagingToken),
				"location", Wire.obj("address", address, "nat", nat, "router", router));
	}
}
