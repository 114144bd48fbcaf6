/*
 * Reads device, app and network details as strings for analytics. Manufacturer, model, OS version,
 * version code, device ID and IMSI are cached in static fields once a non-blank value is read, and
 * a blank or failed read is stored as "" so the next call tries again. Phone-state and location
 * reads first ask hasPermission, which checks at runtime on API 23 and later. getDns and getMask
 * both run getprop and scan its lines. getIp expects a network type such as element 1 of
 * NetworkHelper.getNetworkTypes, which is "WIFI" on Wi-Fi.
 */
package com.nordetra.analytics.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.nordetra.analytics.FileStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 获取设备的相关信息，其中部分信息除了相关权限（如：手机识别码）外均可获取
 */
public final class DeviceUtils2 {

	/**
	 * 手机厂商名称
	 */
	private static String manufacturer = "";

	/**
	 * 手机型号
	 */  
	private static String model = "";

	/**
	 * 手机系统版本号
	 */
	private static String osVersion = "";

	/**
	 * 应用的versionCode
	 */
	private static String versionCode = "";
	
	/**
	 * 手机识别码
	 */
	private static String deviceId = "";
	
	/**
	 * 手机用户识别码(IMSI)
	 */
	private static String subscriberId = "";

	/**
	 * 正则表达式，用来判断是否是正确的IP地址
	 */
	private static final Pattern ipPattern = Pattern.compile("^(([1-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){1}(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){2}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

	/**
	 * 获取手机厂商
	 * 
	 * @return String 返回手机厂商
	 */
	public static String getManufacturer() {
		// The assignment sits inside the second isBlank, so Build.MANUFACTURER is read only while
		// the cache is blank; a null or whitespace value is replaced by "" so callers never get
		// null.
		if (isBlank(manufacturer) && isBlank(manufacturer = Build.MANUFACTURER)) {
			manufacturer = "";
		}
		return manufacturer;
	}
	
	/**
	 * 获取手机型号
	 * 
	 * @return String 返回手机型号
	 */
	
	public static String getDeviceModel() {
		// Same caching as getManufacturer: Build.MODEL is read only while the cache is blank, and
		// null becomes "".
		if (isBlank(model) && isBlank(model = Build.MODEL)) {
			model = "";
		}
		return model;
	}
	
	/**
	 * 获取手机系统版本号
	 * 
	 * @return String 返回手机系统版本号
	 */
	public static String getOsVersion() {
		// Same caching for Build.VERSION.RELEASE.
		if (isBlank(osVersion) && isBlank(osVersion = Build.VERSION.RELEASE)) {
			osVersion = "";
		}
		return osVersion;
		
	}
	
	/**
	 * 获取应用程序的版本号
	 * 
	 * @param context
	 * 		应用程序上下文对象
	 * @return String 返回应用程序的版本号
	 */
	public static String getClientVersion(Context context) {
		if(isBlank(versionCode)){
			try {
				// versionCode is an int, so concatenation turns 12 into "12"; if the package
				// lookup throws, the stack trace is printed and the field stays blank for a retry.
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "";
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(isBlank(versionCode))
				versionCode = "";
		}
		return "" + versionCode;// 版本号
	}
	
	/**
	 * 获取设备唯一识别码
	 * 
	 * @param context
	 * 		应用程序上下文对象
	 * @return String 返回设备唯一识别码
	 */
	public static String getDeviceId(Context context) {
		// Short-circuit order matters: a cached ID is returned without a permission check, and
		// without READ_PHONE_STATE the platform is not queried and "" is returned. A null from
		// getDeviceId is stored as "".
		if(isBlank(deviceId) && hasPermission(context, "android.permission.READ_PHONE_STATE") && isBlank(deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()))
			deviceId = "";
		return deviceId;
	}
	
	/**
	 * 获取手机用户识别码(IMSI)
	 * 
	 * @param context
	 * 		应用程序上下文对象
	 * @return String 返回手机用户识别码
	 */
	public static String getImsi(Context context) {
		// Same order as getDeviceId, applied to the subscriber ID.
		if(isBlank(subscriberId) && hasPermission(context, "android.permission.READ_PHONE_STATE") && isBlank(subscriberId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId()))
			subscriberId = "";
		return subscriberId;
	}
	
	/**
	 * 获取设备本地IP地址
	 * 
	 * @return String 返回获取设备本地IP地址
	 */
	public static String getIp(Context context, String networkType) {
		try {
			// A null or blank network type returns "" without looking at any interface.
			if(isNotEmpty(networkType)) {
				if(networkType.equals("WIFI")){
					WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					// With Wi-Fi off, the method returns "" and does not fall back to scanning
					// interfaces.
					if (wifiMgr.isWifiEnabled()) {
						WifiInfo ifo = wifiMgr.getConnectionInfo();
						int ipInt = ifo.getIpAddress();
				        return String.format("%d.%d.%d.%d",  (ipInt & 0xff),(ipInt >> 8 & 0xff),(ipInt >> 16 & 0xff),(ipInt >> 24 & 0xff)); 
					}
				}else{
					// Any other non-blank type scans every interface and returns the first address
					// that passes both tests, in the order the enumerations give them.
					for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {  
						NetworkInterface intf = en.nextElement();  
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {  
							InetAddress inetAddress = enumIpAddr.nextElement();  
							if (!inetAddress.isLoopbackAddress() && ipPattern.matcher(inetAddress.getHostAddress()).matches()) {  
								return inetAddress.getHostAddress().toString();
							}  
						}  
					}
				}
			}
		} catch (SocketException ex) {}
		// Reached when the type is blank, Wi-Fi is off, nothing matched, or the interface
		// enumeration threw SocketException.
		return "";
	}
	
	/**
	 * 获取设备网关DNS服务器
	 * 
	 * @return String 返回获取设备网关DNS服务器地址
	 */
	public static String getDns() {
		String dns = "";
		try {
			BufferedReader bufferedreader;
			StringTokenizer st = null;
			// getprop prints one property per line in the form "[key]: [value]".
			java.lang.Process p = (Runtime.getRuntime().exec("getprop"));
			InputStream inputstream = p.getInputStream();
			InputStreamReader inputstreamreader = null;
			inputstreamreader = new InputStreamReader(inputstream);
			bufferedreader = new BufferedReader(inputstreamreader);
			String line = null;
			while((line = bufferedreader.readLine()) != null){
				// Splitting on ':' makes the first token the bracketed key and the second the text
				// after the first colon up to the next one.
				st = new StringTokenizer(line, ":");
				String token = st.nextToken();
				// indexOf matches any key containing "net.dns", such as net.dns1 or net.dns2, so
				// the first well-formed value among them wins.
				if ((token.indexOf("net.dns") >= 0)) {
					token = st.nextToken();
					dns = token.replaceAll("[ \\[\\]]", "");
					// Accepts four dot-separated digit groups without a range check, or a
					// lowercase hex form with colons; any other value keeps the scan going.
					if (dns.matches("^\\d+(\\.\\d+){3}$") || dns.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$")) {
						return dns;
					}
				}
			}
			// 没有找到格式正确的地址
			dns = "";
		} catch (Exception ex) {
			// Any failure, from starting the process to reading its output, yields "".
			dns = "";
		}
		return isBlank(dns) ? "":dns;
	}
	
	/**
	 * 获取设备子网掩码
	 * 
	 * @return String 返回获取设备子网掩码
	 */
	public static String getMask() {
		// Uses the same getprop parsing as getDns, but only for the dhcp.eth0.mask property.
		String mask = "";
		try {
			BufferedReader bufferedreader;
			StringTokenizer st = null;
			java.lang.Process p = (Runtime.getRuntime().exec("getprop"));
			InputStream inputstream = p.getInputStream();
			InputStreamReader inputstreamreader = null;
			inputstreamreader = new InputStreamReader(inputstream);
			bufferedreader = new BufferedReader(inputstreamreader);
			String line = null;
			while((line = bufferedreader.readLine()) != null) {
				st = new StringTokenizer(line, ":");
				String token = st.nextToken();
				if ((token.indexOf("dhcp.eth0.mask") >= 0)) {
					token = st.nextToken();
					mask = token.replaceAll("[ \\[\\]]", "");
					if (mask.matches("^\\d+(\\.\\d+){3}$") || mask.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$")) {
						return mask;
					}
				}
			}
			// 没有找到格式正确的掩码
			mask = "";
		} catch (Exception ex) {
			mask = "";
		}
		return isBlank(mask) ? "" : mask;
	}

	/**
	 * 判断字符串是否含有有效字符
	 * 
	 * @param str
	 * 		需要判断的字符串
	 * @return 
	 * 		含有有效字符个数大于0返回false;否则返回true
	 */
	public static boolean isBlank(String str) {
		// Whitespace-only counts as blank: "  " trims to length 0 and gives true.
		return str == null || str.trim().length() == 0;
	}
	
	/**
	 * 判断字符串是否含有有效字符
	 * 
	 * @param str
	 * 		需要判断的字符串
	 * @return 
	 * 		含有有效字符个数大于0返回true;否则返回false
	 */
	public static boolean isNotEmpty(String str) {
		// Exact negation of isBlank, so null and "  " both give false.
		return str != null && str.trim().length() != 0;
	}
	
	/**
	 * 校验URL是否可以访问
	 * 
	 * @param url
	 * 		需要校验的URL
	 * @return 
	 * 		true:可以访问;false:不可以访问
	 */
	public static boolean ping(String url){
		HttpURLConnection connection = null;
		// The loop runs only for i = 0, so the URL is tried once.
		for( int i = 0;i <= 0;i++) {
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				// Connecting and reading are each limited to 5000 ms.
				connection.setReadTimeout(5000);
				connection.setConnectTimeout(5000);
				
				// Only status 200 returns true; any other code, including other 2xx codes, falls
				// through to false.
				if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					return true;
			} catch (Exception e) {
				FileStore.logInfo("analytics", e.toString());
			}finally{
				// The finally block runs on the early return too, so the connection is
				// disconnected in every case; exceptions such as a malformed URL are logged and
				// give false.
				try{ if(connection != null) connection.disconnect(); }catch(Exception e){ FileStore.logInfo("analytics", e.toString()); }
			}
		}
		
		return false;
	}
	
	/**
	 * 生成一UUID
	 * 
	 * @param defaultValue
	 * 		追加在去掉-的UUID之后的字符串
	 * @return String 返回生成的UUID字符串
	 */
	public static String getDuuid(String defaultValue){
		String value = "";
		try {
			value = UUID.randomUUID().toString();
			// The 36-character UUID loses its four hyphens, leaving 32 hex characters; with
			// defaultValue "ab" the result is 34 characters, and a null defaultValue appends the
			// text "null".
			value = value.replaceAll("-", "");
			value += defaultValue;
		}
		catch (Exception e) {
			FileStore.logInfo("analytics", e.toString());
		}
		return value;
	}
	
	/**
	 * 获取网络连接位置区域码
	 * 
	 * @param context
	 * 		应用程序上下文对象
	 * @return String 返回获取网络连接位置区域码
	 */
    public static String getCellLac(Context context) {
    	String cellLac = "";
    	// Without ACCESS_COARSE_LOCATION the TelephonyManager is not queried and "" is returned.
    	if(hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")){
	    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cellLocation = tm.getCellLocation();
			if (cellLocation != null) {
				// GSM cells give the location area code and CDMA cells the network ID; any other
				// CellLocation type leaves "".
				if (cellLocation instanceof GsmCellLocation) {
					GsmCellLocation gsmCellLocation = (GsmCellLocation) tm.getCellLocation();
					cellLac = gsmCellLocation.getLac() + "";
				}
				else if (cellLocation instanceof CdmaCellLocation) {
					CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) tm.getCellLocation();
					cellLac = cdmaCellLocation.getNetworkId() + "";
				}
			}
			// A value of 0 is returned as "" rather than "0".
			if(cellLac.equals("0"))
				cellLac = "";
    	}
		return cellLac;
    }

	/**
	 * 获取网络连接基站编号
	 * 
	 * @param context
	 * 		应用程序上下文对象
	 * @return String 返回获取网络连接基站编号
	 */
    public static String getCellId(Context context) {
    	String cellId = "";
    	if(hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")){
	    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cellLocation = tm.getCellLocation();
			if (cellLocation != null) {
				// GSM cells give the cell ID and CDMA cells the base station ID; any other type
				// leaves "".
				if (cellLocation instanceof GsmCellLocation) {
					GsmCellLocation gsmCellLocation = (GsmCellLocation) tm.getCellLocation();
					cellId = gsmCellLocation.getCid() + "";
				}
				else if (cellLocation instanceof CdmaCellLocation) {
					CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) tm.getCellLocation();
					cellId = cdmaCellLocation.getBaseStationId() + "";
				}
			}
			// As in getCellLac, "0" is returned as "".
			if(cellId.equals("0"))
				cellId = "";
    	}
		return cellId;
    }
	
    /**
     * 获取Wifi的连接MAC地址
     * 
	 * @param context
	 * 		应用程序上下文对象
     * @return String 返回获取Wifi的连接MAC地址
     */
    public static String getWifiMacAddress(Context context){
    	WifiManager mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	// No permission check is made here; with Wi-Fi off, "" is returned without reading
    	// connection info.
    	if(mWifiManager.isWifiEnabled())
    		return mWifiManager.getConnectionInfo().getMacAddress();
    	return "";
    }
    
    /**
     * 获取接入Wifi的SSID
     * 
	 * @param context
	 * 		应用程序上下文对象
     * @return String 返回获取接入Wifi的SSID
     */
    public static String getWifiSsid(Context context) {
    	WifiManager mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	String ssid = "";
    	if(mWifiManager.isWifiEnabled())
    		ssid = mWifiManager.getConnectionInfo().getSSID();
    	// getSSID returns the name wrapped in double quotes, so every quote is removed:
    	// "\"Office\"" becomes Office. A quote inside the name is removed too, and a null SSID is
    	// returned as is.
    	return (isNotEmpty(ssid) && ssid.contains("\"")) ? ssid.replaceAll("\"", "") : ssid;
    }
    
	/**
	 * 调用该方法前需要先判断所需要使用的一些权限在当前应用是否获取
	 * 
	 * @param context
	 * 		应用程序上下文对象
	 * @param strPermission
	 * 		需要判断的权限
	 * @return boolean
	 * 		有该权限时返回true;否则返回false
	 */
	public static boolean hasPermission(Context context, String strPermission) {
		boolean hasPermission = true;
		// Below API 23 permissions are granted at install time, so true is returned without
		// checking.
		if (Build.VERSION.SDK_INT >= 23) {
			hasPermission = false;
			try {
				Class<?> c = context.getClass();
				if (c != null) {
					// checkSelfPermission is looked up on the context's runtime class with
					// getMethod, which also finds public inherited methods; any failure during
					// lookup or invoke logs the message and gives false.
					Method method = c.getMethod("checkSelfPermission", new Class[] { String.class });
					if (method != null) {
						Integer result = (Integer) method.invoke(context, new Object[] { strPermission});
						// Permission is granted only when the returned Integer equals
						// PERMISSION_GRANTED.
						if (result != null && result == PackageManager.PERMISSION_GRANTED)
							hasPermission = true;
					}
				}
			} catch (Exception e) {
				FileStore.logInfo("analytics", e.getMessage());
				hasPermission = false;
			}
		}
		return hasPermission;
	}
}
