/*
 * Reassembles H.264 FU-A fragments into one NAL unit. A start fragment clears the buffer and
 * writes the prefix, a rebuilt NAL header and the payload. Later fragments are appended while
 * their sequence, timestamp and type match, and the end fragment dispatches the whole unit. After
 * a mismatch the state stays corrupted and non-start fragments are skipped until the next start
 * fragment. depacketize returns true when a packet is rejected or skipped.
 */
package com.quarotec.cloudstream.h264;

import com.quarotec.cloudstream.codec.CloudStreamAbstractDepacketizer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FragmentationUnitDepacketizer extends CloudStreamAbstractDepacketizer {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Set on the first mismatch in a fragment run; only a start fragment clears it.
     */
    private boolean corrupted = false;

    /**
     * The RTP sequence number expected on the next fragment.
     */
    private long sequence;

    private long timestamp;

    private int type;

    private long frameSequence = 0;

    private final ByteBuffer buffer;

    private final byte[] prefix;

    FragmentationUnitDepacketizer(final int clock, ByteBuffer buffer, byte[] prefix) {
        super(clock);

        this.buffer = buffer;
        this.prefix = prefix;
    }

    @Override
    public void reset() {
        ((Buffer) buffer).clear();
    }

    @Override
    public boolean depacketize(boolean marker, long sequence, long timestamp, ByteBuffer packet) {
        if (log.isTraceEnabled()) {
            log.trace("Depacketize fragmentation unit: " + packet);
        }

        boolean result = false;

        // Relative gets consume the FU indicator and then the FU header, so the later puts copy
        // only the fragment payload.
        final int flags = packet.get() & 0xFF;

        final int forbiddenBit = flags >> 7 & 0x01;
        final int nri = flags >> 5 & 0x03;
        int type = flags & 0x1F;

        if (forbiddenBit == 1) {
            log.error("Invalid forbidden bit.");

            result = true;
        } else if (type != 28) {
            log.error("Unsupported packetization type: " + type);

            result = true;
        } else {
            final int fragmentationFlags = packet.get() & 0xFF;

            final int start = fragmentationFlags >> 7 & 0x01;
            final int end = fragmentationFlags >> 6 & 0x01;
            final int reserve = fragmentationFlags >> 5 & 0x01;

            type = fragmentationFlags & 0x1F;

            if (reserve == 1) {
                log.warn("Invalid reserve bit.");
            }

            if (start == 1) {
                if (end == 1) {
                    log.error("Start bit and stop bit were set at the same time.");

                    result = true;
                } else {
                    ((Buffer) buffer).clear();

                    if (log.isTraceEnabled()) {
                        log.trace("Putting NAL header and first payload: " + packet);
                    }

                    buffer.put(prefix);

                    // Rebuilds the original NAL header from the indicator's forbidden and NRI bits
                    // and the FU header's type; e.g. NRI 3 and type 5 give 0x60 | 5 = 0x65.
                    buffer.put(new Integer((byte) ((forbiddenBit << 7 | nri << 5 | type) & 0xFF)).byteValue());

                    buffer.put(packet);

                    this.type = type;

                    this.sequence = sequence + 1;
                    this.timestamp = timestamp;

                    corrupted = false;
                }
            } else if (!corrupted) {
                // Position 0 means no start fragment has been stored since the last clear, as
                // after a dispatch or a reset; a stored start fragment always leaves at least the
                // header byte.
                if (buffer.position() == 0) {
                    log.warn("Missing first fragmentation packet.");

                    result = corrupted = true;
                } else if (sequence != this.sequence) {
                    log.warn("Unexpected sequence: " + sequence + " != " + this.sequence);

                    result = corrupted = true;
                } else if (timestamp != this.timestamp) {
                    log.warn("Timestamp mismatched: " + timestamp + " != " + this.timestamp);

                    result = corrupted = true;
                } else if (type != this.type) {
                    log.error("NAL type mismatched: " + type + " != " + this.type);

                    result = corrupted = true;
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("Putting subsequent payload: " + packet);
                    }

                    buffer.put(packet);

                    // The end fragment's sequence is not recorded, because the buffer is cleared
                    // after dispatch and the next unit must begin with a start fragment.
                    if (end == 1) {
                        final boolean metadata = type != 5 && type != 1;
                        final boolean refreshing = type == 5;

                        // flip limits the buffer to the bytes written for the handler. Clearing
                        // afterwards leaves position 0, so a non-start fragment that arrives next
                        // is rejected as missing its start.
                        try {
                            ((Buffer) buffer).flip();

                            // The unit carries the start fragment's timestamp, which the checks
                            // above make equal to this one. Its local frame number is replaced by
                            // NalUnitHandler in the AVC depacketizer.
                            dispatch(frameSequence++, timestamp, metadata, refreshing, buffer);
                        } finally {
                            ((Buffer) buffer).clear();
                        }

                    } else {
                        this.sequence = sequence + 1;
                    }
                }
            } else {
                // While corrupted, non-start fragments are dropped and reported as rejected until
                // a start fragment resets the run.
                log.warn("Skipping packet during corruption.");

                result = corrupted;
            }

        }

        return result;
    }

}
