/*
 * Per-track listener keyed by URI for setup, teardown, buffering, connection, and packet counts
 * with the previous and current sequence. Because it extends CloudMediaHandler, it also receives
 * each payload through onMedia.
 */
package com.quarotec.cloudmedia;

import java.net.InetSocketAddress;

public interface CloudMediaTrackCallback extends CloudMediaHandler {
	public void onTrackSetup(String uri, CloudMediaTrackInfo trackInfo);

    public void onTrackTearDown(String uri);

    public void onTrackBuffering(String uri, int timeout, int buffering);

    public void onTrackConnected(String uri, InetSocketAddress socketAddress, boolean isUDP);

    public void onTrackPacket(String uri, long packetsReceived, long packetsLost, int previousSequence, int sequence);
}
