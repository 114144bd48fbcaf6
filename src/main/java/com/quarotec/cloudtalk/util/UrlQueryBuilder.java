/*
 * Collects URL-encoded query parameters in insertion order and appends them to a base URI as a
 * query string; each add call encodes one entry, and build reads them all without clearing, so it
 * can be called repeatedly.
 */
package com.quarotec.cloudtalk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple UrlQueryBuilder to help setup http parameter in url.
 */
public class UrlQueryBuilder {
	private final List<String> params = new ArrayList<String>();
	private final String encoding;
	
	public UrlQueryBuilder(String encoding) {
		this.encoding = encoding;
	}
	
	public static UrlQueryBuilder create() {
		return new UrlQueryBuilder("UTF-8");
	}
	
	public UrlQueryBuilder add(String key) {
		try {
			params.add(URLEncoder.encode(key, encoding));
			return this;
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name surfaces here as an unchecked exception.
			throw new RuntimeException("Encoding not supported: " + encoding, e);
		}
	}
	
	public UrlQueryBuilder add(String key, String value) {
		try {
			params.add(URLEncoder.encode(key, encoding) + "=" + URLEncoder.encode(value, encoding));
			return this;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Encoding not supported: " + encoding, e);
		}
	}
	
	public String build(String uri) {
		StringBuffer sb = new StringBuffer(uri);
		for (int i = 0; i < params.size(); i++) {
			String param = params.get(i);
			// The first entry gets '?', later ones '&': with add("x","1") then add("y"),
			// build("/a") returns "/a?x=1&y".
			sb.append((i == 0 ? '?' : '&') + param);
		}
		return sb.toString();
	}
}
