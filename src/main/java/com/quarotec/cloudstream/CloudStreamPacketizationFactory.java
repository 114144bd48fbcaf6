/*
 * Builds the matching depacketizer and packetizer for a given media track description.
 */
package com.quarotec.cloudstream;

import com.quarotec.cloudmedia.CloudMediaTrackInfo;

public interface CloudStreamPacketizationFactory {

	CloudStreamDepacketizer createDepacketizer(CloudMediaTrackInfo trackInfo);
	CloudStreamPacketizer createPacketizer(CloudMediaTrackInfo trackInfo);
}
