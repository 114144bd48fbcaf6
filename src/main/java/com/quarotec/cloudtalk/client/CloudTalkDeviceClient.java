/*
 * Wraps the device-facing JSON calls of the service. Each method builds a JSON body, posts it
 * through the inherited execute with the configured timeout, and maps named response fields into
 * result objects. authenticate returns a nonce, and register returns a token and a messaging
 * transport. resolve, subscribe and unsubscribe carry the caller's uid and token in the query
 * string, while the body names the target. JSON build or parse failures become CloudTalkException,
 * and so does a null response everywhere except unsubscribe.
 */
package com.quarotec.cloudtalk.client;

import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.util.UrlQueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CloudTalkDeviceClient extends CloudTalkJsonClient {

	/** The base URL. */
	private final URI baseUrl;

	/**
	 * Path appended verbatim to baseUrl to form the URI given to the parent; it is kept separately
	 * so registrations can record the bare baseUrl.
	 */
	private final String context;

	/** The timeout in ms. */
	protected int timeout;

	/**
	 * Instantiates a new client.
	 * @param baseUrl The base URL.
	 */
	public CloudTalkDeviceClient(URI baseUrl, String context, int timeout) {
		// The base URI's string and the context are concatenated with no separator inserted, so
		// any slash between them must already be in one of the two.
		super(URI.create(baseUrl + context));
		this.baseUrl = baseUrl;
		this.context = context;
		this.timeout = timeout;
	}

	public URI getBaseUrl() {
		return baseUrl;
	}

	public String getContext() {
		return context;
	}
	
	/**
	 * Authenticates a device.
	 * @param uid The UID.
	 * @throws CloudTalkException
	 */
	public String authenticate(String uid) throws CloudTalkException {
		log.info("Authenticating: " + uid);
		// Create data
		JSONObject data = new JSONObject();
		try {
			data.put("uid", uid);
		} catch (JSONException ex) {
			throw new CloudTalkException("Failed to prepare request.", ex);
		}
		
		JSONObject res = this.execute("POST", "/authenticate", data, this.timeout);
		if (res == null) {
			throw new CloudTalkException("No response data.");
		}
		try {
			// A missing nonce field becomes a CloudTalkException wrapping the JSONException.
			return res.getString("nonce");
		} catch (JSONException ex) {
			throw new CloudTalkException("Failed to process response.", ex);
		}
	}

	/**
	 * Registers a device.
	 * @param uid The UID.
	 * @param signature The signature.
	 * @param brand The brand.
	 * @param model The model.
	 * @param serial The serial number.
	 * @param httpInterface The HTTP interface.
	 * @throws CloudTalkException
	 */
	public CloudTalkRegistration register(String uid, String signature, String brand, 
			String model, String serial, CloudTalkDevice.EndpointInterface httpInterface,String qid)
			throws CloudTalkException {
		log.info("Registering: " + uid);
		// Create data
		JSONObject data = new JSONObject();
		try {
			data.put("uid", uid);
			data.put("signature", signature);
			data.put("brand", brand);
			data.put("model", model);
			data.put("serial", serial);
			// The http object is sent only when an endpoint is given; with null the key is left
			// out entirely.
			if (httpInterface != null) {
				JSONObject http = new JSONObject();
				http.put("port", httpInterface.getPort());
				http.put("uri", httpInterface.getUri());
				data.put("http", http);
			}
			// type is fixed to app for every registration made through this client.
			data.put("type", "app");
			data.put("qid", qid);
		} catch (JSONException ex) {
			throw new CloudTalkException("Failed to prepare request.", ex);
		}
		
		// Register
		JSONObject res = this.execute("POST",  "/register", data, this.timeout);
		if (res == null) {
			throw new CloudTalkException("No response data.");
		}
		try {
			// If messaging, token, or the messaging server, url or uid field is missing, the whole
			// registration fails; a malformed url string makes URI.create throw
			// IllegalArgumentException, which is not caught here.
			JSONObject trans = res.getJSONObject("messaging");
			CloudTalkRegistration registration = new CloudTalkRegistration();
			// The registration records the bare baseUrl, not baseUrl plus context.
			registration.setUrl(this.baseUrl);
			registration.setToken(res.getString("token"));
			registration.setTransport(new CloudTalkTransport(trans.getString("server"), 
					URI.create(trans.getString("url")), trans.getString("uid")));
			return registration;
		} catch (JSONException ex) {
			throw new CloudTalkException("Failed to process response.", ex);
		}
	}

	/**
	 * Resolves a device's location.
	 * @param uid The UID.
	 * @param token The secret token.
	 * @param targetUid The UID of the remote device.
	 * @throws CloudTalkException
	 */
	public CloudTalkAccessInterface resolve(String uid, String token, String targetUid) throws CloudTalkException {
		log.info("Resolving device location: " + targetUid);
		// Create data
		JSONObject data = new JSONObject();
		try {
			data.put("uid", targetUid);
		} catch (JSONException ex) {
			throw new CloudTalkException("Failed to prepare request.", ex);
		}
		
		// Resolve
		String uri = UrlQueryBuilder.create().add("uid", uid).add("token", token).build("/resolve");
		JSONObject res = this.execute("POST", uri, data, this.timeout);
		if (res == null) {
			throw new CloudTalkException("No response data.");
		}
		CloudTalkDevice.EndpointInterface httpInterface = null;
		try {
			// Read HTTP data
			JSONObject http = res.optJSONObject("http");
			if (http != null) {
				httpInterface = new CloudTalkDevice.EndpointInterface(
						http.getInt("port"), http.getString("uri"));
			}
			// Unlike register, the transport fields sit at the top level of the response rather
			// than under messaging.
			return new CloudTalkAccessInterface(new CloudTalkTransport(res.getString("server"), 
					URI.create(res.getString("url")), res.getString("uid")), httpInterface);
		} catch (JSONException ex) {
			throw new CloudTalkException("Failed to process response.", ex);
		}
	}

	/**
	 * Resolves the URL of a messaging server.
	 * @param uid The UID.
	 * @param token The secret token.
	 * @param name The name of the server.
	 */
	public URI resolveServer(String uid, String token, String name) throws CloudTalkException {
		log.info("Resolving messaging server URL: " + name);
		// Create data
		JSONObject data = new JSONObject();
		try {
			// Unlike resolve and subscribe, this call sends uid and token in the body and uses no
			// query string.
			data.put("uid", uid);
			data.put("token", token);
			data.put("name", name);
		} catch (JSONException ex) {
			throw new CloudTalkException("Failed to prepare request.", ex);
		}
		
		// Resolve
		String uri = "/resolveUrl";
		JSONObject res = this.execute("POST", uri, data, this.timeout);
		if (res == null) {
			throw new CloudTalkException("No response data.");
		}
		try {
			return URI.create(res.getString("url"));
		} catch (JSONException ex) {
			throw new CloudTalkException("Failed to process response.", ex);
		}
	}
	
	/**
	 * Subscribes the caller to a target device, authenticating through the query string as resolve
	 * does, and returns the key, server name and URL from the response; unsubscribe later sends
	 * that key.
	 */
	public CloudTalkSubscription subscribe(String uid, String token, String targetUid) throws CloudTalkException {
		log.info("Subcribing device: " + targetUid);
		// Create data
		JSONObject data = new JSONObject();
		try {
			data.put("uid", targetUid);
		} catch (JSONException ex) {
			throw new CloudTalkException("Failed to prepare request.", ex);
		}
		
		// Subscribe
		String uri = UrlQueryBuilder.create().add("uid", uid).add("token", token).build("/subscribe");
		JSONObject res = this.execute("POST", uri, data, this.timeout);
		if (res == null) {
			throw new CloudTalkException("No response data.");
		}
		try {
			return new CloudTalkSubscription(res.getString("key"), res.getString("server"), 
					URI.create(res.getString("url")));
		} catch (JSONException ex) {
			throw new CloudTalkException("Failed to process response.", ex);
		}
	}

	/**
	 * Sends the subscription key with query-string credentials; the response is discarded, so a
	 * null result is not treated as an error here.
	 */
	public void unsubscribe(String uid, String token, String key) throws CloudTalkException {
		log.info("Unsubcribing: " + key);
		// Create data
		JSONObject data = new JSONObject();
		try {
			data.put("key", key);
		} catch (JSONException ex) {
			throw new CloudTalkException("Failed to prepare request.", ex);
		}
		
		// Unsubscribe
		String uri = UrlQueryBuilder.create().add("uid", uid).add("token", token).build("/unsubscribe");
		this.execute("POST", uri, data, this.timeout);
	}

	/**
	 * Fetches the relay server list; every entry must carry name and url, and a single bad entry
	 * fails the whole call instead of being skipped. An empty servers array yields an empty list.
	 */
	public List<CloudTalkServer> getRelayServers(String uid, String token) throws CloudTalkException {
		log.info("Getting relay servers.");
		// Create data
		JSONObject data = new JSONObject();
		try {
			data.put("uid", uid);
			data.put("token", token);
		} catch (JSONException ex) {
			throw new CloudTalkException("Failed to prepare request.", ex);
		}
		
		// Execute
		String uri = "/getRelayServerList";
		JSONObject res = this.execute("POST", uri, data, this.timeout);
		if (res == null) {
			throw new CloudTalkException("No response data.");
		}
		// Process
		try {
			JSONArray array = res.getJSONArray("servers");
			ArrayList<CloudTalkServer> servers = new ArrayList<CloudTalkServer>(array.length());
			for (int i = 0;i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CloudTalkServer server = new CloudTalkServer();
				server.setName(json.getString("name"));
				server.setUrl(URI.create(json.getString("url")));
				servers.add(server);
			}
			return servers;
		} catch (JSONException ex) {
			throw new CloudTalkException("Failed to process response.", ex);
		}
	}

}
