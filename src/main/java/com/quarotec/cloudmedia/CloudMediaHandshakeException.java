/*
 * Handshake failure that carries a numeric code, a reason and details. The message is built on
 * demand from all three instead of being passed to the superclass.
 */
package com.quarotec.cloudmedia;

public class CloudMediaHandshakeException extends Exception {

    private final int    code;
    private final String reason;
    private final String details;

    public CloudMediaHandshakeException(final int code, final String reason, final String details) {
        this.code = code;
        this.reason = reason;
        this.details = details;
    }

    /**
     * Code 401, reason "Unauthorized" and details "x" give "401 Unauthorized (x)"; a null reason
     * or details prints as "null".
     */
    @Override
    public String getMessage() {
        return new StringBuilder().append(code).append(" ").append(reason)
                .append(" (").append(details).append(")").toString();
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public String getDetails() {
        return details;
    }

}
