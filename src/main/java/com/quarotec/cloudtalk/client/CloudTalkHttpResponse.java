package com.quarotec.cloudtalk.client;

/**
 * The status, headers and entity the CloudTalkHttpClient worker read for a request.
 */
public class CloudTalkHttpResponse {

	private int code;

	private String reason;

	private final CloudTalkHttpHeaders headers = new CloudTalkHttpHeaders();

	private String contentType;

	private byte[] entity;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void putHeader(String name, String value) {
		headers.put(name, value);
	}

	public byte[] getEntity() {
		return entity;
	}

	public void setEntity(byte[] entity) {
		this.entity = entity;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public String toString() {
		return code + " " + reason + (entity != null ? " (" + entity.length + " bytes " + contentType + ")" : "");
	}

}
