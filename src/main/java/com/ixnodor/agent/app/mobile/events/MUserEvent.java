package com.ixnodor.agent.app.mobile.events;

/**
 * One user action (a click, a web click, the startup marker), stored under "nest_event_tracking".
 */
public class MUserEvent extends EventBase {
	public static final String jsonPropName = "nest_event_tracking";
	/**
	 * The latest user event; requests and thread breakdowns written later take their target and
	 * tag from it.
	 */
	public static MUserEvent globalUserEvent;
	public static String globalEventTag;

	public String event_type, event_type_raw;
	public String action_name, action_name_raw;
	public String action_tile, action_tile_raw;
	public String event_tag, event_tag_raw;
	public String sender_name, sender_name_raw;
	public String superview_name, superview_name_raw;
	public String target_name, target_name_raw;
	public String link_url, link_url_raw;
	public long timestamp;

	@Override
	public String toString() {
		StringBuilder ff = new StringBuilder("{");
		text(ff, "event_type", event_type);
		text(ff, "event_type_raw", event_type_raw);
		text(ff, "action_name", action_name);
		text(ff, "action_name_raw", action_name_raw);
		text(ff, "action_tile", action_tile);
		text(ff, "action_tile_raw", action_tile_raw);
		text(ff, "event_tag", event_tag);
		text(ff, "event_tag_raw", event_tag_raw);
		text(ff, "sender_name", sender_name);
		text(ff, "sender_name_raw", sender_name_raw);
		text(ff, "superview_name", superview_name);
		text(ff, "superview_name_raw", superview_name_raw);
		text(ff, "target_name", target_name);
		text(ff, "target_name_raw", target_name_raw);
		text(ff, "link_url", link_url);
		text(ff, "link_url_raw", link_url_raw);
		ff.append(q).append("timestamp").append(q).append(":").append(timestamp).append("}");
		return ff.toString();
	}

	private static void text(StringBuilder ff, String key, String value) {
		ff.append(q).append(key).append(q).append(":").append(q).append(esc(value)).append(q).append(",");
	}

	static String esc(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}
}
