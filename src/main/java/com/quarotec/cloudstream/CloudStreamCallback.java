/*
 * Notifications from CloudStream's receive loop about packets, buffering progress and the chosen
 * peer.
 */
package com.quarotec.cloudstream;

import java.net.InetSocketAddress;

public interface CloudStreamCallback {
	
	void onPacket(long sequence, long timestamp, int receivedSize, int length);
	
	void onBuffering(int bufferingSize, int maximumSize);
	
	void onConnected(InetSocketAddress address);
}
