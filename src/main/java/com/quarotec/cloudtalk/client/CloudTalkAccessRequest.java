package com.quarotec.cloudtalk.client;

/**
 * Asks for access to one device on behalf of a user token.
 */
public class CloudTalkAccessRequest {

	private final String uid;

	private final String userToken;

	public CloudTalkAccessRequest(String uid, String userToken) {
		this.uid = uid;
		this.userToken = userToken;
	}

}
