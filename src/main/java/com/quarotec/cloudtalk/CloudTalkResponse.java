/*
 * Mutable holder the client fills for each reply it delivers: the decrypted message body plus the
 * two addresses the channel reports for that message.
 */
package com.quarotec.cloudtalk;

import org.json.JSONObject;

import java.net.InetAddress;

public class CloudTalkResponse {
	
	/**
	 * Set from the channel's public address, while sourceAddress takes the channel's source
	 * address.
	 */
	protected InetAddress outgoingAddress;
    protected InetAddress sourceAddress;
    protected JSONObject message;

	public CloudTalkResponse() {
		super();
	}

	public InetAddress getOutgoingAddress() {
		return outgoingAddress;
	}

	public void setOutgoingAddress(InetAddress outgoingAddress) {
		this.outgoingAddress = outgoingAddress;
	}

	public InetAddress getSourceAddress() {
		return sourceAddress;
	}

	public void setSourceAddress(InetAddress sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	public JSONObject getMessage() {
		return message;
	}

	public void setMessage(JSONObject message) {
		this.message = message;
	}
}
