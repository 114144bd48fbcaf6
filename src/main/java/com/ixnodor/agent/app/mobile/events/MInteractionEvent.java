package com.ixnodor.agent.app.mobile.events;

/**
 * One timed call (JSON parsing, SQLite, traced methods), stored under "t".
 */
public class MInteractionEvent extends EventBase {
	public static final String jsonPropName = "t";
	public long startTimeMilli;
	public long durationTimeMilli;
	public String className;
	public String methodName;
	public String threadID;
	public String threadName;
	/**
	 * 0 for the main thread, 1 for any other.
	 */
	public int threadType;
	public String eventType;

	@Override
	public String toString() {
		StringBuilder ff = new StringBuilder("{");
		ff.append(q).append("start_time").append(q).append(":").append(startTimeMilli).append(",");
		ff.append(q).append("duration").append(q).append(":").append(durationTimeMilli).append(",");
		ff.append(q).append("class_name").append(q).append(":").append(q).append(className).append(q).append(",");
		ff.append(q).append("method_name").append(q).append(":").append(q).append(methodName).append(q).append(",");
		ff.append(q).append("thread_id").append(q).append(":").append(q).append(threadID).append(q).append(",");
		ff.append(q).append("thread_name").append(q).append(":").append(q).append(threadName).append(q).append(",");
		ff.append(q).append("thread_type").append(q).append(":").append(threadType).append(",");
		ff.append(q).append("event_type").append(q).append(":").append(q).append(eventType).append(q);
		ff.append("}");
		return ff.toString();
	}
}
