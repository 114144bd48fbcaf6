package com.quarotec.cloudstream;

import com.quarotec.cloudmedia.CloudMediaPacketBuffer;

import java.net.ProtocolException;
import java.nio.channels.DatagramChannel;

/**
 * A helper class to read only the RTCP packets
 * 
 */
public class CloudReportStream extends CloudStream
{

	public CloudReportStream(DatagramChannel channel)
	{
		super(channel);
	}

	/**
	 * Report packets are only header-checked and never forwarded, so flushing just returns a
	 * queued buffer to the free ones for the next receive.
	 */
	@Override
	protected void flushBuffer()
	{
		CloudMediaPacketBuffer buf = buffers.poll();
		if(buf!=null)
		{
			freeBuffers.offer(buf);
		}
	}
	
	@Override
	protected void processHeader(CloudMediaPacketBuffer buf) throws ProtocolException
	{
		log.trace("Processing RTCP header.");
		
		// decode byte 1
		int b = (int)(buf.getBuffer().get())&0xff;
		int version = b>>6;
		if(version!=2)
		{
			throw new ProtocolException("Invalid RTP version: "+version);
		}
		int padding = (b>>5)&0x01;
		// RTCP uses the low five bits as a report count, unlike RTP's four-bit CSRC count.
		int rc = b&0x1f;

		// decode byte 2
		b = (int)(buf.getBuffer().get())&0xff;
		// The whole second byte is the packet type, because RTCP has no marker bit.
		int pt = b;
		if(pt != payloadType)
		{
			throw new ProtocolException("Payload type mismatched: "+pt+" != "+payloadType);
		}
	}
}
