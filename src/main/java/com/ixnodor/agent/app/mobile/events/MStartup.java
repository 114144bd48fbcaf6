/*
 * Holds an app launch's timings and serializes the start, end and duration as one flat JSON object
 * of unquoted numbers, stored under the nest_startups key.
 */
package com.ixnodor.agent.app.mobile.events;

public class MStartup extends EventBase {
	public static final String jsonPropName = "nest_startups";
	public long startMicro;
	public long startMilli;
	public long endMicro;
	public long endMilli;
	public long durationMicro;

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("{");
		out.append(q).append("start_milli").append(q).append(":").append(startMicro).append(",");
		out.append(q).append("end_milli").append(q).append(":").append(endMicro).append(",");
		out.append(q).append("durationMicro").append(q).append(":").append(durationMicro);
		out.append("}");
		return out.toString();
	}
}
