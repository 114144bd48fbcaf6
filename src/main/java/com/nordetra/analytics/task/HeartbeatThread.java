package com.nordetra.analytics.task;

import android.content.Context;

/**
 * Reports that the app is alive: every ten minutes it sends type -1, which ClientAgent turns into
 * a type-21 record {account, timestamp} and uploads at once.
 */
public class HeartbeatThread extends FlushThread {

	public HeartbeatThread(Context context) {
		super(context, "nordetra-heartbeat", 10 * 60 * 1000L, -1);
	}
}
