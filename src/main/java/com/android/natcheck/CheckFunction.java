/*
 * Picks a local non-loopback IPv4 address and passes it, with the given server address and port,
 * to the native GetType from the NATCheck library, returning its integer result as the NAT type.
 * The result is 1 without calling native code when no such address exists, and stays 0 if
 * interface enumeration throws.
 */
package com.android.natcheck;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class CheckFunction {
	public CheckFunction() {

	}

	public static int getNATType(String s1IP, int port) {
		int NATType = 0;
		Log.i("VIDEO", "getNATType start");
		try {
			String localIP = null;
			// The break leaves only the inner loop, so scanning goes on and localIP ends as the
			// first IPv4 address of the last interface that has one.
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							localIP = inetAddress.getHostAddress();
							break;
						}
					}
				}
			}
			Log.i("VIDEO", "getNATType 1");
			Log.i("VIDEO", "s1IP:" + s1IP);
			Log.i("VIDEO", "port:" + port);
			Log.i("VIDEO", "localIP:" + localIP);
			
			if (localIP != null) {
				NATType = GetType(s1IP, port, localIP);
			} else
				NATType = 1;
			Log.i("VIDEO", "getNATType end type:" + NATType);
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return NATType;
	}

	public static native String GetPublicIP();

	public static native int GetType(String s1IP, int port, String localIP);

	public static native void init();

	static {

		// A load failure is only printed, so the class still loads but any native call then throws
		// UnsatisfiedLinkError.
		try {
			System.loadLibrary("NATCheck");
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary(NATCheck)," + ule.getMessage());
		}
	}
}
