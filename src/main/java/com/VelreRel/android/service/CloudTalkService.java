package com.VelreRel.android.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.VelreRel.P2PCloud;
import com.VelreRel.Utils;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.channel.CloudConnection;
import com.quarotec.cloudtalk.channel.CloudConnectionCallback;
import com.quarotec.cloudtalk.channel.CloudDeviceChannel;
import com.quarotec.cloudtalk.channel.CloudTalkChannel;
import com.quarotec.cloudtalk.channel.CloudTalkChannelListener;
import com.quarotec.cloudtalk.client.CloudTalkDeviceClient;
import com.quarotec.cloudtalk.client.CloudTalkRegistration;
import com.renvidex.Const;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

/**
 * Keeps the app reachable on the messaging server. It registers the app installation (the uid the
 * login authenticated) with the device directory, stores the messaging token it gets as
 * pref_app_messaging_token, keeps a pull channel open on {messaging url}/v1/pull and broadcasts
 * CTALK_CLOUD_ONLINE / CTALK_CLOUD_OFFLINE when the channel comes up or goes down, and every
 * pulled message as CTALK_CLOUD_MESSAGE (read by BroadcastReceiverChannel).
 */
public class CloudTalkService extends Service {

	private static final String TAG = "CloudTalkService";

	private static final long CONNECT_TIMEOUT = 15000;

	private static final long DATA_TIMEOUT = 60000;

	private static final int RETRY_PERIOD = 2;

	private static final int MAX_RETRY_PERIOD = 60;

	private static final int MESSAGE_BUFFER_SIZE = 64 * 1024;

	private final LocalBinder binder = new LocalBinder();

	private CloudDeviceChannel channel;

	private CloudTalkRegistration registration;

	private volatile boolean online = false;

	private boolean registering = false;

	private boolean destroyed = false;

	public class LocalBinder extends Binder {
		public CloudTalkService getService() {
			return CloudTalkService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		start();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		start();
		return binder;
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	public boolean isOnline() {
		return online;
	}

	/**
	 * Ends the wait before the next connect attempt. Registers first if no registration has
	 * succeeded yet.
	 */
	public void kick() throws CloudTalkException {
		CloudDeviceChannel ch;
		synchronized (this) {
			start();
			ch = channel;
		}
		if (ch == null) {
			throw new CloudTalkException("Not registered.");
		}
		ch.kick();
	}

	public synchronized CloudTalkRegistration getRegistration() {
		return registration;
	}

	/**
	 * Registers this app installation with the device directory and opens the pull channel on the
	 * messaging server the registration names, once. Registration goes over the network, so it runs
	 * on its own thread; kick() tries again after a failure.
	 */
	private synchronized void start() {
		if (channel != null || registering) {
			return;
		}
		registering = true;
		destroyed = false;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				register();
			}
		}, TAG);
		t.start();
	}

	private void register() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String uid = prefs.getString("pref_app_device_uid", null);
		URI[] servers = Utils.getServerUrls(prefs);
		URI master = servers != null && servers.length > 0 ? servers[0] : Const.SERVER_URLS[0];
		CloudTalkRegistration reg = null;
		try {
			// The app signs the directory's nonce with its key, as it does for login2.
			CloudTalkDeviceClient client = new CloudTalkDeviceClient(master, "/device",
					prefs.getInt("pref_http_timeout", 15) * 1000);
			String nonce = client.authenticate(uid);
			String signature = new String(Hex.encodeHex(P2PCloud.createAppKey().sign(
					Hex.decodeHex(nonce.toCharArray()))));
			reg = client.register(uid, signature, Build.BRAND, Build.MODEL, Build.SERIAL, null, null);
		} catch (Exception e) {
			Log.e(TAG, "Failed to register app " + uid + " at " + master, e);
		}
		synchronized (this) {
			registering = false;
			if (reg == null || destroyed) {
				return;
			}
			String token = reg.getToken();
			String url = reg.getTransport().getUrl().toString();
			prefs.edit().putString("pref_app_messaging_token", token).commit();

			CloudDeviceChannel ch = new CloudDeviceChannel(token, url, Utils.getResolver());
			ch.setCallback(connectionCallback);
			ch.addListener(messageListener);
			try {
				ch.connect(CONNECT_TIMEOUT, DATA_TIMEOUT, RETRY_PERIOD, MAX_RETRY_PERIOD,
						ByteBuffer.allocate(MESSAGE_BUFFER_SIZE));
			} catch (CloudTalkException e) {
				Log.e(TAG, "Failed to open messaging channel: " + url, e);
				return;
			}
			registration = reg;
			channel = ch;
			Log.i(TAG, "Registered on " + url);
		}
	}

	private synchronized void stop() {
		destroyed = true;
		if (channel == null) {
			return;
		}
		channel.setCallback(null);
		channel.removeListener(messageListener);
		try {
			channel.close(true);
		} catch (CloudTalkException e) {
			Log.e(TAG, "Failed to close messaging channel.", e);
		}
		channel = null;
		registration = null;
		setOnline(false);
	}

	private void setOnline(boolean state) {
		if (online != state) {
			online = state;
			sendBroadcast(new Intent(state ? "CTALK_CLOUD_ONLINE" : "CTALK_CLOUD_OFFLINE"));
		}
	}

	private final CloudConnectionCallback connectionCallback = new CloudConnectionCallback() {
		@Override
		public void onConnecting(CloudConnection connection, int attempt) {
		}

		@Override
		public void onConnected(CloudConnection connection, URI url) {
			Log.i(TAG, "Online: " + url);
			setOnline(true);
		}

		@Override
		public void onDisconnected(CloudConnection connection, Throwable cause) {
			Log.w(TAG, "Offline: " + cause);
			setOnline(false);
		}
	};

	private final CloudTalkChannelListener messageListener = new CloudTalkChannelListener() {
		@Override
		public void onMessageReceived(CloudTalkChannel channel, int type, InetAddress sourceAddress,
				InetAddress destinationAddress, long serverTime, String media, long mediaTime,
				ByteBuffer data) {
			// The channel reuses its buffer for the next message, so the bytes are copied.
			byte[] bytes = new byte[data.remaining()];
			data.duplicate().get(bytes);
			Intent intent = new Intent("CTALK_CLOUD_MESSAGE");
			intent.putExtra("CTALK_MESSAGE_SOURCE_ADDRESS", (Serializable) sourceAddress);
			intent.putExtra("CTALK_MESSAGE_PUBLIC_ADDRESS", (Serializable) destinationAddress);
			intent.putExtra("CTALK_MESSAGE_MIME_TYPE", media);
			intent.putExtra("CTALK_MESSAGE_BYTE_ARRAY", bytes);
			sendBroadcast(intent);
		}
	};

}
