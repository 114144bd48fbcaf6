/*
 * Holds one alert: type is one of the TYPE_ codes, ts a timestamp, plus image link and camera
 * serial and name.
 */
package com.VelreRel.data;

public class AlertMessage {
    public static final int TYPE_MOTION = 0;
    public static final int TYPE_SOUND = 1;
    public static final int TYPE_OFFLINE = 2;
    public int type;
    public long ts;
    public String imgUrl;
    public String camSN;
    public String camName;
}
