/*
 * Depacketizes H.264 RTP payloads. Single NAL unit packets are copied behind the prefix and
 * dispatched at once. Fragments go to a FragmentationUnitDepacketizer, and its reassembled units
 * come back through the inner NalUnitHandler. Both paths write into the caller's buffer, number
 * units from one frameSequence counter and set refreshed on the first type 5 unit. A true return
 * from depacketize means the packet was rejected.
 */
package com.quarotec.cloudstream.h264;

import com.quarotec.cloudmedia.CloudMediaHandler;
import com.quarotec.cloudmedia.CloudMediaPayload;
import com.quarotec.cloudstream.CloudStreamDepacketizer;
import com.quarotec.cloudstream.codec.CloudStreamAbstractDepacketizer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CloudStreamAvcDepacketizer extends CloudStreamAbstractDepacketizer {

    private boolean refreshed = false;

    private boolean complained = false;

    private final NalUnitHandler nalUnitHandler = new NalUnitHandler();

    private long frameSequence = 0;

    private final ByteBuffer buffer;

    private final byte[] prefix;

    private final FragmentationUnitDepacketizer fragmentationUnitDepacketizer;

    public CloudStreamAvcDepacketizer(final int clock, ByteBuffer buffer, byte[] prefix) {
        super(clock);

        this.buffer = buffer;
        this.prefix = prefix;

        this.fragmentationUnitDepacketizer = new FragmentationUnitDepacketizer(clock, buffer, prefix);
        this.fragmentationUnitDepacketizer.setHandler(nalUnitHandler);
    }

    public CloudStreamAvcDepacketizer(final int clock, ByteBuffer buffer) {
        this(clock, buffer, new byte[0]);
    }

    @Override
    public boolean depacketize(boolean marker, long sequence, long timestamp, ByteBuffer packet) {
        boolean result = false;

        // An absolute get reads the NAL header without moving the position, so the single-NAL path
        // copies the header too and the fragment path can read it itself.
        final int flags = packet.get(packet.position()) & 0xFF;

        final int forbiddenBit = flags >> 7 & 0x01;

        final int type = flags & 0x1F;

        if (forbiddenBit == 1) {
            log.error("Invalid forbidden bit.");

            result = true;
        } else {
            CloudStreamDepacketizer depacketizer = null;

            // Types 24 to 28 are all routed to the fragment depacketizer, which accepts only 28
            // and returns true for the rest. Type 29 and the undefined types 0, 30 and 31 are
            // rejected here. Types 1 to 23 leave depacketizer null and take the single-NAL path.
            switch (type) {
                case 24:

                case 25:

                case 26:

                case 27:

                case 28:

                    depacketizer = fragmentationUnitDepacketizer;

                    break;

                case 29:
                    log.error("Unsupported packetization type: " + type);

                    return true;
                case 0:

                case 30:

                case 31:

                    log.error("Undefined NAL type: " + type);

                    return true;
            }

            if (depacketizer != null) {
                result = depacketizer.depacketize(marker, sequence, timestamp, packet);

                if (result) {
                    // The fragmented unit was rejected; skip its frame sequence.
                    this.frameSequence++;

                    // Clearing refreshed makes the next type 5 unit log the refreshed warning
                    // again.
                    refreshed = false;
                    complained = false;
                }
            } else {
                // Type 5 counts as refreshing and type 1 as plain media; every other single NAL
                // type, such as parameter sets, is flagged as metadata.
                final boolean refreshing = type == 5;
                final boolean metadata = type != 5 && type != 1;

                ((Buffer) buffer).clear();
                // The dispatched unit is the prefix followed by the whole NAL unit, header
                // included, so the buffer must hold both.
                buffer.put(prefix);
                buffer.put(packet);
                ((Buffer) buffer).flip();

                if (!refreshed && refreshing) {
                    log.warn("Marking refreshed by single NAL unit.");

                    refreshed = true;
                }

                if (log.isTraceEnabled()) {
                    log.trace("Dispatching single NAL unit: " + buffer.remaining() + " bytes");
                }

                dispatch(this.frameSequence++, timestamp, metadata, refreshing, buffer);
            }
        }

        return result;
    }

    @Override
    public void reset() {
        fragmentationUnitDepacketizer.reset();
        ((Buffer) buffer).clear();
    }

    /**
     * Receives reassembled units from the fragment depacketizer, renumbers them with this class's
     * frameSequence and forwards them to the outer handler under the same lock. It does not clear
     * the buffer itself; the fragment depacketizer clears it after the unit has been handed on.
     */
    private class NalUnitHandler implements CloudMediaHandler {

        @Override
        public void onMedia(CloudMediaPayload media) {
            // The rebuilt NAL header sits right after the prefix; e.g. with a 4-byte prefix it is
            // byte 4, and its low five bits are the NAL type.
            final int flags = media.getData().get(prefix.length) & 0x1f;

            if (!refreshed && flags == 5) {
                // The frame is refreshing frame.

                log.warn("Marking refreshed by defragmented NAL unit.");

                refreshed = true;
            }

            handlerLock.lock();
            try {
                if (handler != null) {
                    // This overwrites the fragment depacketizer's own numbering; frameSequence
                    // advances only while a handler is attached.
                    media.setSequence(frameSequence++);

                    if (log.isTraceEnabled()) {
                        log.trace("Dispatching fragmented unit: " + media.getData().remaining() + " bytes");
                    }

                    handler.onMedia(media);
                }
            } finally {
                handlerLock.unlock();
            }
        }

    }

}
