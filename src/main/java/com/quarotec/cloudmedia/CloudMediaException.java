/*
 * Checked exception for media failures, with the four usual constructors for a message and a
 * cause.
 */
package com.quarotec.cloudmedia;

public class CloudMediaException extends Exception {
    public CloudMediaException() {
    }
    public CloudMediaException(String message) {
        super(message);
    }
    public CloudMediaException(Throwable cause) {
        super(cause);
    }
    public CloudMediaException(String message, Throwable cause) {
        super(message, cause);
    }
}
