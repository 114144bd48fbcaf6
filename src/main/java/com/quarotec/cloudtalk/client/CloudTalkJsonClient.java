/*
 * Sends JSON requests through the inherited HTTP execution and turns the replies into JSONObjects
 * or status codes. Every request method follows the same path: it serialises the JSON body, copies
 * the headers, registers the request in pendingRequests, executes it, and then unregisters it in a
 * finally block, so that disconnect() on another thread can abort whatever is in flight. The
 * JSON-returning variants decrypt the response body with CloudDataEncrypt.DecryptAES before
 * parsing it. Socket timeouts become CloudTalkTimeoutException and other failures are wrapped in
 * CloudTalkException, each with method, uri and server url in the message. Cookies live in an
 * insertion-ordered map that callers fill and read directly.
 */
package com.quarotec.cloudtalk.client;

import com.quarotec.cloudencrypt.CloudDataEncrypt;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.CloudTalkHttpException;
import org.json.JSONException;
import org.json.JSONObject;
import com.quarotec.json.JSONTokener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * JSON request/response client.
 */
public class CloudTalkJsonClient extends CloudTalkHttpClient {
	/**
	 * JSON content type.
	 */
	protected static final String JSON_CONTENT_TYPE = "application/json;charset=utf-8";

	/**
	 * Cookie store.
	 */
	protected Map<String, String> cookies;

	/**
	 * Pending request list.
	 */
	protected LinkedList<CloudTalkHttpRequest> pendingRequests;

	/**
	 * Pending lock.
	 */
	protected Lock pendingLock;
    protected Lock lock ;
    protected Condition cond ;
    protected Lock requestLock ;
	/**
	 * Initialize client.
	 * @param url The server url.
	 */
	public CloudTalkJsonClient(URI url) {
		super(url);
        lock = new ReentrantLock();
        cond = lock.newCondition();
        requestLock = new ReentrantLock();

		// Within this class the list is read or changed only while pendingLock is held, so
		// disconnect() never iterates it while a request thread adds or removes an entry.
		pendingRequests = new LinkedList<CloudTalkHttpRequest>();
		pendingLock = new ReentrantLock();
		// LinkedHashMap keeps cookies in the order they were first added, so cookieSet() iterates
		// them in that order; adding an existing key again replaces its value without moving it.
		cookies = new LinkedHashMap<String, String>();
	}

	/**
	 * Initialize client.
	 * @param url The server url.
	 * @param timeToLive The time to live passed to the HTTP client.
	 */
	public CloudTalkJsonClient(URI url, int timeToLive) {
		// Differs from the other constructor only in passing timeToLive on to CloudTalkHttpClient.
		super(url, timeToLive);
        lock = new ReentrantLock();
        cond = lock.newCondition();
        requestLock = new ReentrantLock();

		pendingRequests = new LinkedList<CloudTalkHttpRequest>();
		pendingLock = new ReentrantLock();
		cookies = new LinkedHashMap<String, String>();
	}

	/**
	 * Add a cookie.
	 * @param key The cookie key.
	 * @param value The cookie value.
	 */
	public void addCookie(String key, String value) {
		cookies.put(key, value);
	}

	/**
	 * Get a cookie value.
	 * @param key The cookie key.
	 * @return The cookie value.
	 */
	@Override
	public String getCookie(String key) {
		return cookies.get(key);
	}

	/**
	 * Get a cookie set.
	 * @return The cookie set.
	 */
	public Set<Entry<String, String>> cookieSet() {
		// Returns the map's live entry view rather than a snapshot, so later addCookie calls show
		// up in it and removing an entry through it removes the cookie.
		return cookies.entrySet();
	}

	/**
	 * Disconnect client and abort all connections.
	 */
	public void disconnect() {
		pendingLock.lock();
		try {
			// The whole loop runs under pendingLock, so no request can register or unregister
			// mid-iteration; an abort that throws is logged and the remaining requests are still
			// aborted.
			for (CloudTalkHttpRequest req : pendingRequests) {
				try {
					req.abort();
				}
				catch(Exception ex) {
					log.error("Faild to close connection.", ex);
				}
			}
			// The executing threads' own finally blocks later find nothing to remove, and
			// List.remove then just returns false.
			pendingRequests.clear();
		}
		finally {
			pendingLock.unlock();
		}
	}

	/**
	 * Execute a request.
	 * @param method The request method.
	 * @param uri The request uri.
	 * @param data The request data.
	 * @param timeout The timeout setting.
	 * @return The response data.
	 * @throws CloudTalkException
	 */
	public JSONObject execute(String method, String uri, JSONObject data, int timeout) throws CloudTalkException {
		return execute(method, uri, null, data, timeout);
	}

	/**
	 * Execute a request.
	 * @param method The request method.
	 * @param uri The request uri.
	 * @param headers The request headers.
	 * @param data The request data.
	 * @param timeout The timeout setting.
	 * @return The response data.
	 * @throws CloudTalkException
	 */
	public JSONObject execute(String method, String uri, CloudTalkHttpHeaders headers, JSONObject data, int timeout) throws CloudTalkException {
		// Fixes the content type to UTF-8 JSON and turns both compression flags off.
		return execute(method, uri, headers, JSON_CONTENT_TYPE, data, false, false, timeout);
	}

	/**
	 * Execute a request.
	 * @param method The request method.
	 * @param uri The request uri.
	 * @param headers The request headers.
	 * @param contentType The data type.
	 * @param data The request data.
	 * @param outgoingCompression Outgoing compression switching.
	 * @param incomingCompression Incoming compression switching.
	 * @param timeout The timeout setting.
	 * @return The response code, or 0 if the request failed with an I/O error.
	 * @throws CloudTalkException
	 */
	public int executeForHttpcode(String method, String uri, CloudTalkHttpHeaders headers, String contentType, JSONObject data, boolean outgoingCompression, boolean incomingCompression, int timeout) throws CloudTalkException {

		// Check request data
		if (data != null) {
			log.debug("Executing: " + method + " " + uri + " with data: " + data);
		}
		else {
			log.debug("Executing: " +method + " " + uri + " without data.");
		}

		CloudTalkHttpRequest req = new CloudTalkHttpRequest(method, uri);
		if (data != null) {
			String json = data.toString();
			req.setEntity(contentType, json.getBytes());
		}

		if (headers != null) {
			for (Entry<String, String> header : headers.entrySet()) {
				req.putHeader(header.getKey(), header.getValue());
			}
		}

		pendingLock.lock();
		try {
			pendingRequests.add(req);
		}
		finally {
			pendingLock.unlock();
		}

		long t = 0;

		CloudTalkHttpResponse response = null;
		try {
			t = System.currentTimeMillis();
			// Only IOException is caught here: it is printed and leaves response null, which
			// yields 0, while the finally still unregisters the request.
			response = execute(req, timeout, true);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Release request
			pendingLock.lock();
			try {
				pendingRequests.remove(req);
			}
			finally {
				pendingLock.unlock();
			}
		}
		t = System.currentTimeMillis() - t;
		// Any HTTP status, including error codes, is returned as is; the response body is never
		// read.
		return response == null ? 0 : response.getCode();
	}

	/**
	 * Execute a request.
	 * @param method The request method.
	 * @param uri The request uri.
	 * @param headers The request headers.
	 * @param contentType The data type.
	 * @param data The request data.
	 * @param outgoingCompression Outgoing compression switching.
	 * @param incomingCompression Incoming compression switching.
	 * @param timeout The timeout setting.
	 * @return The response data.
	 * @throws CloudTalkException
	 */
	public JSONObject executeForLogin2(String method, String uri, CloudTalkHttpHeaders headers, String contentType, JSONObject data, boolean outgoingCompression, boolean incomingCompression, int timeout) throws CloudTalkException {
		// Check request data
		if (data != null) {
			log.debug("Executing: " + method + " " + uri + " with data: " + data);
		}
		else {
			log.debug("Executing: " + method + " " + uri + " without data.");
		}

		JSONObject res = null;
		long t = 0;

		try {
			// Prepare request
			CloudTalkHttpRequest req = new CloudTalkHttpRequest(method, uri);
			if (data != null) {
				String json = data.toString();
				req.setEntity(contentType, json.getBytes());
			}
			if (headers != null) {
				for (Entry<String, String> header : headers.entrySet()) {
					req.putHeader(header.getKey(), header.getValue());
				}
			}

			// Preserve request
			pendingLock.lock();
			try {
				pendingRequests.add(req);
			}
			finally {
				pendingLock.unlock();
			}

			try {
				// Execute request
				t = System.currentTimeMillis();
				CloudTalkHttpResponse response = execute(req, timeout, true);
				t = System.currentTimeMillis() - t;


				// Check response data
				if (response.getCode() != 200) {
					// A non-200 reply is not treated as an error: its body is decoded as UTF-8,
					// parsed as plain JSON without DecryptAES, and returned early, which skips the
					// response debug log. If that body is not valid JSON, the JSONException is
					// wrapped in CloudTalkException by the outer catch.
					String body = new String(response.getEntity(), "UTF-8");
					log.error("http != 200 return obj=" + body,"UTF-8");
					res = new JSONObject(body);
					return res;
				}
				// A 200 reply with no entity leaves res null, and null is what the method returns.
				if (response.getEntity() != null) {
					try {
						if (incomingCompression) {
							// The entity is decrypted first and the resulting plaintext bytes are
							// parsed; a parse failure logs the raw entity, not the plaintext, and
							// rethrows into the general catch.
							res = new JSONObject(new JSONTokener(new ByteArrayInputStream(CloudDataEncrypt.DecryptAES(response.getEntity()))));
						}
						else {
							res = new JSONObject(new JSONTokener(new ByteArrayInputStream(CloudDataEncrypt.DecryptAES(response.getEntity()))));
						}
					}
					catch (JSONException ex) {
						log.error("Invalid JSON format: " + new String(response.getEntity(), "UTF-8"));
						throw ex;
					}
				}
			}
			finally {
				// Release request
				pendingLock.lock();
				try {
					// Runs whether execution returned early, threw or completed, so a finished
					// request never stays in the list for disconnect() to abort.
					pendingRequests.remove(req);
				}
				finally {
					pendingLock.unlock();
				}
			}
		}
		catch(SocketTimeoutException ex) {
			// SocketTimeoutException is caught before the general Exception clause so that
			// timeouts keep their own type, which callers catching CloudTalkException still
			// receive.
			throw new CloudTalkTimeoutException("Timed out: " + method + " " + uri + " (" + getUrl() + ")", ex);
		}
		catch(Exception ex) {
			throw new CloudTalkException("Failed to execute: " + method + " " + uri + " (" + getUrl() + ")" ,ex );
		}

		//Log
		log.debug("Responsed: " + res + " [" + t + " ms]");

		// Return the resulted data
		return res;
	}

	/**
	 * Execute a request.
	 * @param method The request method.
	 * @param uri The request uri.
	 * @param headers The request headers.
	 * @param contentType The data type.
	 * @param data The request data.
	 * @param outgoingCompression Outgoing compression switching.
	 * @param incomingCompression Incoming compression switching.
	 * @param timeout The timeout setting.
	 * @return The response data.
	 * @throws CloudTalkException
	 */
	public JSONObject execute(String method, String uri, CloudTalkHttpHeaders headers, String contentType, JSONObject data, boolean outgoingCompression, boolean incomingCompression, int timeout) throws CloudTalkException {

		// Check request data
		if (data != null) {
			log.debug("Executing: " + method + " " + uri + " with data: " + data);
		}
		else {
			log.debug("Executing: " +method + " " + uri + " without data.");
		}

		JSONObject res = null;
		long t = 0;

		try {

			// Prepare request
			CloudTalkHttpRequest req = new CloudTalkHttpRequest(method, uri);
			if (data != null) {
				String json = data.toString();
				req.setEntity(contentType, json.getBytes());
			}
			if (headers != null) {
				for (Entry<String, String> header : headers.entrySet()) {
					req.putHeader(header.getKey(), header.getValue());
				}
			}

			// Preserve request
			pendingLock.lock();
			try {
				pendingRequests.add(req);
			}
			finally {
				pendingLock.unlock();
			}

			try {
				// Execute request
				t = System.currentTimeMillis();
				CloudTalkHttpResponse response = execute(req, timeout);
				t = System.currentTimeMillis() - t;

				// Check response data
				if (response.getCode() != 200) {
					// Any status other than 200 becomes a CloudTalkHttpException carrying the code
					// and reason, and the body is not read.
					log.warn("HTTP error: " + response.getCode() + " " + response.getReason());
					throw new CloudTalkHttpException(response.getCode(), response.getReason());
				}
				if (response.getEntity() != null) {
					try {
						if (incomingCompression) {
							// Uses the same decrypt-then-parse path as executeForLogin2, and a
							// JSONException is likewise logged with the raw entity and rethrown.
							res = new JSONObject(new JSONTokener(new ByteArrayInputStream(CloudDataEncrypt.DecryptAES(response.getEntity()))));
						}
						else {
							res = new JSONObject(new JSONTokener(new ByteArrayInputStream(CloudDataEncrypt.DecryptAES(response.getEntity()))));
						}
					}
					catch (JSONException ex) {
						log.error("Invalid JSON format: " + new String(response.getEntity(), "UTF-8"));
						throw ex;
					}
				}
			}
			finally {
				// Release request
				pendingLock.lock();
				try {
					pendingRequests.remove(req);
				}
				finally {
					pendingLock.unlock();
				}
			}
		}
		catch(SocketTimeoutException ex) {
			throw new CloudTalkTimeoutException("Timed out: " + method + " " + uri + " (" + getUrl() + ")", ex);
		}
		catch(CloudTalkHttpException ex) {
			// Rethrown unchanged so the status code reaches the caller instead of being wrapped by
			// the general catch below.
			throw ex;
		}
		catch(Exception ex) {
			throw new CloudTalkException("Failed to execute: " + method + " " + uri + " (" + getUrl() + ")" ,ex );
		}

		//Log
		log.debug("Responsed: " + res + " [" + t + " ms]");

		// Return the resulted data
		return res;
	}
	/**
	 * Execute a request.
	 * @param method The request method.
	 * @param uri The request uri.
	 * @param data The request data.
	 * @param timeout The timeout setting.
	 * @return The response code.
	 * @throws CloudTalkException
	 */
	public int _execute(String method, String uri, JSONObject data, int timeout) throws CloudTalkException {
		return _execute(method, uri, null, data, timeout);
	}

	/**
	 * Execute a request.
	 * @param method The request method.
	 * @param uri The request uri.
	 * @param headers The request headers.
	 * @param data The request data.
	 * @param timeout The timeout setting.
	 * @return The response code.
	 * @throws CloudTalkException
	 */
	public int _execute(String method, String uri, CloudTalkHttpHeaders headers, JSONObject data, int timeout) throws CloudTalkException {
		return _execute(method, uri, headers, JSON_CONTENT_TYPE, data, false, false, timeout);
	}

	/**
	 * Execute a request.
	 * @param method The request method.
	 * @param uri The request uri.
	 * @param headers The request headers.
	 * @param contentType The data type.
	 * @param data The request data.
	 * @param outgoingCompression Outgoing compression switching.
	 * @param incomingCompression Incoming compression switching.
	 * @param timeout The timeout setting.
	 * @return The response code.
	 * @throws CloudTalkException
	 */
	public int _execute(String method, String uri, CloudTalkHttpHeaders headers, String contentType, JSONObject data, boolean outgoingCompression, boolean incomingCompression, int timeout) throws CloudTalkException {
		try {
			// Prepare request
			CloudTalkHttpRequest req = new CloudTalkHttpRequest(method, uri);
			if (data != null) {
				String json = data.toString();
				req.setEntity(contentType, json.getBytes());
			}
			if (headers != null) {
				for (Entry<String, String> header : headers.entrySet()) {
					req.putHeader(header.getKey(), header.getValue());
				}
			}

			// Preserve request
			pendingLock.lock();
			try {
				pendingRequests.add(req);
			}
			finally {
				pendingLock.unlock();
			}

			try {
				// Execute request
				long t = System.currentTimeMillis();
				// Returns whatever status the server sent, errors included, without reading the
				// body. The return still passes through the finally, so the request is
				// unregistered before the code is handed back.
				CloudTalkHttpResponse response = execute(req, timeout);
				// Return the resulted data
				return response.getCode();
			}
			finally {
				// Release request
				pendingLock.lock();
				try {
					pendingRequests.remove(req);
				}
				finally {
					pendingLock.unlock();
				}
			}
		}
		catch(SocketTimeoutException ex) {
			// Follows the same exception mapping as the other variants: timeouts first, and
			// everything else wrapped with method, uri and server url.
			throw new CloudTalkTimeoutException("Timed out: " + method + " " + uri + " (" + getUrl() + ")", ex);
		}
		catch(Exception ex) {
			throw new CloudTalkException("Failed to execute: " + method + " " + uri + " (" + getUrl() + ")" ,ex );
		}
	}
}
