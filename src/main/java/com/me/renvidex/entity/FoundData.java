package com.me.renvidex.entity;

import java.util.ArrayList;

/**
 * One day folder of the local media browser: its name (the date, yyyy-MM-dd) and its files.
 */
public class FoundData {
	private String date;
	private ArrayList<LocalImgVideo> list;

	public FoundData(String date, ArrayList<LocalImgVideo> list) {
		this.date = date;
		this.list = list;
	}

	public String getDate() {
		return date;
	}

	public ArrayList<LocalImgVideo> getList() {
		return list;
	}

	public void setList(ArrayList<LocalImgVideo> list) {
		this.list = list;
	}
}
