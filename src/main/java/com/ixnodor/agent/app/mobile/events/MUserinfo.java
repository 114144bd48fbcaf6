package com.ixnodor.agent.app.mobile.events;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The app's own user id and extra user fields, posted once to the user-info URL as a form.
 */
public class MUserinfo extends EventBase {
	public String id;
	public String app_key;
	public String uid;
	public Map<String, String> ext_user_info;

	/**
	 * Form body: app_key, uid (the device), id (the app's user) and ext_user_info as a JSON-like
	 * object, each URL-encoded.
	 */
	@Override
	public String toString() {
		StringBuilder ext = new StringBuilder("{");
		if (ext_user_info != null) {
			boolean first = true;
			for (Map.Entry<String, String> e : ext_user_info.entrySet()) {
				if (!first) {
					ext.append(",");
				}
				ext.append(q).append(MUserEvent.esc(e.getKey())).append(q).append(":").append(q).append(MUserEvent.esc(e.getValue())).append(q);
				first = false;
			}
		}
		ext.append("}");
		return "app_key=" + encode(app_key) + "&uid=" + encode(uid) + "&id=" + encode(id)
				+ "&ext_user_info=" + encode(ext.toString());
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(s);
		}
	}
}
