package com.ixnodor.agent.app.conf;

import org.w3c.dom.Node;

/**
 * The screen-recording settings of agent-app/recordInfo: whether clicks are recorded, and the
 * host and port of the socket server the records go to.
 */
public class MRecordInfo extends MModel {
	public boolean isRecord = false;
	public String host;
	public int port;

	/**
	 * A missing section or element keeps the current value.
	 */
	@Override
	public void parse(Node node) {
		String record = getContent(node, "isRecord");
		if (record != null) {
			isRecord = Boolean.valueOf(record);
		}
		String h = getContent(node, "host");
		if (h != null) {
			host = h;
		}
		try {
			String p = getContent(node, "port");
			if (p != null) {
				port = Integer.parseInt(p);
			}
		} catch (NumberFormatException e) {
			// keep the current port
		}
	}
}
