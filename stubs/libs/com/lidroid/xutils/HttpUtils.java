// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves; written from the app's calls.
// The HTTP itself is done by Apache httpclient 4.5; the callbacks run on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Sends requests on a background thread and reports each result on the main thread. */
public class HttpUtils {
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpUtils");
			t.setDaemon(true);
			return t;
		}
	});

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final RequestConfig config;

	/** connTimeout: ms to connect, and at most between two reads of the answer. */
	public HttpUtils(int connTimeout) {
		config = RequestConfig.custom().setConnectTimeout(connTimeout).setConnectionRequestTimeout(connTimeout)
				.setSocketTimeout(connTimeout).build();
	}

	/** The body of a 2xx answer (as text, UTF-8 unless the answer names a charset) goes to onSuccess. */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		executor.execute(new Runnable() {
			public void run() {
				// Plain http only: httpclient's TLS factory cannot initialise next to the org.apache.http
				// classes the Android platform carries, and every server here is reached over http.
				BasicHttpClientConnectionManager connections = new BasicHttpClientConnectionManager(RegistryBuilder
						.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory())
						.build());
				try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(connections)
						.setDefaultRequestConfig(config).build()) {
					HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
						@Override
						public String getMethod() {
							return method.name();
						}
					};
					request.setURI(java.net.URI.create(url));
					HttpEntity body = params == null ? null : params.getEntity();
					if (body != null)
						request.setEntity(body);
					try (CloseableHttpResponse response = client.execute(request)) {
						int status = response.getStatusLine().getStatusCode();
						String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
						if (status >= 300) {
							String reason = response.getStatusLine().getReasonPhrase();
							deliverFailure(callBack, new HttpException("HTTP " + status + " " + reason), reason);
						} else {
							final ResponseInfo<String> info = new ResponseInfo<String>(text);
							mainHandler.post(new Runnable() {
								public void run() {
									callBack.onSuccess(info);
								}
							});
						}
					}
				} catch (Exception e) {
					deliverFailure(callBack, new HttpException(e), e.getMessage());
				}
			}
		});
	}

	private void deliverFailure(final RequestCallBack<String> callBack, final HttpException error, final String msg) {
		mainHandler.post(new Runnable() {
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}
}
