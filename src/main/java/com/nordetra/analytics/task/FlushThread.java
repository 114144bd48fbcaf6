package com.nordetra.analytics.task;

import android.content.Context;

import com.nordetra.analytics.ClientAgent;
import com.renvidex.Const;

/**
 * Sends the queued records every minute, so records stored on disk or queued while the send
 * interval held them back still go out without a new record. sendData with no records adds
 * nothing; it loads the stored queue and submits an upload when UploadManager allows one.
 */
public class FlushThread extends Thread {
	private Context context;
	private long intervalMs;
	private int type;

	public FlushThread(Context context) {
		this(context, "nordetra-flush", 60 * 1000L, 0);
	}

	/** A daemon that calls sendData with the given type every intervalMs. */
	protected FlushThread(Context context, String name, long intervalMs, int type) {
		super(name);
		this.context = context;
		this.intervalMs = intervalMs;
		this.type = type;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(intervalMs);
			} catch (InterruptedException e) {
				return;
			}
			ClientAgent agent = ClientAgent.getInstance(context, null);
			if (agent != null) {
				agent.sendData(Const.ksDEVICETYPE, agent.deviceId, type, null);
			}
		}
	}
}
