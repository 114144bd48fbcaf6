package com.quarotec.cloudtalk.client;

import java.io.Serializable;

/**
 * A device as the cloud describes it (getDeviceInfo).
 */
public class CloudTalkDevice {

	private String uid;

	private String type;

	private String brand;

	private String model;

	private String serial;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	/**
	 * A device's own HTTP endpoint: port and the URI of its command handler.
	 */
	public static class EndpointInterface implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int port;

		private final String uri;

		public EndpointInterface(int port, String uri) {
			this.port = port;
			this.uri = uri;
		}

		public int getPort() {
			return port;
		}

		public String getUri() {
			return uri;
		}

	}

}
