package com.ixnodor.agent.app.mobile.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable id for this install: derived from ANDROID_ID when there is one, otherwise random, and
 * kept in SharedPreferences so later runs give the same id.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "ixnodor_device";
	private static final String PREFS_DEVICE_ID = "device_uuid";
	private static volatile UUID uuid;

	public DeviceUuidFactory(Context context) {
		if (uuid == null) {
			synchronized (DeviceUuidFactory.class) {
				if (uuid == null) {
					SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
					String stored = prefs.getString(PREFS_DEVICE_ID, null);
					if (stored != null) {
						uuid = UUID.fromString(stored);
					} else {
						String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						if (androidId != null && androidId.length() > 0) {
							uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
						} else {
							uuid = UUID.randomUUID();
						}
						prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
					}
				}
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
