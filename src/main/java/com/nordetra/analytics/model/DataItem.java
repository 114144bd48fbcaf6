package com.nordetra.analytics.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One queued batch of records of one type. FileStore saves the queue with Java serialisation, and
 * Gson writes the fields as the keys "type" and "datas" of the upload.
 */
public class DataItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private int type;
	private List<Map<String, String>> datas;

	public DataItem(int type, List<Map<String, String>> datas) {
		this.type = type;
		this.datas = datas;
	}

	public List<Map<String, String>> getDatas() {
		return datas;
	}
}
