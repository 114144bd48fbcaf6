package com.quarotec.cloudtalk.client;

/**
 * A user named by account and account type.
 */
public class CloudTalkUser {

	private final String account;

	private final String type;

	public CloudTalkUser(String account, String type) {
		this.account = account;
		this.type = type;
	}

	public String getAccount() {
		return account;
	}

	public String getType() {
		return type;
	}

}
