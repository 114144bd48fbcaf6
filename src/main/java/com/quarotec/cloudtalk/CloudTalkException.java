/*
 * Checked exception for this package, carrying an optional message and cause through the usual
 * Exception constructors.
 */
package com.quarotec.cloudtalk;

public class CloudTalkException extends Exception {

	public CloudTalkException() {
		super();
	}

	public CloudTalkException(String message) {
		super(message);
	}

	public CloudTalkException(Throwable cause) {
		super(cause);
	}

	public CloudTalkException(String message, Throwable cause) {
		super(message, cause);
	}
}
