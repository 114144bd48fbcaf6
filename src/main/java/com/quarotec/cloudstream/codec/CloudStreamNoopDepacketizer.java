/*
 * Passes each packet through unchanged as one media unit, marked refreshing and not metadata, with
 * the packet's own sequence and timestamp; it keeps no state, so reset does nothing.
 */
package com.quarotec.cloudstream.codec;

import java.nio.ByteBuffer;

public class CloudStreamNoopDepacketizer extends CloudStreamAbstractDepacketizer {

    public CloudStreamNoopDepacketizer(final int clock) {
        super(clock);

    }

    @Override
    public void reset() {

    }

    @Override
    public boolean depacketize(boolean marker, long sequence, long timestamp, ByteBuffer packet) {
        dispatch(sequence, timestamp, false, true, packet);

        return false;
    }

}
