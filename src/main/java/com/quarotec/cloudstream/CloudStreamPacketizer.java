/*
 * Packetizes a media buffer using delta, timestamp, marker and flush flags, with a settable
 * handler and reset.
 */
package com.quarotec.cloudstream;

import com.quarotec.cloudmedia.CloudMediaHandler;

import java.nio.ByteBuffer;

public interface CloudStreamPacketizer {

	boolean packetize(long delta, long timestamp, boolean marker, boolean flush, ByteBuffer buffer);
	void reset();
	void setHandler(CloudMediaHandler handler);
}
