package com.quarotec.cloudstream;

import java.nio.ByteBuffer;

/**
 * Pool of ByteBuffers. Buffers taken with allocate are handed back with release.
 */
public interface CloudPacketBufferFactory
{
	/**
	 * Allocate a buffer from the factory.
	 *
	 * @param minimumSize The required minimum size of the buffer.
	 * @return Allocated buffer.
	 */
	ByteBuffer allocate(int minimumSize);

	/**
	 * Release a buffer back to the pool.
	 * 
	 * @param buf Buffer to be released.
	 */
	void release(ByteBuffer buf);
}
