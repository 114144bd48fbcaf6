/*
 * One Wi-Fi access point entry held in public fields; inUse starts at 0.
 */
package com.VelreRel.data;

public class CameraWifiAP {
    public String ssid;
    public String bssid;
    public String security;
    public int signal;
    public int inUse = 0;
}
