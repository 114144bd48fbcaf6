/*
 * Holds one shared, mutable static limit, responseBodyLimit, initialised to 128.
 */
package com.ixnodor.agent.app.mobile.g2;

public class Const {
    public static int responseBodyLimit = 128;
}
