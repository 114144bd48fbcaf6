/*
 * Checked kindroidException subtype that carries only a message; HttpApi's JSON post and request
 * methods declare it.
 */
package com.VelreRel.exception;

public class kindroidCredentialsException extends kindroidException {
    private static final long serialVersionUID = 1L;

    public kindroidCredentialsException(String detailMessage) {
        super(detailMessage);
    }
}
