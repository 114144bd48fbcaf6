/*
 * Wraps an HttpURLConnection and forwards calls to it, while one TransactionState records the
 * exchange. The state is created lazily on the first call that needs it and carries the request id
 * sent as a header. Response accessors re-inspect the wrapped connection after each call until the
 * state is complete. Stream getters return counting streams whose listeners record byte counts and
 * end the transaction when the body is fully read or written. Failures end the state with an error
 * code and dispatch it with the exception. Configuration getters and setters forward without
 * touching the state.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpUrlConnectionDelegate extends HttpURLConnection {

	/**
	 * Every forwarded call goes to this connection, including getURL and the request properties.
	 */
	private HttpURLConnection real;
	/**
	 * Null until getTransactionState first runs; disconnect checks this so an unused connection
	 * reports nothing.
	 */
	private TransactionState transactionState;
	/**
	 * Generated once per delegate and copied into the state, so the dispatched event and the
	 * request header share the same id.
	 */
	private String reqId;

	public HttpUrlConnectionDelegate(HttpURLConnection conn) {
		super(conn.getURL());
		real = conn;
		reqId = HttpInjector.getIxnodorHeader();
		// Set in the constructor, before any connect. Request properties cannot be changed once
		// the wrapped connection has connected.
		conn.setRequestProperty("IXNODOR_REQUEST_INFO", reqId);
	}

	public void addRequestProperty(String field, String newValue) {
		real.addRequestProperty(field, newValue);
	}

	public void disconnect() {
		// Reports only if a transaction was started and is still open, so a connection already
		// reported by a stream or error path sends nothing more here.
		if (transactionState != null && !transactionState.isComplete()) {
			addTransactionAndErrorData(transactionState);
			MobileDispatcher.insertHttpEvent(transactionState);
		}
		real.disconnect();
	}

	public boolean usingProxy() {
		return real.usingProxy();
	}

	public void connect() throws IOException {
		// Ensures the state exists before connecting, because error() reads the field directly and
		// needs it on a connect failure.
		getTransactionState();
		try {
			real.connect();
		} catch (IOException e) {
			error(e);
			throw e;
		}

	}

	public boolean getAllowUserInteraction() {
		return real.getAllowUserInteraction();
	}

	public int getConnectTimeout() {
		return real.getConnectTimeout();
	}

	public Object getContent() throws IOException {
		getTransactionState();
		Object rtn;
		try {
			rtn = real.getContent();
		} catch (IOException e) {
			error(e);
			throw e;
		}
		int contentLength = real.getContentLength();
		// Content-Length is used as bytes received only when the server sent one. A value of -1
		// means unknown and leaves the count untouched, while 0 or more is recorded.
		if (contentLength >= 0) {
			TransactionState txState = getTransactionState();
			if (!txState.isComplete()) {
				txState.setBytesReceived(contentLength);
				addTransactionAndErrorData(txState);
			}
		}
		MobileDispatcher.insertHttpEvent(this.transactionState);
		return rtn;
	}

	public Object getContent(@SuppressWarnings("rawtypes") Class[] types)
			throws IOException {
		getTransactionState();
		Object rtn;
		try {
			rtn = real.getContent(types);
		} catch (IOException e) {
			error(e);
			throw e;
		}
		checkResponse();
		return rtn;
	}

	public String getContentEncoding() {
		getTransactionState();
		String rtn = real.getContentEncoding();
		checkResponse();
		return rtn;
	}

	public int getContentLength() {
		getTransactionState();
		int rtn = real.getContentLength();
		checkResponse();
		return rtn;
	}

	public String getContentType() {
		getTransactionState();
		String rtn = real.getContentType();
		checkResponse();
		return rtn;
	}

	public long getDate() {
		getTransactionState();
		long rtn = real.getDate();
		checkResponse();
		return rtn;
	}

	/**
	 * Wraps the error body in a counting stream. If wrapping throws, the raw stream is fetched
	 * again and returned instead.
	 */
	public InputStream getErrorStream() {
		getTransactionState();
		InputStream rtn;
		try {
			rtn = new CountingInputStream(real.getErrorStream(), true);
		} catch (Exception e) {
			rtn = real.getErrorStream();
		}
		return rtn;
	}

	public long getHeaderFieldDate(String field, long defaultValue) {
		getTransactionState();
		long rtn = real.getHeaderFieldDate(field, defaultValue);
		checkResponse();
		return rtn;

	}

	public boolean getInstanceFollowRedirects() {
		return real.getInstanceFollowRedirects();
	}

	public Permission getPermission() throws IOException {
		return real.getPermission();
	}

	public String getRequestMethod() {
		return real.getRequestMethod();
	}

	/**
	 * Failures here go through error2, which takes the code from the exception. error() would
	 * ask the wrapped connection again for the very code that just failed.
	 */
	public int getResponseCode() throws IOException {
		getTransactionState();
		int rtn;
		try {
			rtn = real.getResponseCode();
		} catch (IOException e) {
			error2(e);
			throw e;
		}
		checkResponse();
		return rtn;
	}

	public String getResponseMessage() throws IOException {
		getTransactionState();
		String rtn;
		try {
			rtn = real.getResponseMessage();
		} catch (IOException e) {
			error(e);
			throw e;
		}
		checkResponse();
		return rtn;
	}

	public void setChunkedStreamingMode(int chunkLength) {
		real.setChunkedStreamingMode(chunkLength);
	}

	public void setFixedLengthStreamingMode(int contentLength) {
		real.setFixedLengthStreamingMode(contentLength);
	}

	public void setInstanceFollowRedirects(boolean followRedirects) {
		real.setInstanceFollowRedirects(followRedirects);
	}

	public void setRequestMethod(String method) throws ProtocolException {
		getTransactionState();
		try {
			real.setRequestMethod(method);
		} catch (ProtocolException e) {
			error(e);
			throw e;
		}
	}

	public boolean getDefaultUseCaches() {
		return real.getDefaultUseCaches();
	}

	public boolean getDoInput() {
		return real.getDoInput();
	}

	public boolean getDoOutput() {
		return real.getDoOutput();
	}

	public long getExpiration() {
		getTransactionState();
		long rtn = real.getExpiration();
		checkResponse();
		return rtn;
	}

	public String getHeaderField(int pos) {
		getTransactionState();
		String rtn = real.getHeaderField(pos);
		checkResponse();
		return rtn;
	}

	public String getHeaderField(String key) {
		getTransactionState();
		String rtn = real.getHeaderField(key);
		checkResponse();
		return rtn;
	}

	public int getHeaderFieldInt(String field, int defaultValue) {
		getTransactionState();
		int rtn = real.getHeaderFieldInt(field, defaultValue);
		checkResponse();
		return rtn;
	}

	public String getHeaderFieldKey(int posn) {
		getTransactionState();
		String rtn = real.getHeaderFieldKey(posn);
		checkResponse();
		return rtn;
	}

	public Map<String, List<String>> getHeaderFields() {
		getTransactionState();
		Map<String, List<String>> rtn = real.getHeaderFields();
		checkResponse();
		return rtn;
	}

	public long getIfModifiedSince() {
		getTransactionState();
		long rtn = real.getIfModifiedSince();
		checkResponse();
		return rtn;
	}

	public InputStream getInputStream() throws IOException {
		final TransactionState txState = getTransactionState();

		CountingInputStream rtn;

		try {
			rtn = new CountingInputStream(real.getInputStream());

			// Response data is inspected right after the input stream opens, once the wrapped
			// connection has a response.
			TransactionStateUtil.inspectAndInstrumentResponse(txState, real);
		} catch (IOException e) {
			error(e);
			throw e;
		}

		rtn.addStreamCompleteListener(new FinishListener() {
			public void streamError(FinishEvent e) {
				// A read failure keeps the partial byte count only while the state is still open.
				// error() then ends the state and dispatches it with the exception.
				if (!txState.isComplete())
					txState.setBytesReceived(e.getBytes());

				error(e.getException());
			}

			public void streamComplete(FinishEvent e) {
				if (!txState.isComplete()) {
					long contentLength = real.getContentLength();
					long numBytes = e.getBytes();
					// Content-Length wins over the counted bytes when it is 0 or more. With a
					// header of 1200 and 1180 bytes read, 1200 is recorded; with no header (-1),
					// 1180 is recorded.
					if (contentLength >= 0) {
						numBytes = contentLength;
					}
					txState.setBytesReceived(numBytes);
					addTransactionAndErrorData(txState);
					// This is where a normally read response is dispatched: only after the whole
					// body has been consumed.
					MobileDispatcher.insertHttpEvent(txState);
				}
			}
		});
		return rtn;
	}

	public long getLastModified() {
		getTransactionState();
		long rtn = real.getLastModified();
		checkResponse();
		return rtn;
	}

	public OutputStream getOutputStream() throws IOException {
		final TransactionState txState = getTransactionState();

		CountingOutputStream rtn;
		try {
			rtn = new CountingOutputStream(real.getOutputStream());
		} catch (IOException e) {
			error(e);
			throw e;
		}

		rtn.addStreamCompleteListener(new FinishListener() {
			public void streamError(FinishEvent e) {
				if (!txState.isComplete())
					txState.setBytesSent(e.getBytes());

				error(e.getException());
			}

			public void streamComplete(FinishEvent e) {
				// The request body's completion ends the transaction but does not dispatch it.
				if (!txState.isComplete()) {
					String contentLengthHeader = real
							.getRequestProperty("content-length");

					long numBytes = e.getBytes();
					// A parseable content-length request property overrides the counted bytes. A
					// malformed value such as "12a" keeps the count.
					if (contentLengthHeader != null) {
						try {
							numBytes = Long.parseLong(contentLengthHeader);
						} catch (NumberFormatException ex) {
						}
					}

					txState.setBytesSent(numBytes);
					addTransactionAndErrorData(txState);
				}
			}
		});
		return rtn;
	}

	public int getReadTimeout() {
		return real.getReadTimeout();
	}

	public Map<String, List<String>> getRequestProperties() {
		return real.getRequestProperties();
	}

	public String getRequestProperty(String field) {
		return real.getRequestProperty(field);
	}

	public URL getURL() {
		return real.getURL();
	}

	public boolean getUseCaches() {
		return real.getUseCaches();
	}

	public void setAllowUserInteraction(boolean newValue) {
		real.setAllowUserInteraction(newValue);
	}

	public void setConnectTimeout(int timeoutMillis) {
		real.setConnectTimeout(timeoutMillis);
	}

	public void setDefaultUseCaches(boolean newValue) {
		real.setDefaultUseCaches(newValue);
	}

	public void setDoInput(boolean newValue) {
		real.setDoInput(newValue);
	}

	public void setDoOutput(boolean newValue) {
		real.setDoOutput(newValue);
	}

	public void setIfModifiedSince(long newValue) {
		real.setIfModifiedSince(newValue);
	}

	public void setReadTimeout(int timeoutMillis) {
		real.setReadTimeout(timeoutMillis);
	}

	public void setRequestProperty(String field, String newValue) {
		real.setRequestProperty(field, newValue);
	}

	public void setUseCaches(boolean newValue) {
		real.setUseCaches(newValue);
	}

	public String toString() {
		return real.toString();
	}

	private void checkResponse() {
		// Re-reads response data into the state on every accessor call until the state completes,
		// so the first accessor after the response arrives captures it.
		if (!getTransactionState().isComplete())
			TransactionStateUtil.inspectAndInstrumentResponse(
					getTransactionState(), real);
	}

	private TransactionState getTransactionState() {
		if (transactionState == null) {
			transactionState = new TransactionState();
			transactionState.IXNODOR_REQUEST_INFO = reqId;
			// The request id is copied in before inspection, so the state already carries it when
			// TransactionStateUtil sees it.
			TransactionStateUtil.inspectAndInstrument(transactionState, real);
		}

		return transactionState;
	}

	/**
	 * Precondition: transactionState must already exist. Every caller, including the stream
	 * listeners, obtains it through getTransactionState first. The response code is read from the
	 * wrapped connection directly, so a failure to read it dispatches no extra event.
	 */
	private void error(Exception e) {
		try {
			transactionState.setErrorCode(real.getResponseCode());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The guard keeps an earlier completion intact instead of ending the state twice; the
		// event is dispatched either way.
		TransactionState txState = getTransactionState();
		if (!txState.isComplete()) {
			TransactionStateUtil.inspectAndInstrumentResponse(txState, real);
			txState.end();
		}

		// The code is read again after inspection, so it takes precedence over any status that
		// inspection recorded.
		try {
			txState.setErrorCode(real.getResponseCode());
		} catch (IOException e1) {
		}
		MobileDispatcher.insertHttpEvent(txState, e);
	}

	private void error2(Exception e) {
		TransactionState txState = getTransactionState();
		// The code comes from the exception before the state ends. If the state was already
		// complete, this only updates its code before dispatch.
		TransactionStateUtil.setErrorCodeFromException(txState, e);
		if (!txState.isComplete()) {
			TransactionStateUtil.inspectAndInstrumentResponse(txState, real);
			txState.end();
		}
		MobileDispatcher.insertHttpEvent(txState, e);
	}

	private void addTransactionAndErrorData(TransactionState txState) {
		// end() returns the finished data. Only when that is non-null and the status is an error
		// does the error body get read and the content type and length get gathered.
		TransactionData txData = txState.end();

		// 400 and above counts as an error response here: 404 or 500 qualify, 304 does not.
		if (txData != null && txState.getStatusCode() >= 400L) {
			StringBuilder params = new StringBuilder();

			try {
				// Goes through this class's getErrorStream, so the body arrives as a
				// CountingInputStream whose buffer can be read as text. A raw fallback stream
				// contributes nothing, and any failure is ignored.
				InputStream inputStream = getErrorStream();
				if (inputStream instanceof CountingInputStream) {
					params.append(((CountingInputStream) inputStream)
							.getBufferAsString());
				}
			} catch (Exception e) {
			}

			TreeMap customParams = new TreeMap();

			String contentType = real.getContentType();
			// A missing or empty content type is left out of the map, while content_length is
			// always put, even when it is 0.
			if (contentType != null && !"".equals(contentType)) {
				customParams.put("content_type", contentType);
			}
			customParams.put("content_length",
					txState.getBytesReceived() + "");

		}
	}

}
