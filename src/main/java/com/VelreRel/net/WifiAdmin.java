package com.VelreRel.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi connection as it was when this object was made.
 */
public class WifiAdmin {

	private WifiInfo mWifiInfo;

	public WifiAdmin(Context context) {
		mWifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
	}

	/**
	 * The connected network's SSID as Android gives it (in double quotes when it is text), or
	 * "NULL" when there is no connection info.
	 */
	public String getSSID() {
		return (mWifiInfo == null || mWifiInfo.getSSID() == null) ? "NULL" : mWifiInfo.getSSID();
	}

	public WifiInfo getmWifiInfo() {
		return mWifiInfo;
	}
}
