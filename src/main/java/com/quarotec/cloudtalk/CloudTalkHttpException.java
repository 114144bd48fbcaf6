package com.quarotec.cloudtalk;

/**
 * An HTTP status other than OK, or an {error:{code,reason}} in a reply. The message is
 * "code reason".
 */
public class CloudTalkHttpException extends CloudTalkException {

	private final int code;

	public CloudTalkHttpException(int code, String reason) {
		super(code + " " + reason);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
