package com.ixnodor.agent.app.mobile.g2;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Copies what a request and its response say (URL, method, status, sizes) into a
 * TransactionState.
 */
public final class TransactionStateUtil {

	private TransactionStateUtil() {
	}

	public static void inspectAndInstrument(TransactionState transactionState, HttpURLConnection conn) {
		transactionState.setUrl(conn.getURL().toString());
		transactionState.setHttpMethod(conn.getRequestMethod());
	}

	/**
	 * Reads the status (which waits for the response) and the content type. A failure to read
	 * the status leaves the state as it was.
	 */
	public static void inspectAndInstrumentResponse(TransactionState transactionState, HttpURLConnection conn) {
		try {
			transactionState.setStatusCode(conn.getResponseCode());
		} catch (IOException e) {
			return;
		}
		transactionState.setContentType(conn.getContentType());
	}

	public static HttpUriRequest inspectAndInstrument(TransactionState transactionState, HttpUriRequest request) {
		transactionState.setUrl(request.getURI().toString());
		transactionState.setHttpMethod(request.getMethod());
		setBytesSent(transactionState, request);
		return request;
	}

	/**
	 * A relative request URI is joined to the target host.
	 */
	public static HttpRequest inspectAndInstrument(TransactionState transactionState, HttpHost host,
			HttpRequest request) {
		String uri = request.getRequestLine().getUri();
		if (host != null && !uri.contains("://")) {
			uri = host.toURI() + (uri.startsWith("/") ? "" : "/") + uri;
		}
		transactionState.setUrl(uri);
		transactionState.setHttpMethod(request.getRequestLine().getMethod());
		setBytesSent(transactionState, request);
		return request;
	}

	/**
	 * Records the status and the body length the response declares, then ends the transaction.
	 */
	public static HttpResponse inspectAndInstrument(TransactionState transactionState, HttpResponse response) {
		transactionState.setStatusCode(response.getStatusLine().getStatusCode());
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			if (entity.getContentLength() >= 0) {
				transactionState.setBytesReceived(entity.getContentLength());
			}
			if (entity.getContentType() != null) {
				transactionState.setContentType(entity.getContentType().getValue());
			}
		}
		transactionState.end();
		return response;
	}

	/**
	 * An HTTP error status becomes the status code; a network failure becomes a negative error
	 * code (-1 when none more specific applies), so that a positive error code always means HTTP.
	 */
	public static void setErrorCodeFromException(TransactionState transactionState, Exception e) {
		if (e instanceof HttpResponseException) {
			transactionState.setStatusCode(((HttpResponseException) e).getStatusCode());
			return;
		}
		int code = -1;
		if (e instanceof UnknownHostException) {
			code = -1006;
		} else if (e instanceof SocketTimeoutException) {
			code = -1001;
		} else if (e instanceof ConnectException) {
			code = -1004;
		} else if (e instanceof MalformedURLException) {
			code = -1000;
		} else if (e instanceof SSLException) {
			code = -1200;
		}
		transactionState.setErrorCode(code);
	}

	private static void setBytesSent(TransactionState transactionState, HttpRequest request) {
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
			if (entity != null && entity.getContentLength() >= 0) {
				transactionState.setBytesSent(entity.getContentLength());
			}
		}
	}
}
