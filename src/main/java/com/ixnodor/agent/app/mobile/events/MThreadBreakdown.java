/*
 * Describes one thread stall sample: the class, method, line, stack text and screenshot of the
 * stalled code, with timestamps. It serializes this by hand into JSON text. The page context
 * fields are read from MUserEvent.globalUserEvent at serialization time, with StartupPage and
 * Startup as fallbacks when no user event exists. String fields are quoted and not escaped, except
 * the event tags, which pass through MUserEvent.esc.
 */
package com.ixnodor.agent.app.mobile.events;

public class MThreadBreakdown extends EventBase {
	public static final String jsonPropName = "thread_breakdowns";

	public String class_name;// 卡顿类名称
	public String lineNum;// 行号
	public String method_name;// 方法名称
	public String track_details;// 堆栈信息
	public long timestamp = 0;// 时间
	public String crash_name;
	public String screenshot;// 卡顿的截图信息
	public long collect_time;// 每次获取卡顿上下文栈时的毫秒时间
	public long cpu_used;// 每次公司卡顿上下文栈时的CPU信息
	public long mem_used;// 每次公司卡顿上下文栈时的内存信息
	
	/**
	 * Defaults to 1 and is written out as is_thread_break, marking the record as stall data.
	 */
	public int is_thread_break=1;//1代表是卡顿信息

	@Override
	public String toString() {
		StringBuilder ff = new StringBuilder("{");
		ff.append(q).append("class_name").append(q).append(":").append(q).append(this.class_name).append(q).append(",");
		ff.append(q).append("method_name").append(q).append(":").append(q).append(this.method_name).append(q)
				.append(",");
		// lineNum is a string, so it is written in quotes unlike the numeric fields.
		ff.append(q).append("lineNum").append(q).append(":").append(q).append(this.lineNum).append(q).append(",");
		ff.append(q).append("track_details").append(q).append(":").append(q).append(this.track_details).append(q)
				.append(",");

		// Same context lookup as MRequest, so the stall is tied to the most recent user event at
		// the moment of writing.
		ff.append(q).append("target_name").append(q).append(":").append(q)
		.append(MUserEvent.globalUserEvent==null?"StartupPage":MUserEvent.globalUserEvent.target_name).append(q).append(",");
		
		ff.append(q).append("target_name_raw").append(q).append(":").append(q)
		.append(MUserEvent.globalUserEvent==null?"StartupPage":MUserEvent.globalUserEvent.target_name_raw).append(q).append(",");
		
		ff.append(q).append("event_tag").append(q).append(":").append(q)
		.append(MUserEvent.globalUserEvent==null?"Startup":MUserEvent.esc(MUserEvent.globalUserEvent.event_tag)).append(q).append(",");
		
		ff.append(q).append("event_tag_raw").append(q).append(":").append(q)
		.append(MUserEvent.globalUserEvent==null?"Startup":MUserEvent.esc(MUserEvent.globalUserEvent.event_tag_raw)).append(q).append(",");
		
		ff.append(q).append("crash_name").append(q).append(":").append(q).append(this.crash_name).append(q).append(",");
		ff.append(q).append("screenshot").append(q).append(":").append(q).append(this.screenshot).append(q).append(",");
		// is_thread_break, timestamp and collect_time are unquoted numbers; collect_time closes
		// the object.
		ff.append(q).append("is_thread_break").append(q).append(":").append(this.is_thread_break).append(",");

		ff.append(q).append("timestamp").append(q).append(":").append(this.timestamp).append(",");
		ff.append(q).append("collect_time").append(q).append(":").append(this.collect_time).append("}");

		return ff.toString();
	}

	public MThreadBreakdown() {

	}

	public static void main(String[] args) {
		System.out.println(1116);
	}

}
