package com.ixnodor.agent.app.mobile.events;

/**
 * One recorded user action for screen recording: the listener's class and method, the clicked
 * view's text and a Base64 screenshot.
 */
public class MActionRecord extends EventBase {
	public String event_class;
	public String event_method;
	public String event_text;
	public String img_data;

	@Override
	public String toString() {
		StringBuilder ff = new StringBuilder("{");
		ff.append(q).append("event_class").append(q).append(":").append(q).append(event_class).append(q).append(",");
		ff.append(q).append("event_method").append(q).append(":").append(q).append(event_method).append(q).append(",");
		ff.append(q).append("event_text").append(q).append(":").append(q).append(MUserEvent.esc(event_text)).append(q).append(",");
		ff.append(q).append("img_data").append(q).append(":").append(q).append(img_data).append(q);
		ff.append("}");
		return ff.toString();
	}
}
