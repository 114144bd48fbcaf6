package com.me.renvidex.entity;

/**
 * One alarm message row: the camera's uid and local name, and the event time in seconds.
 */
public class DbDataBean {
	private String name;
	private String uid;
	private long milli;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public long getMilli() {
		return milli;
	}

	public void setMilli(long milli) {
		this.milli = milli;
	}
}
