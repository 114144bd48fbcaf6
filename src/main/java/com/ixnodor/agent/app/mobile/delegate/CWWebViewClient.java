/*
 * Turns WebView page loads into request records. onPageStarted stamps a start time in
 * microseconds. onPageFinished and onReceivedError each build an MRequest whose response time is
 * the current time minus that start, and insert its JSON text into MobileDispatcher.db under
 * MRequest.jsonPropName. After a page finishes, if ConfManager.injectJs is set, a script tag with
 * that source is appended to the page. The single started field is shared by all loads, so with
 * overlapping loads each record measures from the most recent start.
 */
package com.ixnodor.agent.app.mobile.delegate;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.mobile.events.MRequest;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.HashMap;
import java.util.Map;

public class CWWebViewClient extends WebViewClient {
	private Map<String, Long> times = new HashMap<String, Long>();

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		MRequest req = new MRequest();
		req.url = failingUrl;
		req.httpMethod = "";
		// The error record takes the latest onPageStarted time, so the duration runs from that
		// start to the moment the error is reported.
		req.execute_time = started;
		// Elapsed microseconds narrowed to int; for example, a start of 1000000 and a current time
		// of 1250000 give 250000.
		req.response_time = (int) (IxnodorTimer.getIxnodorTimeMicro() - started);
		req.error_code = "" + errorCode;
		req.error_type = "http";
		req.is_error = 1;
		req.done = true;
		MobileDispatcher.db.insert(req.toString(), MRequest.jsonPropName);
	}

	/**
	 * Written by onPageStarted and read by both completion callbacks; it stays 0 until the first
	 * page starts.
	 */
	long started = 0l;

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		started = IxnodorTimer.getIxnodorTimeMicro();
		times.put(Thread.currentThread() + url, started);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		MRequest req = new MRequest();
		req.url = url;
		req.httpMethod = "";
		req.execute_time = started;
		
		req.response_time = (int) (IxnodorTimer.getIxnodorTimeMicro() - started);
		// A normal finish is marked by the string codes "0" and is_error 0, matching the MRequest
		// defaults.
		req.error_code = "0";
		req.error_type = "0";
		req.is_error = 0;
		req.done = true;
		MobileDispatcher.db.insert(req.toString(), MRequest.jsonPropName);
		
		if(ConfManager.injectJs!=null){
			// The javascript: URL runs in the loaded page. It creates a script element with src
			// set to ConfManager.injectJs and appends it to the body, so the injected script is
			// fetched after the page has finished.
			view.loadUrl("javascript:(function() { " +

		            "var script=document.createElement('script');  " +

		            "script.setAttribute('type','text/javascript');  " +

		            "script.setAttribute('src', '"+ConfManager.injectJs+"');" +

		            " document.body.appendChild(script); })();");

			if(ConfManager.debug.get())
				System.out.println("[IXNODOR] JS was injected...............................");
		}
		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		System.out.println("[IXNODOR] ==========xxxxxxxxxxxx2========" + url);
		// Logs the URL and keeps the default decision, so navigation itself is unchanged.
		return super.shouldOverrideUrlLoading(view, url);
	}
}
