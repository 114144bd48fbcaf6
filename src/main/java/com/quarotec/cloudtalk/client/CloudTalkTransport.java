package com.quarotec.cloudtalk.client;

import java.io.Serializable;
import java.net.URI;

/**
 * Where a party is reached for messages: the messaging server's name, its URL and the uid
 * (messaging token) of the party on it.
 */
public class CloudTalkTransport implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String server;

	private final URI url;

	private final String uid;

	public CloudTalkTransport(String server, URI url, String uid) {
		this.server = server;
		this.url = url;
		this.uid = uid;
	}

	public URI getUrl() {
		return url;
	}

	public String getUid() {
		return uid;
	}

}
