/*
 * Routes app HTTP traffic through instrumentation. URLConnection objects are swapped for delegates
 * that track their own transaction. Each HttpClient execute overload creates a TransactionState,
 * tags the request with a generated IXNODOR_REQUEST_INFO header, and lets TransactionStateUtil
 * inspect the request and, where no handler is given, the response. On success the response or
 * handler result is stored in the state and dispatched once through MobileDispatcher. On an
 * IOException the state gets an error code, is ended and dispatched with the exception, and the
 * same exception is rethrown.
 */
package com.ixnodor.agent.app.mobile.g2;

import android.util.Log;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Static entry points that wrap URLConnection and HttpClient calls so that each request gets a
 * TransactionState and a IXNODOR_REQUEST_INFO header, and is reported through MobileDispatcher.
 */
public final class HttpInjector {

	/**
	 * Opens through the given proxy and wraps the result. An IOException from opening is printed
	 * and null is returned instead of thrown, so callers must check for null.
	 */
	public static URLConnection openConnectionWithProxy(URL url, Proxy proxy) {
		URLConnection rtn = null;
		try {
			rtn = openConnection(url.openConnection(proxy));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rtn;
	}

	/**
	 * Same as the proxy variant but without a proxy: an IOException also yields null rather than
	 * an exception.
	 */
	public static URLConnection openConnection(URL url) {
		URLConnection rtn = null;
		try {
			rtn = openConnection(url.openConnection());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rtn;

	}

	/**
	 * HTTPS is tested before HTTP because HttpsURLConnection extends HttpURLConnection. With the
	 * order reversed, HTTPS connections would get the plain delegate, and callers casting the
	 * result to HttpsURLConnection would fail. Any other connection type is returned unwrapped and
	 * untracked.
	 */
	public static URLConnection openConnection(URLConnection incoming) {
		URLConnection rtn;
		if (incoming instanceof HttpsURLConnection)
			rtn = new HttpsUrlConnectionDelegate((HttpsURLConnection) incoming);
		else if (incoming instanceof HttpURLConnection)
			rtn = new HttpUrlConnectionDelegate((HttpURLConnection) incoming);
		else
			rtn = incoming;

		return rtn;
	}

	/**
	 * Wraps exactly as openConnection(URLConnection) does. It takes no proxy argument, so any
	 * proxy must already be set on the incoming connection.
	 */
	public static URLConnection openConnectionWithProxy(URLConnection incoming) {
		URLConnection rtn;
		if (incoming instanceof HttpsURLConnection)
			rtn = new HttpsUrlConnectionDelegate((HttpsURLConnection) incoming);
		else if (incoming instanceof HttpURLConnection)
			rtn = new HttpUrlConnectionDelegate((HttpURLConnection) incoming);
		else
			rtn = incoming;

		return rtn;
	}

	/**
	 * The caller receives whatever instrumentResponse returns rather than the client's own
	 * response object. That same object is stored on the state before dispatch.
	 */
	public static HttpResponse execute(HttpClient httpClient, HttpHost target,
			HttpRequest request, HttpContext context) throws IOException {
		TransactionState transactionState = new TransactionState();
		try {
			addIxnodorHeader(request, transactionState);
			HttpResponse response = instrumentResponse(httpClient.execute(
					target, instrumentRequest(target, request, transactionState), context),
					transactionState);
			transactionState.httpResponse = response;
			MobileDispatcher.insertHttpEvent(transactionState);
			return response;
		} catch (IOException e) {
			httpClientError(transactionState, e);
			throw e;
		}
	}

	/**
	 * Handler overloads do not instrument a response themselves: the wrapped handler sees it, and
	 * httpResponse holds the handler's result rather than an HttpResponse. ClientProtocolException
	 * is a subclass of IOException, so both catch blocks do the same thing.
	 */
	public static <T> T execute(HttpClient httpClient, HttpHost target,
			HttpRequest request, ResponseHandler<? extends T> responseHandler,
			HttpContext context) throws IOException, ClientProtocolException {
		TransactionState transactionState = new TransactionState();
		try {
			addIxnodorHeader(request, transactionState);
			T result = httpClient.execute(target,
					instrumentRequest(target, request, transactionState),
					wrapResponseHandler(responseHandler, transactionState),
					context);
			transactionState.httpResponse = result;
			MobileDispatcher.insertHttpEvent(transactionState);
			return result;
		} catch (ClientProtocolException e) {
			httpClientError(transactionState, e);
			throw e;
		} catch (IOException e) {
			httpClientError(transactionState, e);
			throw e;
		}
	}

	public static <T> T execute(HttpClient httpClient, HttpHost target,
			HttpRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		TransactionState transactionState = new TransactionState();
		try {
			addIxnodorHeader(request, transactionState);
			T result = httpClient
					.execute(target,
							instrumentRequest(target, request, transactionState),
							wrapResponseHandler(responseHandler,
									transactionState));
			transactionState.httpResponse = result;
			MobileDispatcher.insertHttpEvent(transactionState);
			return result;
		} catch (ClientProtocolException e) {
			httpClientError(transactionState, e);
			throw e;
		} catch (IOException e) {
			httpClientError(transactionState, e);
			throw e;
		}
	}

	public static HttpResponse execute(HttpClient httpClient, HttpHost target,
			HttpRequest request) throws IOException {
		TransactionState transactionState = new TransactionState();
		try {
			addIxnodorHeader(request, transactionState);
			HttpResponse response = instrumentResponse(httpClient.execute(
					target, instrumentRequest(target, request, transactionState)),
					transactionState);
			transactionState.httpResponse = response;
			MobileDispatcher.insertHttpEvent(transactionState);
			return response;
		} catch (IOException e) {
			httpClientError(transactionState, e);
			throw e;
		}
	}

	
	/**
	 * HttpUriRequest overloads need no separate host because the request carries its own URI, so
	 * they go through instrumentUriRequest.
	 */
	public static HttpResponse execute(HttpClient httpClient,
			HttpUriRequest request, HttpContext context) throws IOException {
		TransactionState transactionState = new TransactionState();
		try {
			addIxnodorHeader(request, transactionState);
			HttpResponse response = instrumentResponse(httpClient.execute(
					instrumentUriRequest(request, transactionState), context),
					transactionState);
			transactionState.httpResponse = response;
			MobileDispatcher.insertHttpEvent(transactionState);
			return response;
		} catch (IOException e) {
			httpClientError(transactionState, e);
			throw e;
		}
	}

	public static <T> T execute(HttpClient httpClient,
			HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		TransactionState transactionState = new TransactionState();
		try {
			addIxnodorHeader(request, transactionState);
			T result = httpClient.execute(
					instrumentUriRequest(request, transactionState),
					wrapResponseHandler(responseHandler, transactionState),
					context);
			transactionState.httpResponse = result;
			MobileDispatcher.insertHttpEvent(transactionState);
			return result;
		} catch (ClientProtocolException e) {
			httpClientError(transactionState, e);
			throw e;
		} catch (IOException e) {
			httpClientError(transactionState, e);
			throw e;
		}
	}

	public static <T> T execute(HttpClient httpClient,
			HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		TransactionState transactionState = new TransactionState();
		try {
			addIxnodorHeader(request, transactionState);
			T result = httpClient.execute(
					instrumentUriRequest(request, transactionState),
					wrapResponseHandler(responseHandler, transactionState));
			transactionState.httpResponse = result;
			MobileDispatcher.insertHttpEvent(transactionState);
			return result;
		} catch (ClientProtocolException e) {
			httpClientError(transactionState, e);
			throw e;
		} catch (IOException e) {
			httpClientError(transactionState, e);
			throw e;
		}
	}

	public static HttpResponse execute(HttpClient httpClient,
			HttpUriRequest request) throws IOException {
		TransactionState transactionState = new TransactionState();
		try {
			addIxnodorHeader(request, transactionState);
			HttpResponse response = instrumentResponse(httpClient.execute(
					instrumentUriRequest(request, transactionState)),
					transactionState);
			transactionState.httpResponse = response;
			MobileDispatcher.insertHttpEvent(transactionState);
			return response;
		} catch (IOException e) {
			httpClientError(transactionState, e);
			throw e;
		}
	}

	/**
	 * The isComplete guard stops a second end and a second dispatch when something earlier in the
	 * call has already completed the state. In that case the exception is still rethrown by the
	 * caller, but no error event is sent.
	 */
	private static void httpClientError(TransactionState transactionState,
			Exception e) {
		if (!transactionState.isComplete()) {
			TransactionStateUtil
					.setErrorCodeFromException(transactionState, e);
			transactionState.end();
			MobileDispatcher.insertHttpEvent(transactionState, e);
		}

	}

	private static HttpUriRequest instrumentUriRequest(HttpUriRequest request,
			TransactionState transactionState) {
		return TransactionStateUtil.inspectAndInstrument(transactionState,
				request);
	}

	private static HttpRequest instrumentRequest(HttpHost host,
			HttpRequest request, TransactionState transactionState) {
		return TransactionStateUtil.inspectAndInstrument(transactionState,
				host, request);
	}

	private static HttpResponse instrumentResponse(HttpResponse response,
			TransactionState transactionState) {
		return TransactionStateUtil.inspectAndInstrument(transactionState,
				response);
	}

	/**
	 * The delegate receives the same state, so the handler path records into the transaction
	 * created by the execute overload.
	 */
	private static <T> ResponseHandler<? extends T> wrapResponseHandler(
			ResponseHandler<? extends T> orig, TransactionState transactionState) {
		return ResponseHandlerDelegate.wrap(orig, transactionState);
	}

	/**
	 * Alphabet of 37 symbols: ten digits, 26 lowercase letters and a hyphen.
	 */
	public static final String ALLCHAR = "0123456789abcdefghijklmnopqrstuvwxyz-";

	public static String getIxnodorHeader() {
		String str = generateString(32);
		StringBuffer sb = new StringBuffer();
		System.out.println(str);
		sb.append(str.substring(0, 8)).append("-");
		sb.append(str.substring(8, 12)).append("-");
		sb.append(str.substring(12, 16)).append("-");
		sb.append(str.substring(16, 20)).append("-");
		sb.append(str.substring(20, 31));

		String rtn = ConfManager.mappInfo.appKey + "_";
		rtn += sb.toString();
		rtn += "@sdk_android:";
		rtn += MobileDispatcher.uid + ":";
		rtn += System.currentTimeMillis() / 1000;
		Log.d("Transaction", "------getIxnodorHeader() rtn = " + rtn);
		return rtn;
	}

	/**
	 * Each character is drawn independently from ALLCHAR with a fresh java.util.Random. A length
	 * of 0 gives an empty string.
	 */
	public static String generateString(int length) {
		StringBuffer sb = new StringBuffer();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			sb.append(ALLCHAR.charAt(random.nextInt(ALLCHAR.length())));
		}
		return sb.toString();
	}

	/**
	 * Any failure is swallowed so that header tagging never stops the request itself. If the
	 * header cannot be built, the transaction's IXNODOR_REQUEST_INFO stays unset.
	 */
	private static void addIxnodorHeader(HttpRequest httpReq,
			TransactionState transactionState) {
		try {
			String IXNODOR_REQUEST_INFO = getIxnodorHeader();
			// The id is stored on the state before addHeader runs. If adding the header throws,
			// the state still holds the id while the request goes without it.
			transactionState.IXNODOR_REQUEST_INFO = IXNODOR_REQUEST_INFO;
			httpReq.addHeader("IXNODOR_REQUEST_INFO",
					IXNODOR_REQUEST_INFO);
		} catch (Exception e) {

		}
	}
}
