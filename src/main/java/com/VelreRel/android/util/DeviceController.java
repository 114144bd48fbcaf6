/*
 * Runs a named command on a device and delivers the outcome to a Callback on the thread of the
 * Looper given to the constructor. The work runs in an AsyncTask. When url is set, a JSON envelope
 * is posted over HTTP to url plus uri. When url is null, a CloudTalkRequest is sent through the
 * CloudTalkClient instead. Every outcome is wrapped in a CmdResult and posted to ResultHandler.
 * For a reply, the handler checks for an "error" object before calling onResponse. For a thrown
 * exception, it calls onError. The HTTP client is created on the first direct call and reused
 * after that.
 */
package com.VelreRel.android.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.VelreRel.android.Device;
import com.quarotec.cloudtalk.CloudTalkCallback;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkHttpException;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.CloudTalkResponse;
import com.quarotec.cloudtalk.client.CloudTalkAccessInterface;
import com.quarotec.cloudtalk.client.CloudTalkJsonClient;
import com.quarotec.cloudtalk.client.CloudTalkTransport;
import org.json.JSONObject;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceController {
	private static final String DEFAULT_URI = "/cloudtalk";
	private final CloudTalkClient client;
	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	/** message defines */
	private static final int MSG_HANDLE_RESULT = 0;
	/**
	 * These codes go in Message.what, and ResultHandler uses them to choose between handle() and
	 * onError.
	 */
	private static final int MSG_HANDLE_ERROR = 1;
	/**
	 * This handler is bound to the constructor's Looper, so every callback it makes runs on that
	 * thread and not on the AsyncTask or cloud thread.
	 */
	ResultHandler mHandler;
	
	class ResultHandler extends Handler {
		public ResultHandler(Looper looper) {
			super(looper);
		}
		
		@Override  
		public void handleMessage(Message msg) { 
            // msg.obj is always a CmdResult built by sendCmdResult.
            CmdResult cr = (CmdResult)(msg.obj);
			switch (msg.what) {
			case MSG_HANDLE_RESULT:
				handle(cr.cb, cr.nameSpace, cr.command, cr.message);
				break;
			case MSG_HANDLE_ERROR:
				cr.cb.onError(cr.nameSpace, cr.command, cr.exception);
				break;
			default:
				break;
			}
		} 
	}
	
	/**
	 * Carries one outcome across threads: message is filled for results and exception for errors,
	 * and the other is null.
	 */
	class CmdResult {
		public String nameSpace;
		public String command;
		public Callback cb;
		public JSONObject message;
		public Throwable exception;
	}
	
	private URI url;
	private String uri;
	private CloudTalkTransport transport;
	private CloudTalkJsonClient jsonClient;

	public DeviceController(Looper looper, Device device, CloudTalkClient client, CloudTalkAccessInterface accessInterface) {
	    mHandler = new ResultHandler(looper);
		this.client = client;
		uri = DEFAULT_URI;
		url = URI.create(String.format("http://%s:%d", device.getHttpUri(), device.getHttpPort()));
	}

	/**
	 * No CloudTalkClient is held here, so getClient returns null for controllers built this way.
	 */
	public DeviceController(Looper looper, URI url, String uri) {
		this.client = null;
		this.url = url;
		this.uri = uri;
	    mHandler = new ResultHandler(looper);
	}

	public DeviceController(Looper looper, URI url) {
		this(looper, url, DEFAULT_URI);
	}
	
	public CloudTalkClient getClient() {
		return this.client;
	}

	public void execute(final String namespace, final String command, final int timeoutInSeconds,
			final Callback callback) {
		// The shorter overloads pass null for the authString or message they leave out.
		execute(namespace, command, null, null, timeoutInSeconds, callback);
	}

	public void execute(final String namespace, final String command, final JSONObject message, final int timeoutInSeconds,
			final Callback callback) {
		execute(namespace, command, null, message, timeoutInSeconds, callback);
	}

	public void execute(final String namespace, final String command, final String authString, final int timeoutInSeconds,
			final Callback callback) {
		execute(namespace, command, authString, null, timeoutInSeconds, callback);
	}
	
	public void execute(final String namespace, final String command, final String authString,
			final JSONObject message, final int timeoutInSeconds, final Callback callback) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The route depends only on whether url is null.
					if (url != null) {
						// direct HTTP call
						JSONObject header = new JSONObject();
						// For namespace "n", command "c" and no message, the body sent is
						// {"namespace":"n","header":{"version":1,"name":"c"},"message":{}}. The
						// "auth" key is added only when authString is non-null.
						header.put("version", 1);
						header.put("name", command);
						if (authString != null) {
							header.put("auth", authString);
						}

						JSONObject json = new JSONObject();
						json.put("namespace", namespace);
						json.put("header", header);
						json.put("message", message == null ? new JSONObject() : message);
						if (jsonClient == null) {
							jsonClient = new CloudTalkJsonClient(url);
						}
						// The timeout is given in seconds and passed in milliseconds, so 10
						// becomes 10000.
						JSONObject res = jsonClient.execute("POST", uri, json, timeoutInSeconds * 1000);
						// If the reply has no "message" object, getJSONObject throws. The catch
						// below turns that into an error result.
						sendCmdResult(DeviceController.MSG_HANDLE_RESULT, callback, namespace, command, res.getJSONObject("message"), null);
					} else {
						// execute the call via the cloud
						client.request(transport.getUrl(), transport.getUid(), new CloudTalkRequest(namespace, 1, command,
								authString, message == null ? new JSONObject() : message, timeoutInSeconds),
								new CloudTalkCallback() {
									@Override
									public void onResponse(CloudTalkRequest req, CloudTalkResponse res) {
										// This runs on the client's thread, so the result is
										// posted to the handler rather than handled here.
										sendCmdResult(DeviceController.MSG_HANDLE_RESULT, callback, namespace, command, res.getMessage(), null);
									}
									@Override
									public void onError(CloudTalkRequest req, Throwable caught) {
										log.error("Failed to execute '" + namespace + "/" + command + "' via cloud", caught);
										callback.onError(namespace, command, caught);
										sendCmdResult(DeviceController.MSG_HANDLE_ERROR, callback, namespace, command, null, caught);
									}
								});
					}
				} catch (Exception ex) {
					// Any exception from building or sending the request, including the direct
					// HTTP call itself, is logged and delivered as an error through the handler.
					log.error("Failed to execute '" + namespace + "/" + command + "'", ex);
					sendCmdResult(DeviceController.MSG_HANDLE_ERROR, callback, namespace, command, null, ex);
				}
				return null;
			}
		}.execute(new Void[] { null, null });
	}

	/**
	 * Handles the response message.
	 * @param message The message.
	 */
	private void handle(Callback callback, String namespace, String command, JSONObject message) {
		// A reply such as {"error":{"code":404,"reason":"x"}} becomes onError with
		// CloudTalkHttpException(404, "x"), and any other reply goes to onResponse. If message is
		// null, or the error lacks "code" or "reason", the exception is only logged and the
		// callback is not called.
		try {
			JSONObject error = message.optJSONObject("error");
			if (error != null) {
				int code = error.getInt("code");
				String reason = error.getString("reason");
				log.error("Command '" + namespace + "/" + command + "' failed: " + code + " " + reason);
				callback.onError(namespace, command, new CloudTalkHttpException(code, reason));
			} else {
				callback.onResponse(namespace, command, message);
			}
		} catch (Exception ex) {
			log.error("Failed to handle memory usage response.", ex);
		}
	}
	
	/**
	 * May be called from any thread, because sendMessage only queues the message onto the
	 * handler's Looper.
	 */
	private void sendCmdResult(int what, Callback cb, String namespace, String command, JSONObject message, Throwable ex) {
		CmdResult cr = new CmdResult();
		cr.nameSpace = namespace;
		cr.command = command;
		cr.message = message;
		cr.exception = ex;
		cr.cb = cb;
		Message msg = new Message();
		msg.what = what;
		msg.obj = cr;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Callback interface to get device responses.
	 */
	public static interface Callback {
		/**
		 * Called when the device sends a response to the command request.
		 * @param namespace The namespace the command was executed in.
		 * @param name The name of the command.
		 * @param message The message.
		 */
		void onResponse(String namespace, String name, JSONObject message);

		/**
		 * Called when an error occurs executing a request.
		 * @param namespace The namespace the command was executed in.
		 * @param name The name of the command.
		 * @param caught The error that occurred.
		 */
		void onError(String namespace, String name, Throwable caught);
	}
}
