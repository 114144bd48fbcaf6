/*
 * Turns a packet payload with its marker, sequence and timestamp into output for a
 * CloudMediaHandler.
 */
package com.quarotec.cloudstream;

import com.quarotec.cloudmedia.CloudMediaHandler;

import java.nio.ByteBuffer;

public interface CloudStreamDepacketizer {

	boolean depacketize(boolean marker, long sequence, long timestamp, ByteBuffer buffer);
	void reset();
	void setHandler(CloudMediaHandler handler);
}
