/*
 * Marks a request whose socket timed out; the JSON client throws it wrapping the
 * SocketTimeoutException, and handlers catching CloudTalkException also receive it.
 */
package com.quarotec.cloudtalk.client;

import com.quarotec.cloudtalk.CloudTalkException;

/**
 * Timeout exception.
 */
public class CloudTalkTimeoutException extends CloudTalkException {

	public CloudTalkTimeoutException() {
        super();
    }

    public CloudTalkTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudTalkTimeoutException(String message) {
        super(message);
    }

    public CloudTalkTimeoutException(Throwable cause) {
        super(cause);
    }

}
