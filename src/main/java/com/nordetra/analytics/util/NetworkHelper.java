/*
 * Classifies the active connection as a pair of strings: element 0 names it (WIFI, or the mobile
 * extra info in upper case) and element 1 gives its class (WIFI, 2G, 3G, 4G or ""). One lazily
 * created instance keeps the first non-null context it was given, and contexts passed later are
 * ignored.
 */
package com.nordetra.analytics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkHelper {
	private static NetworkHelper instance = null;
	private Context context;
	
	private NetworkHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * A null context returns null and creates nothing; synchronized so that concurrent first calls
	 * still create a single instance.
	 */
	public synchronized static NetworkHelper getInstance(Context context) {
		if (context == null) {
			return null;
		}

		if (instance == null) {
			instance = new NetworkHelper(context);
		}

		return instance;
	}
	
    public final String[] getNetworkTypes() {
        // Both entries stay "" when there is no ConnectivityManager, no connected network, a type
        // other than wifi or mobile, or any exception.
        String networkType[] = {"",""};
        try {
        	ConnectivityManager conMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if(conMgr != null){
	        	NetworkInfo info = conMgr.getActiveNetworkInfo();
	            if(info != null && info.isConnected()){
	            	if(info.getTypeName().equalsIgnoreCase("wifi")){
	            		networkType[0] = networkType[1] = "WIFI";
	            	}else if(info.getTypeName().equalsIgnoreCase("mobile")){
	            		// Extra info may be null, in which case it is kept as null and not
	            		// upper-cased.
	            		networkType[0] = info.getExtraInfo();
	            		if(DeviceUtils2.isNotEmpty(networkType[0]))
		            		networkType[0] = networkType[0].toUpperCase();
	            		switch(info.getSubtype()){
	            		case TelephonyManager.NETWORK_TYPE_CDMA:
	            		case TelephonyManager.NETWORK_TYPE_GPRS:       
	            		case TelephonyManager.NETWORK_TYPE_1xRTT:
	            		case TelephonyManager.NETWORK_TYPE_EDGE:
	            		case TelephonyManager.NETWORK_TYPE_IDEN:
	            			networkType[1] = "2G";
	            			break;
	            		case TelephonyManager.NETWORK_TYPE_UMTS:
	            		case TelephonyManager.NETWORK_TYPE_EVDO_0:     
	            		case TelephonyManager.NETWORK_TYPE_EVDO_A:
	            		case TelephonyManager.NETWORK_TYPE_EVDO_B:
	            		case TelephonyManager.NETWORK_TYPE_EHRPD:
	            		case TelephonyManager.NETWORK_TYPE_HSPA:
	            		case TelephonyManager.NETWORK_TYPE_HSDPA:
	            		case TelephonyManager.NETWORK_TYPE_HSUPA:
	            		case TelephonyManager.NETWORK_TYPE_HSPAP:
	            		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
		            		networkType[1] = "3G";
	            			break;
	            		case TelephonyManager.NETWORK_TYPE_LTE:
	            			networkType[1] = "4G";
	            			break;
	            		// Subtypes not listed above, including unknown or newer ones, leave the
	            		// class as "".
	            		default:
	            			networkType[1] = "";
	            			break;
	            		}
	            	}
	            }
	        }
        } catch (Exception ex) {}
        return networkType;
    }
}
