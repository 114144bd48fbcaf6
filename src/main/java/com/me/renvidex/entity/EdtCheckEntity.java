/*
 * Keeps one process-wide integer in a public static field, which callers can read and write
 * directly or through the static accessors.
 */
package com.me.renvidex.entity;

public class EdtCheckEntity {
    public static int checkNum;

    public static int getCheckNum() {
        return checkNum;
    }

    public static void setCheckNum(int checkNum) {
        EdtCheckEntity.checkNum = checkNum;
    }
}
