/*
 * Static helpers for the app's cloud setup. Server URLs are stored in shared preferences as one
 * string joined with semicolons and read back the same way. One hostname resolver is shared, and
 * one server resolver is cached per master URL. Other helpers read a device identifier, build the
 * RSA app key from a constant, and split or join URIs. The static resolvers and the cache live as
 * long as the class is loaded and are shared by all callers.
 */
package com.VelreRel.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.renvidex.Const;
import com.quarotec.cloudtalk.CloudHostnameResolver;
import com.quarotec.cloudtalk.CloudServerResolver;
import com.quarotec.cloudtalk.client.CloudTalkDeviceClient;
import com.quarotec.cloudtalk.client.CloudTalkPrivateKey;
import com.quarotec.cloudtalk.client.CloudTalkRsaPrivateKey;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
    private static final Logger log = LoggerFactory.getLogger(Util.class);
    /**
     * Created once, with its own cached thread pool, when the class loads. The no-argument
     * getResolver returns it.
     */
    private static CloudHostnameResolver resolver = new CloudHostnameResolver(
            Executors.newCachedThreadPool());
    /**
     * TreeMap looks keys up with URI.compareTo. Entries are only ever added, so each master URL
     * keeps its resolver for the life of the process.
     */
    private static Map<URI, CloudServerResolver> serverResolvers = new TreeMap<URI, CloudServerResolver>();

    /**
     * Saves the cloud server URLs.
     * @param prefs The shared preferences.
     * @param urls The URLs.
     */
    public static void saveServerUrls(SharedPreferences prefs, URI[] urls) {
        // urls must hold at least one element, because urls[0] is read unconditionally. For
        // example, [a, b] is stored as "a;b".
        StringBuffer sb = new StringBuffer();
        sb.append(urls[0]);
        for (int i = 1; i < urls.length; i++) {
            sb.append(';').append(urls[i]);
        }
        // commit() writes synchronously before returning.
        prefs.edit().putString("pref_server_urls", sb.toString()).commit();
    }

    /**
     * Gets the configured server URLs.
     * @param prefs The shared preferences.
     * @return The URLs.
     */
    public static URI[] getServerUrls(SharedPreferences prefs) {
        URI[] uris = null;
        // Returns null when nothing was ever saved. StringTokenizer skips empty tokens, so "a;;b"
        // yields two URIs. A malformed token makes URI.create throw IllegalArgumentException.
        String string = prefs.getString("pref_server_urls", null);
        if (string != null) {
            StringTokenizer st = new StringTokenizer(string, ";");
            ArrayList<URI> urls = new ArrayList<URI>();
            while (st.hasMoreTokens()) {
                urls.add(URI.create(st.nextToken()));
            }
            return urls.toArray(new URI[urls.size()]);
        }
        return uris;
    }

    /**
     * Gets the hostname resolver.
     * @return The hostname resolver.
     */
    public static CloudHostnameResolver getResolver() {
        return resolver;
    }

    /**
     * Gets a server resolver.
     * @param masterUrl The master server URL.
     * @param timeout The timeout.
     * @return The server resolver.
     */
    public static CloudServerResolver getResolver(URI masterUrl, int timeout) {
        log.warn("Getting server resolver: " + masterUrl);
        // The timeout is used only when the resolver is first created for this URL. Later calls
        // with another timeout get the cached resolver unchanged.
        CloudServerResolver resolver = serverResolvers.get(masterUrl);
        if (resolver == null) {
            resolver = new CloudServerResolver(Executors.newCachedThreadPool(), 
              new CloudTalkDeviceClient(masterUrl, "/device", timeout));
            serverResolvers.put(masterUrl, resolver);
        }
        return resolver;
    }

    /**
     * Gets the phone's serial number, or the WiFi MAC address if no serial is available.
     * @param context The execution context.
     * @return The serial number.
     */
    public static String getSerial(Context context) {
        String serial = null;
        // SERIAL is read by reflection and only on API level 9 or later. If that fails or yields
        // null, the Wi-Fi MAC address is tried next. null is returned if both fail.
        if (Build.VERSION.SDK_INT >= 9) {
            try {
                Field field = Build.class.getField("SERIAL");
                serial = (String) field.get(null);
            } catch (Exception ex) {
                log.error("Failed to get serial from Build.", ex);
            }
        }
        if (serial == null) {
          try {
              WifiManager manager = (WifiManager) context
                      .getSystemService(Context.WIFI_SERVICE);
              serial = manager.getConnectionInfo().getMacAddress();
          } catch (Exception ex) {
              log.error("Failed to get WiFi MAC address.", ex);
          }
        }
        return serial;
    }

    /**
     * Creates the AppKey.
     * @return The AppKey.
     * @throws RuntimeException if the AppKey cannot be created.
     */
    public static CloudTalkPrivateKey createAppKey() {
        // Const.APPKEY must split on ":" into exactly two hex strings. Each string is decoded to
        // bytes and passed in order to CloudTalkRsaPrivateKey.
        StringTokenizer st = new StringTokenizer(Const.APPKEY, ":");
        if (st.countTokens() != 2) {
            throw new RuntimeException("Invalid AppKey: " + Const.APPKEY);
        }
        try {
            return new CloudTalkRsaPrivateKey(Hex.decodeHex(st.nextToken()
                    .toCharArray()), Hex.decodeHex(st.nextToken()
                    .toCharArray()));
        } catch (Exception ex) {
            // Hex.decodeHex fails on an odd length or a non-hex character, and that failure is
            // rethrown here as a RuntimeException.
            throw new RuntimeException("Failed to create user client.", ex);
        }
    }

    /**
     * Creates a URL based on a device URI and a path.
     * 
     * @param baseUrl
     *            The device URI.
     * @param path
     *            The path.
     * @return The URI.
     */
    public static URI createURL(URI baseUrl, String path) {
        String string = baseUrl.toString();
        return path.startsWith("/") ? string.endsWith("/") ? URI
                .create(string + path.substring(1)) : URI.create(string + path)
                : string.endsWith("/") ? URI.create(string + path) : URI
                        .create(string + "/" + path);
    }

    /**
     * Gets the base URL for a given URL.
     * 
     * @param url
     *            The URL.
     * @return The URI.
     * @throws URISyntaxException
     *             if the URL cannot be converted to a URI.
     */
    public static URI baseURL(URL url) throws URISyntaxException {
        // URL.toURI throws URISyntaxException when the URL is not a valid URI.
        return baseURL(url.toURI());
    }

    /**
     * Gets the base URI for a given URI.
     * 
     * @param url
     *            The URI.
     * @return The base URI.
     */
    public static URI baseURL(URI url) {
        StringBuffer sb = new StringBuffer();
        sb.append(url.getScheme()).append("://");
        if (url.getUserInfo() != null) {
            sb.append(url.getUserInfo()).append("@");
        }
        sb.append(url.getHost());
        // getPort returns -1 when the URI names no port, and then no ":port" part is added.
        if (url.getPort() != -1) {
            sb.append(":").append(url.getPort());
        }
        return URI.create(sb.toString());
    }

    /**
     * Gets the relative URL from a URL.
     * 
     * @param url
     *            The URL.
     * @return The relative URL.
     */
    public static String relativeUri(URL url) throws URISyntaxException {
        return relativeUri(url.toURI());
    }

    /**
     * Gets the relative URI from a URI.
     * 
     * @param url
     *            The URI.
     * @return The relative URI.
     */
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
}
