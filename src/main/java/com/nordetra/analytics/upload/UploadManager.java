/*
 * Decides when queued analytics may be uploaded and performs the HTTP POST. shouldSend compares
 * the stored last-send time with a back-off interval, which increaseInterval raises after each
 * upload attempt. postJson sends a gzipped JSON body and returns the reply text. The single
 * instance also exposes the Gson used to serialize requests and the Context used for preferences.
 */
package com.nordetra.analytics.upload;

import android.content.Context;

import com.nordetra.analytics.FileStore;
import com.nordetra.analytics.util.DateUtils;
import com.nordetra.analytics.util.DeviceUtils2;
import com.nordetra.analytics.util.PreferenceStore;
import com.nordetra.analytics.util.Compressor;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public final class UploadManager {
	private static UploadManager instance = null;
	public Context context = null;
	/**
	 * Back-off in seconds. It stays zero until the first upload attempt, so the first check always
	 * allows sending.
	 */
	private int interval = 0;
	public Gson gson = new Gson();
	/** The collector; the system property renvidex.analytics, read at each upload, points it elsewhere. */
	public static final String ACTION_URL = "http://127.0.0.1:18080/shm_video_interface/client";

	/**
	 * The instance is created once, but each non-null context replaces the stored one.
	 */
	public static synchronized UploadManager getInstance(Context aContext) {
		if (instance == null) {
			instance = new UploadManager();

		}
		if (aContext != null) {
			instance.context = aContext;
		}
		return instance;
	}

	public final boolean shouldSend() {
		boolean _available = true;
		String _lastTime = null;
		long _cal = -1;
		String _ts = null;
		try {
			_lastTime = PreferenceStore.getInstance(this.context)
					.preferences.getString("nordetra_last_senddata_time", null);
			_ts = DateUtils.now();
			// With an interval of 30 and a last send 20 s ago, 20000 - 30000 is negative and
			// sending is refused; at 40 s it is allowed.
			if (interval != 0) {
				if (DeviceUtils2.isNotEmpty(_lastTime)) {
					Date _lastDate = DateUtils.parse(_lastTime);
					if (_lastDate != null) {
						_cal = System.currentTimeMillis() - _lastDate.getTime();
						if ((_cal - interval * 1000) < 0) {
							_available = false;
						}
					} else {
						_available = false;
					}
				} else {
					// When no send time is recorded, the current time is stored and this check
					// refuses, so the wait starts now.
					PreferenceStore.getInstance(this.context).put(
							"nordetra_last_senddata_time", DateUtils.now());
					_available = false;
				}
			}
			FileStore.logInfo("nordetra", interval + ",l=" + _lastTime
					+ ",c:" + _ts + ",cal=" + _cal + ",n=" + _available);
		} catch (Exception e) {
			FileStore.logInfo("nordetra", e.toString());
			// Any exception refuses sending.
			_available = false;
		}

		return _available;	
	}
	/**
	 * Steps from 0 to 30 to 60 and then stays at 60 seconds.
	 */
	public synchronized void increaseInterval() {
		if (interval < 1 * 60) {
			interval += 30;
		} else {
			interval = 60;
		}
	}
	/**
	 * Returns the response body only for HTTP 200. Other codes and any exception give null, which
	 * callers treat as failure.
	 */
	public static String postJson(String aUrl, String aRequest) {
		HttpURLConnection _conn = null;
		OutputStream _out = null;
		InputStream _in = null;
		ByteArrayOutputStream _baos = null;
		String _ret = null;
		FileStore.logInfo("nordetra", "req=" + aRequest);
		try {
			URL url = new URL(aUrl);
			_conn = (HttpURLConnection) url.openConnection();
			_conn.setRequestMethod("POST");
			// Redirects are not followed, so a 3xx reply also yields null.
			_conn.setInstanceFollowRedirects(false);
			_conn.setDoInput(true);
			_conn.setDoOutput(true);
			_conn.setRequestProperty("Content-Type",
					"application/json; charset=utf-8");
			_conn.setRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Linux; U; Android 4.0.3; zh-cn; HUAWEI C8812 Build/HuaweiC8812) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
			_conn.setRequestProperty("Accept",
					"text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
			_conn.setRequestProperty("op", "save");
			_conn.setRequestProperty("Content-Encoding", "gzip");
			// The connection and the read each time out after 15 seconds.
			_conn.setConnectTimeout(15 * 1000);
			_conn.setReadTimeout(15 * 1000);
			_out = _conn.getOutputStream();
			// getBytes uses the platform default charset; the bytes are then gzipped to match the
			// Content-Encoding header.
			_out.write(Compressor.gzip(aRequest.getBytes()));
			_out.flush();
			_out.close();

			if (_conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				_in = _conn.getInputStream();
				_baos = new ByteArrayOutputStream();
				int bufLen = 100;
				byte[] buf = new byte[bufLen];
				int len = -1;
				while ((len = _in.read(buf)) != -1) {
					_baos.write(buf, 0, len);
				}
				_ret = new String(_baos.toByteArray(), "utf-8");
			}

		} catch (Exception e) {
			FileStore.logInfo("nordetra", "error=" + e);
		} finally {
			if (_in != null) {
				try {
					_in.close();
				} catch (Exception e2) {
				}
				_in = null;
			}
			if (_baos != null) {
				try {
					_baos.close();
				} catch (Exception e2) {
					FileStore.logInfo("nordetra", e2.toString());
				}
				_baos = null;
			}
		}
		FileStore.logInfo("nordetra", "res=" + _ret);
		FileStore.logInfo("nordetra", DeviceUtils2.isNotEmpty(_ret) ? "success"
				: "fail");
		return _ret;
	}
}
