package com.quarotec.cloudtalk.client;

/**
 * One request for the CloudTalkHttpClient worker: method, URI relative to the client's base URL,
 * headers and an optional entity. abort() marks it so the worker skips it.
 */
public class CloudTalkHttpRequest {

	private final String method;

	private final String uri;

	private final CloudTalkHttpHeaders headers = new CloudTalkHttpHeaders();

	private String contentType;

	private byte[] entity;

	private volatile boolean aborted = false;

	public CloudTalkHttpRequest(String method, String uri) {
		this.method = method;
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}

	public CloudTalkHttpHeaders getHeaders() {
		return headers;
	}

	public void putHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setEntity(String contentType, byte[] entity) {
		this.contentType = contentType;
		this.entity = entity;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getEntity() {
		return entity;
	}

	public void abort() {
		aborted = true;
	}

	public boolean isAborted() {
		return aborted;
	}

	@Override
	public String toString() {
		return method + " " + uri + (entity != null ? " (" + entity.length + " bytes " + contentType + ")" : "");
	}

}
