package com.ixnodor.agent.app.mobile.db;

/**
 * One stored row: its id and its record text.
 */
public class MEvent {
	private long _id;
	private String event;

	public MEvent(long _id, String event) {
		this._id = _id;
		this.event = event;
	}

	public long get_id() {
		return _id;
	}

	public String getEvent() {
		return event;
	}
}
