/*
 * Static helpers shared across screens: they save and load the server URL list as one ';'-joined
 * preference, hold a process-wide hostname resolver and a per-master-URL cache of server
 * resolvers, split a URI into its base and relative parts, toggle password visibility, check
 * connectivity, and map Wi-Fi security descriptions to codes 0–5. The three getAuth overloads
 * share one code scheme: 0 none, 1 WEP, 2 WPA, 3 WPA2, 4 enterprise/EAP or 802.1X, 5 anything
 * else.
 */
package com.VelreRel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;

import com.VelreRel.data.Wifi;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudHostnameResolver;
import com.quarotec.cloudtalk.CloudServerResolver;
import com.quarotec.cloudtalk.client.CloudTalkDeviceClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
	private static final Logger log = LoggerFactory.getLogger(Utils.class);
	/**
	 * One hostname resolver for the whole process, backed by a cached thread pool.
	 */
	private static CloudHostnameResolver resolver = new CloudHostnameResolver(Executors.newCachedThreadPool());
	/**
	 * Filled lazily by getResolver(URI, int), one entry per master URL.
	 */
	private static Map<URI, CloudServerResolver> serverResolvers = new TreeMap<URI, CloudServerResolver>();

	public static void saveServerUrls(SharedPreferences prefs, URI[] urls) {
		StringBuffer sb = new StringBuffer();
		// The array must hold at least one URI; {a, b} is stored as "a;b".
		sb.append(urls[0]);
		for (int i = 1; i < urls.length; ++i)
			sb.append(';').append(urls[i]);

		prefs.edit().putString("pref_server_urls", sb.toString())
				.commit();
	}

	public static URI[] getServerUrls(SharedPreferences prefs) {
		// Returns null if nothing was saved; StringTokenizer skips empty parts, so "a;;b" yields
		// two URIs.
		String string = prefs.getString("pref_server_urls", null);
		if (string != null) {
			StringTokenizer st = new StringTokenizer(string, ";");
			ArrayList<URI> urls = new ArrayList<URI>();
			while (st.hasMoreTokens())
				urls.add(URI.create(st.nextToken()));
			return urls.toArray(new URI[urls.size()]);
		} else {
			return null;
		}
	}

	public static CloudHostnameResolver getResolver() {
		return resolver;
	}

	public static CloudServerResolver getResolver(URI masterUrl, int timeout) {
		log.warn("Getting server resolver: " + masterUrl);
		// On a cache hit the timeout is ignored: the first call for a URL fixes its client's
		// timeout.
		CloudServerResolver resolver = serverResolvers.get(masterUrl);
		if (resolver == null) {
			resolver = new CloudServerResolver(Executors.newCachedThreadPool(),
					new CloudTalkDeviceClient(masterUrl, "/device", timeout));
			serverResolvers.put(masterUrl, resolver);
		}
		return resolver;
	}

	public static URI baseURL(URL url) throws URISyntaxException {
		return baseURL(url.toURI());
	}

	public static URI baseURL(URI url) {
		StringBuffer sb = new StringBuffer();
		sb.append(url.getScheme()).append("://");
		if (url.getUserInfo() != null)
			sb.append(url.getUserInfo()).append("@");
		sb.append(url.getHost());
		// getPort returns -1 when the URI names no port, and then none is appended.
		if (url.getPort() != -1) {
			sb.append(":").append(url.getPort());
		}
		return URI.create(sb.toString());
	}

	public static String relativeUri(URL url) throws URISyntaxException {
		return relativeUri(url.toURI());
	}

	public static String relativeUri(URI url) {
		StringBuffer sb = new StringBuffer();
		sb.append(url.getPath());
		if (url.getQuery() != null) {
			sb.append('?').append(url.getQuery());
		}
		if (url.getFragment() != null) {
			sb.append('#').append(url.getFragment());
		}
		return sb.toString();
	}

	public static void togglePassword(EditText inputView,
			ImageView toggleIndicator) {
		int inputType = inputView.getInputType();
		// Clearing the password bit shows the text and the checked icon; setting it hides the text
		// again.
		if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
			inputType &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
			toggleIndicator.setImageResource(R.drawable.ic_show_password_checked);
		} else {
			inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			toggleIndicator.setImageResource(R.drawable.ic_show_password_default);
		}
		inputView.setInputType(inputType);
		// The cursor is placed back at the end after the input type changes.
		inputView.setSelection(inputView.getText().length());
	}
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True only when there is an active network and it reports itself connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	public static void showNetworkSettingDialog(final Context context, String message){
	}
	public static int getAuth(Wifi wifi)
	{
		// The order of these tests matters: "WPA2-Enterprise" gives 4, and "WPA2" must come before
		// "WPA", since "WPA2-PSK" also contains "WPA".
		if (wifi.getAUTH().contains("Enterprise") || wifi.getAUTH().contains("EAP"))
		{
			return 4;
		}
		else if (wifi.getAUTH().contains("WPA2"))
		{
			return 3;
		}
		else if (wifi.getAUTH().contains("WPA"))
		{
			return 2;
		}
		else if (wifi.getAUTH().contains("WEP"))
		{
			return 1;
		}
		else if (wifi.getAUTH().equals(""))
		{
			return 0;
		}
		return 5;
	}
	public static int getAuth(WifiConfiguration config)
	{
		    // Each branch needs all of its listed bits; the RSN branch is tested before the plain
		    // WPA-PSK branch, so a config with RSN and both ciphers gives 3.
		    if(config.allowedGroupCiphers.get(GroupCipher.TKIP) && config.allowedGroupCiphers.get(GroupCipher.CCMP) &&
		    		config.allowedKeyManagement.get(KeyMgmt.WPA_PSK) && config.allowedPairwiseCiphers.get(PairwiseCipher.TKIP)&&
		    		config.allowedPairwiseCiphers.get(PairwiseCipher.CCMP) && config.allowedProtocols.get(Protocol.RSN))
		    {
		    	return 3;
		    }
		    else if(config.allowedAuthAlgorithms.get(AuthAlgorithm.OPEN) && config.allowedGroupCiphers.get(GroupCipher.TKIP) &&
		    		config.allowedKeyManagement.get(KeyMgmt.WPA_PSK) && config.allowedPairwiseCiphers.get(PairwiseCipher.TKIP)&&
		    		config.allowedGroupCiphers.get(GroupCipher.CCMP) && config.allowedPairwiseCiphers.get(PairwiseCipher.CCMP))
		    {
		    	return 2;
		    }
		    else if(config.allowedAuthAlgorithms.get(AuthAlgorithm.SHARED) && config.allowedGroupCiphers.get(GroupCipher.WEP104) &&
		    		config.allowedGroupCiphers.get(GroupCipher.WEP40) && config.allowedGroupCiphers.get(GroupCipher.TKIP)&&
		    		config.allowedGroupCiphers.get(GroupCipher.CCMP) && config.allowedKeyManagement.get(KeyMgmt.NONE))
		    {
		    	return 1;
		    }
		    else if(config.allowedKeyManagement.get(KeyMgmt.NONE))
		    {
		    	return 0;
		    }
		    else if(config.allowedKeyManagement.get(KeyMgmt.IEEE8021X))
		    {
		    	return 4;
		    }
		    
		    return 5;
	  
			
	}	
	
	public static int getAuth(String auth)
	{
		// Same order and codes as getAuth(Wifi), applied to a raw security string.
		if (auth.contains("Enterprise") || auth.contains("EAP"))
		{
			return 4;
		}
		else if (auth.contains("WPA2"))
		{
			return 3;
		}
		else if (auth.contains("WPA"))
		{
			return 2;
		}
		else if (auth.contains("WEP"))
		{
			return 1;
		}
		else if (auth.equals(""))
		{
			return 0;
		}
		return 5;
	}
	
}
