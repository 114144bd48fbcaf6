package com.quarotec.cloudtalk.client;

/**
 * A device created in the cloud: its uid and RSA key (modulus and exponent).
 */
public class CloudTalkDeviceIdentity {

	private String uid;

	private byte[] modulus;

	private byte[] exponent;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setModulus(byte[] modulus) {
		this.modulus = modulus;
	}

	public void setExponent(byte[] exponent) {
		this.exponent = exponent;
	}

}
