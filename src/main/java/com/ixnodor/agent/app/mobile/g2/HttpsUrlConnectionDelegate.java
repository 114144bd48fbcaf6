/*
 * Wraps an existing HttpsURLConnection, passing the overridden calls through to it while recording
 * one TransactionState for the request and handing it to MobileDispatcher. The constructor tags
 * the wrapped request with an id header, and the first call that touches the network or the
 * response creates the state lazily through getTransactionState. Header and status getters call
 * checkResponse so response details are captured while the state is open. The stream getters wrap
 * the real streams in counting streams whose listeners fill in byte counts and end the state.
 * Failures go through error or error2, which end the state and report it with the exception, while
 * disconnect reports a state still left open.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class HttpsUrlConnectionDelegate extends HttpsURLConnection {
	/**
	 * The wrapped connection; every forwarded call and every response inspection reads it.
	 */
	private HttpsURLConnection real;
	/**
	 * Created on first use by getTransactionState and kept for the connection's life; once it has
	 * ended, the isComplete checks stop the listeners, disconnect and checkResponse from filling
	 * it in or reporting it again.
	 */
	private TransactionState transactionState;
	/**
	 * Id from HttpInjector, sent as the IXNODOR_REQUEST_INFO header and copied into the state, so
	 * the request and the reported state carry the same value.
	 */
	private String reqId;
	
	public HttpsUrlConnectionDelegate(HttpsURLConnection real) {
		// The superclass only gets the URL; the overridden methods answer from real instead.
		super(real.getURL());
		this.real = real;
		reqId = HttpInjector.getIxnodorHeader();
		// Set in the constructor, before any call here can connect real, so the header is part of
		// the request.
		real.setRequestProperty("IXNODOR_REQUEST_INFO",reqId);
	}

	public String getCipherSuite() {
		return real.getCipherSuite();
	}

	public Certificate[] getLocalCertificates() {
		return real.getLocalCertificates();
	}

	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
		try {
			return real.getServerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			// Reports the failure before rethrowing, so the caller still sees the same exception.
			error(e);
			throw e;
		}
	}

	public void addRequestProperty(String field, String newValue) {
		real.addRequestProperty(field, newValue);
	}

	public void disconnect() {
		// A transaction started but not yet ended, e.g. a response whose input stream was never
		// read to the end, is ended and reported here before the wrapped connection is
		// disconnected.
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
		// Creating the state before connecting means it exists when connect fails and error
		// reports it.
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
		Object ret;
		try {
			ret = real.getContent();
		} catch (IOException e) {
			error(e);
			throw e;
		}

		// A known length, e.g. 512, is taken as the bytes received and ends the state; a length of
		// -1 leaves the state open for a later call to end it.
		int contentLength = real.getContentLength();
		if (contentLength >= 0) {
			TransactionState state = getTransactionState();
			if (!state.isComplete()) {
				state.setBytesReceived(contentLength);
				addTransactionAndErrorData(state);
			}
		}

		return ret;
	}

	public Object getContent(Class[] types) throws IOException {
		getTransactionState();
		Object ret;
		try {
			ret = real.getContent(types);
		} catch (IOException e) {
			error(e);
			throw e;
		}

		checkResponse();
		return ret;
	}

	public String getContentEncoding() {
		getTransactionState();
		String ret = real.getContentEncoding();
		checkResponse();
		return ret;
	}

	public int getContentLength() {
		getTransactionState();

		int ret = real.getContentLength();
		checkResponse();
		return ret;
	}

	public String getContentType() {
		getTransactionState();
		String ret = real.getContentType();
		checkResponse();
		return ret;
	}

	public long getDate() {
		getTransactionState();
		long ret = real.getDate();
		checkResponse();
		return ret;
	}

	public InputStream getErrorStream() {
		getTransactionState();
		InputStream ret;
		try {
			// Any exception while wrapping falls back to a second, unwrapped call to
			// real.getErrorStream().
			ret = new CountingInputStream(real.getErrorStream(), true);
		} catch (Exception ex) {
			// Fall back to the unwrapped error stream
			ret = real.getErrorStream();
		}
		return ret;
	}

	public long getHeaderFieldDate(String field, long defaultValue) {
		getTransactionState();
		long ret = real.getHeaderFieldDate(field, defaultValue);
		checkResponse();
		return ret;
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

	public int getResponseCode() throws IOException {
		getTransactionState();
		int responseCode;
		try {
			responseCode = real.getResponseCode();
		} catch (IOException e) {
			// error2 takes the error code from the exception rather than from
			// real.getResponseCode(), which is the call that just failed.
			error2(e);
			throw e;
		}
		checkResponse();
		return responseCode;
	}

	public String getResponseMessage() throws IOException {
		getTransactionState();
		String ret;
		try {
			ret = real.getResponseMessage();
		} catch (IOException e) {
			error(e);
			throw e;
		}
		checkResponse();
		return ret;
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
		long ret = real.getExpiration();
		checkResponse();
		return ret;
	}

	public String getHeaderField(int pos) {
		getTransactionState();
		String ret = real.getHeaderField(pos);
		checkResponse();
		return ret;
	}

	public String getHeaderField(String key) {
		getTransactionState();
		String ret = real.getHeaderField(key);
		checkResponse();
		return ret;
	}

	public int getHeaderFieldInt(String field, int defaultValue) {
		getTransactionState();
		int ret = real.getHeaderFieldInt(field, defaultValue);
		checkResponse();
		return ret;
	}

	public String getHeaderFieldKey(int posn) {
		getTransactionState();
		String ret = real.getHeaderFieldKey(posn);
		checkResponse();
		return ret;
	}

	public Map<String, List<String>> getHeaderFields() {
		getTransactionState();
		Map<String, List<String>> ret = real.getHeaderFields();
		checkResponse();
		return ret;
	}

	public long getIfModifiedSince() {
		getTransactionState();
		long ret = real.getIfModifiedSince();
		checkResponse();
		return ret;
	}

	public InputStream getInputStream() throws IOException {
		final TransactionState transactionState = getTransactionState();
		CountingInputStream in;
		try {
			in = new CountingInputStream(real.getInputStream());
			// Response headers are inspected as soon as the stream is opened, before any body is
			// read.
			TransactionStateUtil.inspectAndInstrumentResponse(transactionState, real);
		} catch (IOException e) {
			error(e);
			throw e;
		}

		// The listener finishes the transaction when the stream ends; the state is a final local
		// so the anonymous class can capture it.
		in.addStreamCompleteListener(new FinishListener() {

			public void streamError(FinishEvent e) {
				if (!transactionState.isComplete()) {
					// Keeps the bytes counted up to the failure; error then ends the state and
					// reports it with the exception.
					transactionState.setBytesReceived(e.getBytes());
				}
				error(e.getException());
			}

			public void streamComplete(FinishEvent e) {
				if (!transactionState.isComplete()) {
					// A Content-Length header wins over the counted bytes: a header of 1024 is
					// reported as 1024 even if 900 were read, while -1 (no header) reports the
					// count.
					long contentLength = real.getContentLength();
					long numBytes = e.getBytes();
					if (contentLength >= 0) {
						numBytes = contentLength;
					}
					transactionState.setBytesReceived(numBytes);
					addTransactionAndErrorData(transactionState);
					// Reports the transaction after a stream that finished without error.
					MobileDispatcher.insertHttpEvent(transactionState);
				}
			}
		});

		return in;
	}

	public long getLastModified() {
		getTransactionState();
		long ret = real.getLastModified();
		checkResponse();
		return ret;
	}

	public OutputStream getOutputStream() throws IOException {

		final TransactionState transactionState = getTransactionState();
		CountingOutputStream out;
		try {
			out = new CountingOutputStream(real.getOutputStream());
		} catch (IOException e) {
			error(e);
			throw e;
		}

		out.addStreamCompleteListener(new FinishListener() {

			public void streamError(FinishEvent e) {
				if (!transactionState.isComplete()) {
					transactionState.setBytesSent(e.getBytes());
				}
				error(e.getException());
			}

			public void streamComplete(FinishEvent e) {
				if (!transactionState.isComplete()) {
					// A parseable content-length request property wins over the counted bytes,
					// e.g. "2048" gives 2048; a non-numeric value is ignored and the count is
					// used.
					String contentLengthString = real.getRequestProperty("content-length");
					long contentLength = e.getBytes();
					if (contentLengthString != null) {
						try {
							contentLength = Long.parseLong(contentLengthString);
						} catch (NumberFormatException ignored) {
						}
					}
					transactionState.setBytesSent(contentLength);
					// Ends the state; unlike the input-stream listener, this one does not dispatch
					// it.
					addTransactionAndErrorData(transactionState);
				}
			}
		});

		return out;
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

	@Override
	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		return real.getPeerPrincipal();
	}

	@Override
	public Principal getLocalPrincipal() {
		return real.getLocalPrincipal();
	}

	public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		real.setHostnameVerifier(hostnameVerifier);
	}

	public HostnameVerifier getHostnameVerifier() {
		return real.getHostnameVerifier();
	}

	public void setSSLSocketFactory(SSLSocketFactory sf) {
		real.setSSLSocketFactory(sf);
	}
	
	public SSLSocketFactory getSSLSocketFactory() {
		return real.getSSLSocketFactory();
	}

	private void checkResponse() {
		// Inspects the response only while the state is open, so getters called after it ends
		// leave it unchanged; both getTransactionState calls return the same object.
		if (!getTransactionState().isComplete())
		{
			TransactionStateUtil.inspectAndInstrumentResponse(getTransactionState(), real);
		}
	}

	/**
	 * Creates the state on the first call only, stamps it with reqId and lets inspectAndInstrument
	 * read the request; later calls return the same object.
	 */
	private TransactionState getTransactionState() {
		if (transactionState == null) {
			transactionState = new TransactionState();
			transactionState.IXNODOR_REQUEST_INFO = reqId;
			TransactionStateUtil.inspectAndInstrument(transactionState, real);
		}
		return transactionState;
	}

	/**
	 * Records the status code if one can be read, ends the state after a last look at the response
	 * if it is still open, and always reports it with the exception, even if it had already ended.
	 */
	private void error(Exception e) {
		TransactionState transactionState = getTransactionState();
		try {
			// Reads the real connection's code directly; the status is best effort, and an
			// IOException leaves the error code unset.
			transactionState.setErrorCode(real.getResponseCode());
		} catch (IOException ignored) {
		}
		if (!transactionState.isComplete()) {
			TransactionStateUtil.inspectAndInstrumentResponse(transactionState, real);
			transactionState.end();
		}
		MobileDispatcher.insertHttpEvent(transactionState, e);
	}

	/**
	 * Same as error, except the error code comes from
	 * TransactionStateUtil.setErrorCodeFromException rather than from the connection.
	 */
	private void error2(Exception e) {
		TransactionState transactionState = getTransactionState();
		TransactionStateUtil.setErrorCodeFromException(transactionState, e);
		if (!transactionState.isComplete()) {
			TransactionStateUtil.inspectAndInstrumentResponse(transactionState, real);
			transactionState.end();
		}
		MobileDispatcher.insertHttpEvent(transactionState, e);
	}

	/**
	 * Ends the state; when end returns data and the status is 400 or more, it reads the error body
	 * through getErrorStream and gathers the content type and received length.
	 */
	private void addTransactionAndErrorData(TransactionState transactionState) {
		TransactionData transactionData = transactionState.end();
		if (transactionData != null && transactionState.getStatusCode() >= 400) {
			StringBuilder responseBody = new StringBuilder();
			try {
				// getErrorStream wraps the stream in a CountingInputStream, so the body text comes
				// from its buffer; any failure leaves the body empty.
				InputStream inputStream = getErrorStream();
				if (inputStream instanceof CountingInputStream) {
					responseBody.append(((CountingInputStream)inputStream).getBufferAsString());
				}
			} catch (Exception ex) {
				// ignore
			}
			Map<String, Object> params = new TreeMap<String, Object>();
			String contentType = real.getContentType();
			if (contentType != null && !"".equals(contentType)) {
				params.put("content_type", contentType);
			}
			params.put("content_length", transactionState.getBytesReceived() + "");
		}
	}
}
