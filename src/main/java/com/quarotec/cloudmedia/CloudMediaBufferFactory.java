/*
 * Hands out a ByteBuffer for a given track's CloudMediaTrackInfo and takes buffers back through
 * release.
 */
package com.quarotec.cloudmedia;

import java.nio.ByteBuffer;

public interface CloudMediaBufferFactory {
    public ByteBuffer allocate(CloudMediaTrackInfo cloudTrackInfo);
    public void release(ByteBuffer buffer);
}
