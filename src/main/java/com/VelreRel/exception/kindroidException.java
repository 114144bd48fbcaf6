/*
 * Base checked exception for the app's errors. Besides the message it can carry an optional extra
 * string, which stays null when the one-argument constructor is used.
 */
package com.VelreRel.exception;

public class kindroidException extends Exception {
    private static final long serialVersionUID = 1L;

    private String mExtra;

    public kindroidException(String detailMessage) {
        super(detailMessage);
    }

    public kindroidException(String detailMessage, String extra) {
        super(detailMessage);
        mExtra = extra;
    }

    public String getExtra() {
        return mExtra;
    }
}
