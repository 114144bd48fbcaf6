/*
 * Immutable description of one call: the namespace, version and command the client writes into the
 * header and checks against the reply, an optional auth string, the JSON body and a timeout.
 */
package com.quarotec.cloudtalk;

import org.json.JSONObject;

public class CloudTalkRequest {

	private final String namespace;
	private final int version;
	private final String command;
	private final String authString;
	private final JSONObject message;
	/**
	 * The client multiplies this by 1000 for both the reply timer and the HTTP send, so 30 becomes
	 * 30000 ms.
	 */
	private final int timeoutInSeconds;

	public CloudTalkRequest(String namespace, int version, String command, String authString, JSONObject message, int timeoutInSeconds) {
		this.namespace = namespace;
		this.version = version;
		this.command = command;
		this.authString = authString;
		this.message = message;
		this.timeoutInSeconds = timeoutInSeconds;
	}

	public String getNamespace() {
		return namespace;
	}

	public int getVersion() {
		return version;

	}

	public String getCommand() {
		return command;
	}

	public String getAuthString() {
		return authString;
	}

	public JSONObject getMessage() {
		return message;
	}

	public int getTimeoutInSeconds() {
		return timeoutInSeconds;
	}
}
