package com.nordetra.analytics.task;

import android.content.Context;

import com.nordetra.analytics.ClientAgent;
import com.renvidex.Const;

/**
 * Reports that the app is alive: every ten minutes it sends type -1, which ClientAgent turns into
 * a type-21 record {account, timestamp} and uploads at once.
 */
public class HeartbeatThread extends Thread {
	private static final long HEARTBEAT_INTERVAL_MS = 10 * 60 * 1000L;

	private Context context;

	public HeartbeatThread(Context context) {
		super("nordetra-heartbeat");
		this.context = context;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(HEARTBEAT_INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
			ClientAgent agent = ClientAgent.getInstance(context, null);
			if (agent != null) {
				agent.sendData(Const.ksDEVICETYPE, agent.deviceId, -1, null);
			}
		}
	}
}
