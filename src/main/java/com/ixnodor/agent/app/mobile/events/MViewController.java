package com.ixnodor.agent.app.mobile.events;

/**
 * One activity lifecycle step (onCreate through onStart, onStart, onStop), stored under
 * "nest_view_tracking".
 */
public class MViewController extends EventBase {
	public static final String jsonPropName = "nest_view_tracking";
	public String class_name;
	public String view_class, view_class_raw;
	public String view_event, view_event_raw;
	public String method_name;
	public String page_name;
	public long timestamp;
	public long duration;

	@Override
	public String toString() {
		StringBuilder ff = new StringBuilder("{");
		ff.append(q).append("class_name").append(q).append(":").append(q).append(class_name).append(q).append(",");
		ff.append(q).append("view_class").append(q).append(":").append(q).append(view_class).append(q).append(",");
		ff.append(q).append("view_class_raw").append(q).append(":").append(q).append(view_class_raw).append(q).append(",");
		ff.append(q).append("view_event").append(q).append(":").append(q).append(view_event).append(q).append(",");
		ff.append(q).append("view_event_raw").append(q).append(":").append(q).append(view_event_raw).append(q).append(",");
		ff.append(q).append("method_name").append(q).append(":").append(q).append(method_name).append(q).append(",");
		ff.append(q).append("page_name").append(q).append(":").append(q).append(page_name).append(q).append(",");
		ff.append(q).append("timestamp").append(q).append(":").append(timestamp).append(",");
		ff.append(q).append("duration").append(q).append(":").append(duration);
		ff.append("}");
		return ff.toString();
	}
}
