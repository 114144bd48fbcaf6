package com.quarotec.cloudtalk.client;

import java.net.URI;

/**
 * A subscription to another device's messages: its key and the server that delivers them.
 */
public class CloudTalkSubscription {

	private final String key;

	private final String server;

	private final URI url;

	public CloudTalkSubscription(String key, String server, URI url) {
		this.key = key;
		this.server = server;
		this.url = url;
	}

}
