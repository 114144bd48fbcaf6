/*
 * Mutable holder for one media unit: a sequence number, a timestamp, metadata and refreshing
 * flags, and a data buffer. It is filled either through the full constructor or through the
 * setters.
 */
package com.quarotec.cloudmedia;

import java.nio.ByteBuffer;

public class CloudMediaPayload {
	
	private long sequence;
	private long timestamp;
    private boolean metadata;
    private boolean refreshing;
    private ByteBuffer data;
    
    /**
     * Leaves both numbers at 0, both flags false and data null until the setters run.
     */
    public CloudMediaPayload() {    	
    }

    public CloudMediaPayload(long sequence, long timestamp, boolean metadata, boolean refreshing, ByteBuffer data) {
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.metadata = metadata;
        this.refreshing = refreshing;
        this.data = data;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(final long sequence) {
        this.sequence = sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isMetadata() {
        return metadata;
    }

    public void setMetadata(boolean metadata) {
        this.metadata = metadata;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public ByteBuffer getData() {
        return data;
    }

    /**
     * Keeps the caller's buffer itself, not a copy, so reading it moves the position that every
     * holder sees.
     */
    public void setData(final ByteBuffer data) {
        this.data = data;
    }
}
