package com.quarotec.cloudtalk.client;

/**
 * A user with the token of its signed-in session.
 */
public class CloudTalkAuthorizedUser extends CloudTalkUser {

	private final String token;

	public CloudTalkAuthorizedUser(String account, String type, String token) {
		super(account, type);
		this.token = token;
	}

	public String getToken() {
		return token;
	}

}
