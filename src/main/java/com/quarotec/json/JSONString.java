package com.quarotec.json;

/**
 * The <code>JSONString</code> interface
 */
public interface JSONString {
	/**
	 * Implementations return their own JSON text for the value.
	 */
	public String toJSONString();
}
