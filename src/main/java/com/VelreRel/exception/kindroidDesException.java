/*
 * Checked kindroidException subtype that carries only a message; HttpApi's encrypted request and
 * reply paths declare it.
 */
package com.VelreRel.exception;

public class kindroidDesException extends kindroidException {
    private static final long serialVersionUID = 1L;

    public kindroidDesException(String detailMessage) {
        super(detailMessage);
    }
}
