package com.ixnodor.agent.app.mobile;

import android.app.Activity;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.mobile.events.MBasic;

/**
 * Holds the activity the agent was set up with, and starts each upload document.
 */
public class EventsHolder {
	public static Activity act;

	/**
	 * A new, empty upload document carrying the configured app key; the caller fills the rows.
	 */
	public static MBasic collectInfo() {
		MBasic b = new MBasic();
		b.access = ConfManager.mappInfo.appKey;
		return b;
	}

	/**
	 * Drops the activity reference when the session observer ends.
	 */
	public static void destory() {
		act = null;
	}
}
