/*
 * Holds one network or page request and writes it by hand as JSON text. The page context fields
 * (target_name, event_tag and their raw forms) are not stored on the request. They are read from
 * MUserEvent.globalUserEvent at serialization time and fall back to StartupPage and Startup when
 * no user event exists yet.
 */
package com.ixnodor.agent.app.mobile.events;

public class MRequest extends EventBase {
	/**
	 * Passed by callers as the second argument to MobileDispatcher.db.insert.
	 */
	public static final String jsonPropName = "requests";
	/**
	 * Only domain gets the "N" default; url starts as null.
	 */
	public String url,domain = "N";// 表明请求发送的目标点及目标域
	public long execute_time;
	public  int response_time;//总共用时
	public long first_packet_time;
	/**
	 * receive is explicitly 0; send relies on the int default, which is also 0.
	 */
	public  int send, receive = 0;
	public String error_type = "0", error_code = "0";
	public int is_error;
	public int request_trace = 0;
	public String event_tag_raw;
	public String httpMethod;
	public String ixnodor_request_info;

	@Override
	public String toString() {
		StringBuilder ff = new StringBuilder("{");

		// String values are placed between q quotes as they are, so a null url appears as the text
		// null inside quotes.
		ff.append(q).append("url").append(q).append(":").append(q).append(url).append(q).append(",");
		
		// Read on every call, so the same request serialized at two moments can show different
		// context. Only the event tags pass through MUserEvent.esc.
		ff.append(q).append("target_name").append(q).append(":").append(q)
		.append(MUserEvent.globalUserEvent==null?"StartupPage":MUserEvent.globalUserEvent.target_name).append(q).append(",");
		
		ff.append(q).append("target_name_raw").append(q).append(":").append(q)
		.append(MUserEvent.globalUserEvent==null?"StartupPage":MUserEvent.globalUserEvent.target_name_raw).append(q).append(",");
		
		ff.append(q).append("event_tag").append(q).append(":").append(q)
		.append(MUserEvent.globalUserEvent==null?"Startup":MUserEvent.esc(MUserEvent.globalUserEvent.event_tag)).append(q).append(",");
		
		ff.append(q).append("event_tag_raw").append(q).append(":").append(q)
		.append(MUserEvent.globalUserEvent==null?"Startup":MUserEvent.esc(MUserEvent.globalUserEvent.event_tag_raw)).append(q).append(",");
		
		// Counters and times are written unquoted. Error fields, domain and method are quoted.
		// request_id is the wall-clock millisecond at serialization, so two calls give two ids.
		ff.append(q).append("send").append(q).append(":").append(send).append(",")
				.append(q).append("receive").append(q).append(":").append(receive).append(",").append(q)
				.append("response_time").append(q).append(":").append(response_time).append(",").append(q)
				.append("execute_time").append(q).append(":").append(execute_time).append(",").append(q)
				.append("first_packet_time").append(q).append(":").append(first_packet_time).append(",").append(q)
				.append("is_error").append(q).append(":").append(is_error).append(",").append(q).append("error_type")
				.append(q).append(":").append(q).append(error_type).append(q).append(",").append(q).append("error_code")
				.append(q).append(":").append(q).append(error_code).append(q).append(",").append(q).append("domain")
				.append(q).append(":").append(q).append(domain).append(q).append(",").append(q).append("request_trace")
				.append(q).append(":").append(request_trace).append(",").append(q).append("request_id").append(q)
				.append(":").append(q).append(System.currentTimeMillis()).append(q).append(",").append(q)
				.append("http_Method").append(q).append(":").append(q).append(httpMethod).append(q).append(",").append(q)
				.append("ixnodor_request_info").append(q).append(":").append(q).append(ixnodor_request_info)
				.append(q).append("}");
		return ff.toString();
	}
}
