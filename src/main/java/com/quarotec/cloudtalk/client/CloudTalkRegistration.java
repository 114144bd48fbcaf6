package com.quarotec.cloudtalk.client;

import java.net.URI;

/**
 * The result of registering with the cloud: the URL registered against, the token given and the
 * messaging transport to be reached on.
 */
public class CloudTalkRegistration {

	private URI url;

	private String token;

	private CloudTalkTransport transport;

	public URI getUrl() {
		return url;
	}

	public void setUrl(URI url) {
		this.url = url;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public CloudTalkTransport getTransport() {
		return transport;
	}

	public void setTransport(CloudTalkTransport transport) {
		this.transport = transport;
	}

}
