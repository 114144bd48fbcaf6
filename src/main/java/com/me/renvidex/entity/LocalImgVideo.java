package com.me.renvidex.entity;

/**
 * One local picture or video: the placeholder icon for its kind, its file name and path, the id
 * the full-screen browser knows it by, and whether it is checked in edit mode.
 */
public class LocalImgVideo {
	private int iconRes;
	private String name;
	private String path;
	private int id;
	private boolean checked;

	public LocalImgVideo(int iconRes, String name, String path) {
		this.iconRes = iconRes;
		this.name = name;
		this.path = path;
	}

	public void setID(int id) {
		this.id = id;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean is_checked() {
		return checked;
	}

	public void set_checked(boolean checked) {
		this.checked = checked;
	}
}
