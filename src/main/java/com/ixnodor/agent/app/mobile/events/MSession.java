package com.ixnodor.agent.app.mobile.events;

/**
 * One session, from the first onStart (or the main activity's onCreate) until every tracked
 * activity has stopped. Stored under "nest_sessions".
 */
public class MSession extends EventBase {
	public static final String jsonPropName = "nest_sessions";
	/**
	 * 1 when the session began with the main activity's onCreate (an app start).
	 */
	public int is_setup;
	public long startMilli;
	public long startMicro;
	public long endMilli;
	public long endMicro;
	public long durationMicro;

	@Override
	public String toString() {
		StringBuilder ff = new StringBuilder("{");
		ff.append(q).append("is_setup").append(q).append(":").append(is_setup).append(",");
		ff.append(q).append("start_milli").append(q).append(":").append(startMilli).append(",");
		ff.append(q).append("start_micro").append(q).append(":").append(startMicro).append(",");
		ff.append(q).append("end_milli").append(q).append(":").append(endMilli).append(",");
		ff.append(q).append("end_micro").append(q).append(":").append(endMicro).append(",");
		ff.append(q).append("duration_micro").append(q).append(":").append(durationMicro);
		ff.append("}");
		return ff.toString();
	}
}
