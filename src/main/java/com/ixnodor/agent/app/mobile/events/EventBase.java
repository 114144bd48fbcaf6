package com.ixnodor.agent.app.mobile.events;

/**
 * Base of the event records. Subclasses write themselves as JSON-like text with q around keys and
 * text values; values are not escaped.
 */
public class EventBase {
	public static final String q = "\"";
	/**
	 * Set by a writer once the record is final (for example a request that has ended).
	 */
	public boolean done = false;
}
