package com.VelreRel.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.VelreRel.Broadcast;

/**
 * Finds cameras on the LAN. scan(seconds) repeats the UDP discovery of com.VelreRel.Broadcast,
 * which broadcasts CLOUD2ME_UPNP_DEVICE_AVAILABLE for each reply, until the time is up, then
 * broadcasts CLOUD2ME_UPNP_SCAN_FINISHED.
 */
public class UpnpService extends Service {

	private static final String TAG = "UpnpService";

	/** Pause between discovery rounds, so a round that fails at once does not spin. */
	private static final long ROUND_PAUSE = 200;

	private final LocalBinder binder = new LocalBinder();

	private Broadcast broadcast;

	private Thread scanner;

	private long scanEnd;

	private boolean destroyed = false;

	public class LocalBinder extends Binder {
		public UpnpService getService() {
			return UpnpService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcast = new Broadcast((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE), this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public synchronized void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	/**
	 * Scans for the given seconds. A scan already running is extended to end no earlier.
	 */
	public synchronized void scan(int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		if (end > scanEnd) {
			scanEnd = end;
		}
		if (scanner != null) {
			return;
		}
		scanner = new Thread(new Runnable() {
			@Override
			public void run() {
				runScan();
			}
		}, TAG);
		scanner.start();
	}

	private void runScan() {
		try {
			while (true) {
				synchronized (this) {
					if (destroyed || System.currentTimeMillis() >= scanEnd) {
						break;
					}
				}
				broadcast.scan();
				Thread.sleep(ROUND_PAUSE);
			}
		} catch (Exception e) {
			Log.e(TAG, "Scan stopped.", e);
		} finally {
			synchronized (this) {
				scanner = null;
			}
			broadcast.openFlag();
			sendBroadcast(new Intent("CLOUD2ME_UPNP_SCAN_FINISHED"));
		}
	}

}
