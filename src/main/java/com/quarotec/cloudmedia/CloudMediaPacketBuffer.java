package com.quarotec.cloudmedia;

import java.nio.ByteBuffer;

/**
 * A received packet: its buffer plus the RTP marker, sequence number and timestamp read from its
 * header. Packets order by sequence number, lowest first.
 */
public class CloudMediaPacketBuffer implements Comparable<CloudMediaPacketBuffer> {

    private final ByteBuffer buffer;
    private long sequence;
    private long timestamp;
    private boolean marker;

    public CloudMediaPacketBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    @Override
    public int compareTo(CloudMediaPacketBuffer other) {
        return sequence < other.sequence ? -1 : (sequence == other.sequence ? 0 : 1);
    }

}
