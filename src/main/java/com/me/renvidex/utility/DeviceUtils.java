package com.me.renvidex.utility;

import android.content.Context;

import com.VelreRel.utils.Utils;

/**
 * Device identity for the analytics records and the messaging client id.
 */
public class DeviceUtils {

	/**
	 * The phone's IMEI from the TelephonyManager, as utils.Utils.getIMEI reads it.
	 */
	public static String getMobileImei(Context context) {
		return Utils.getIMEI(context);
	}
}
