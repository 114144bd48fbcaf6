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
	private static final long FLUSH_INTERVAL_MS = 60 * 1000L;

	private Context context;

	public FlushThread(Context context) {
		super("nordetra-flush");
		this.context = context;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(FLUSH_INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
			ClientAgent agent = ClientAgent.getInstance(context, null);
			if (agent != null) {
				agent.sendData(Const.ksDEVICETYPE, agent.deviceId, 0, null);
			}
		}
	}
}
