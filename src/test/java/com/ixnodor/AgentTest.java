package com.ixnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.mobile.delegate.CWWebViewClient;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;
import com.ixnodor.agent.app.mobile.g2.IxnodorSocket;
import com.ixnodor.agent.app.mobile.g2.JSONArrayInjector;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;
import com.ixnodor.agent.app.mobile.g2.SocketInjector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloudstub.AgentCollector;

/**
 * The monitoring agent com.ixnodor as a library, and its example: an activity calls the agent's
 * hooks the way code rewritten by its build plugin would, makes an HTTP request through the
 * agent's wrapped HttpURLConnection and gets a click; the agent stores both in its SQLite store and
 * uploads them to the collector stand-in named by its config.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {

	/** An app's main activity after the build plugin rewrote it: the agent's hooks around onCreate and in onClick. */
	public static class MainActivity extends Activity {
		Button buy;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			MobileDispatcher.enterActivityLifeCycleMethod(this);
			super.onCreate(savedInstanceState);
			buy = new Button(this);
			buy.setText("Buy");
			buy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MobileDispatcher.monitorListener(Collections.<Object>singletonList(v),
							"com/ixnodor/AgentTest$MainActivity$1", "onClick", "android/view/View$OnClickListener");
				}
			});
			setContentView(buy);
			MobileDispatcher.insertActivityLifeCycleMethod(this, true, "onCreate");
		}
	}

	@Test
	public void recordedRequestReachesTheCollector() throws Exception {
		AgentCollector collector = AgentCollector.start(0);
		try {
			// the agent's config, naming the stand-in instead of the built-in hosts
			File conf = File.createTempFile("ixnodor-mobile", ".xml");
			String xml = "<agent-app><debug>false</debug>"
					+ "<appInfo><appKey>example-key</appKey><collectors>" + collector.collectorUrl()
					+ "</collectors><userInfo>" + collector.userInfoUrl() + "</userInfo></appInfo>"
					+ "<general><cloudTimer>" + collector.clockUrl() + "</cloudTimer>"
					+ "<submitIntervalSeconds>3600</submitIntervalSeconds></general></agent-app>";
			FileOutputStream fos = new FileOutputStream(conf);
			fos.write(xml.getBytes(StandardCharsets.UTF_8));
			fos.close();
			ConfManager.init(conf.getPath());

			MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();

			// an HTTP request through the wrapped connection
			String target = collector.clockUrl();
			HttpURLConnection conn = (HttpURLConnection) HttpInjector.openConnection(new URL(target));
			assertEquals(200, conn.getResponseCode());
			InputStream in = conn.getInputStream();
			while (in.read() != -1) {
			}
			in.close();
			conn.disconnect();
			// one the caller leaves before reading its body, and a page load in a web view
			HttpURLConnection left = (HttpURLConnection) HttpInjector.openConnection(new URL(target));
			assertEquals(200, left.getResponseCode());
			left.disconnect();
			WebView web = new WebView(act);
			CWWebViewClient pages = new CWWebViewClient();
			pages.onPageStarted(web, "http://example.test/", null);
			pages.onPageFinished(web, "http://example.test/");

			// a socket through the wrappers, kept in the store
			ServerSocket listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			SocketInjector.Socket(InetAddress.getLoopbackAddress(), listening.getLocalPort(), "C", "m").close();
			listening.close();
			assertEquals(1, MobileDispatcher.db.getEventsByType("sock").size());

			// a user event
			act.buy.performClick();

			MobileDispatcher.immediateSend();

			List<String> uploads = collector.uploads();
			assertEquals(collector.rejected().toString(), 1, uploads.size());
			JSONObject doc = new JSONObject(uploads.get(0));
			assertEquals("example-key", doc.getString("access"));
			JSONArray requests = doc.getJSONArray("requests");
			assertEquals(3, requests.length());
			assertEquals(target, requests.getJSONObject(1).getString("url"));
			// the page's start time is the clock's, in milliseconds
			assertEquals(System.currentTimeMillis(), requests.getJSONObject(2).getLong("execute_time"), 60000);
			JSONObject req = requests.getJSONObject(0);
			assertEquals(target, req.getString("url"));
			assertEquals("GET", req.getString("http_Method"));
			assertEquals(0, req.getInt("is_error"));
			assertTrue(req.getInt("receive") > 0);
			assertTrue(req.getString("ixnodor_request_info").startsWith("example-key_"));
			boolean clicked = false;
			JSONArray events = doc.getJSONArray("nest_event_tracking");
			for (int i = 0; i < events.length(); i++) {
				clicked |= "Buy".equals(events.getJSONObject(i).getString("action_tile"));
			}
			assertTrue(events.toString(), clicked);
			// sent rows leave the store
			assertTrue(MobileDispatcher.db.getEventsByType("requests").isEmpty());

			// requests to a closed port, one per scheme, and a click on a label with quotes: the next upload
			ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			gone.close();
			for (String scheme : new String[] { "http", "https" }) {
				URL closed = new URL(scheme + "://127.0.0.1:" + gone.getLocalPort() + "/");
				assertThrows(ConnectException.class, () -> HttpInjector.openConnection(closed).connect());
			}
			act.buy.setText("Say \"hi\"");
			act.buy.performClick();
			MobileDispatcher.immediateSend();
			uploads = collector.uploads();
			assertEquals(collector.rejected().toString(), 2, uploads.size());
			doc = new JSONObject(uploads.get(1));
			requests = doc.getJSONArray("requests");
			assertEquals(requests.toString(), 2, requests.length());
			for (int i = 0; i < requests.length(); i++) {
				assertEquals("network", requests.getJSONObject(i).getString("error_type"));
				// ConnectException's code in the agent's table
				assertEquals("52", requests.getJSONObject(i).getString("error_code"));
			}
			clicked = false;
			events = doc.getJSONArray("nest_event_tracking");
			for (int i = 0; i < events.length(); i++) {
				clicked |= "Say \"hi\"".equals(events.getJSONObject(i).getString("action_tile"));
			}
			assertTrue(events.toString(), clicked);
		} finally {
			collector.stop();
		}
	}

	@Test
	public void wrappedSocketConnectsLikeASocket() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			IxnodorSocket socket = new IxnodorSocket(InetAddress.getLoopbackAddress(), server.getLocalPort(), "C", "m");
			assertTrue(socket.isConnected());
			socket.close();
		} finally {
			server.close();
		}
	}

	@Test
	public void malformedJsonThrowsThroughTheWrappers() {
		assertThrows(JSONException.class, () -> JSONObjectInjector.JSONObjectInjector("{\"a\":", "C", "m"));
		assertThrows(JSONException.class, () -> JSONArrayInjector.JSONArrayInjector("[1,", "C", "m"));
	}
}
