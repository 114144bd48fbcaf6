package com.quarotec.cloudtalk.client;

import java.net.URI;

/**
 * A named server (relay server list).
 */
public class CloudTalkServer {

	private String name;

	private URI url;

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(URI url) {
		this.url = url;
	}

}
