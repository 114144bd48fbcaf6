/*
 * LinkedHashMap of headers whose put and get match names regardless of case; a side map from
 * upper-cased name to stored spelling lets a later put replace an entry written in different case.
 */
package com.quarotec.cloudtalk.client;

import java.util.LinkedHashMap;

/**
 * Header map with case-insensitive lookup of names.
 */
public class CloudTalkHttpHeaders extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 8844406683996374824L;
	
	/** Maps upper-case names to the stored names. */
	private final LinkedHashMap<String, String> keys = new LinkedHashMap<String, String>();

	@Override
	public void clear() {
		super.clear();
		this.keys.clear();
	}

	@Override
	public String put(String name, String value) {
		// Example: put of Content-Type and then content-type removes the first entry and stores
		// the second under its own spelling, and get of CONTENT-TYPE then finds it.
		String upper = name.toUpperCase();
		String previous = this.keys.get(upper);
		if (previous != null) {
			remove(previous);
		}
		this.keys.put(upper, name);
		return super.put(name, value);
	}

	public String get(String name) {
		return super.get(this.keys.get(name.toUpperCase()));
	}

}
