/*
 * Reads RTP packets from a datagram channel, strips their header and feeds the payloads to a
 * depacketizer in sequence order. processHeader checks version and payload type, extends the
 * 16-bit sequence number past wrap-around and rewrites the buffer to hold only the payload.
 * flushBuffer then takes queued buffers, counts gaps as lost packets, drops late ones and returns
 * each buffer to the free pool.
 */
package com.quarotec.cloudstream;

import com.quarotec.cloudmedia.CloudMediaPacketBuffer;

import java.net.ProtocolException;
import java.nio.Buffer;
import java.nio.channels.DatagramChannel;

public class CloudDataStream extends CloudStream
{
	boolean bUpdate = false;
    /**
     * Scratch copy of the raw packet; a packet over 50,000 bytes is rejected in processHeader.
     */
    byte[] data = new byte[50*1000];

	public CloudDataStream(DatagramChannel channel)
	{
		super(channel);
	}

	@Override
	protected void flushBuffer()
	{
		CloudMediaPacketBuffer buf = buffers.poll();
		try
		{
			if(depacketizer!=null)
			{
				// Zero means no packet has been seen yet, so the first packet sets the expected
				// number instead of counting loss.
				if(nextSequenceNumber==0)
				{
					nextSequenceNumber = buf.getSequence();
				}
				else if(nextSequenceNumber != buf.getSequence())
				{
					// E.g. expecting 100 and receiving 103 counts 3 lost; receiving 98 gives a
					// negative value and the packet is dropped as late.
					int missing = (int)(buf.getSequence()-nextSequenceNumber);
					if(missing<=0)
					{
						log.warn("Late packet: "+buf.getSequence()+" vs "+nextSequenceNumber);
						return;
					}
					
					log.warn(missing+" packet(s) lost.");
					numberOfLostPackets.addAndGet(missing);
			    }
				
				if(log.isTraceEnabled())
				{
					log.trace("Depacketizing packet: "+buf.getSequence());
				}
				try
				{
	                depacketizer.depacketize(
	                	buf.isMarker(),
	                	buf.getSequence(),
	                	buf.getTimestamp(),
	                	buf.getBuffer()
	                	);
				}
				finally
				{
					// Advances even if depacketizing throws, so one bad packet does not make every
					// later one look late.
					nextSequenceNumber = buf.getSequence()+1;
				}
			}
			else
			{
				log.warn("No depacketizer.");
			}
		}
		catch(RuntimeException ex)
		{
			log.error("Failed to depacketizer.", ex);
			// After a failure the depacketizer is reset before it is given the next packet.
			depacketizer.reset();
		}
		finally
		{
			if(buf!=null)
			{
				// Every polled buffer goes back to the free pool, including late and failed ones.
				freeBuffers.offer(buf);
			}
		}
	}
	
	@Override
	protected void processHeader(CloudMediaPacketBuffer buf) throws ProtocolException
	{
		log.trace("Processing RTP header.");
		int pos = 0;
		
		// Bytes from the buffer's current position to its limit; this length and the copy from
		// index 0 below assume the packet starts at the beginning of the backing array.
		int dlen = buf.getBuffer().remaining();
		if(dlen > data.length)
		{
			log.error("buffer size is too short");
			throw new ProtocolException("Packet too large: "+dlen+" > "+data.length);
		}
		
		System.arraycopy(buf.getBuffer().array(), 0, data, 0, dlen);
		
		// decode byte 1
		int b = (int)(buf.getBuffer().get())&0xff;
		pos++;
		// The top two bits hold the version; RTP requires 2.
		int version = b>>6;
		if(version!=2)
		{
			throw new ProtocolException("Invalid RTP version: "+version);
		}
		int padding = (b>>5)&0x01;
		int extension = (b>>4)&0x01;
		int ccc = b&0x0f;

		// decode byte 2
		b = (int)(buf.getBuffer().get())&0xff;
		pos++;
		int marker = b>>7;
		int pt = b&0x7f;
		if(pt != payloadType)
		{
			throw new ProtocolException("Payload type mismatched: "+pt+" != "+payloadType);
		}

		// decode sequence number
		int seq = ((int)buf.getBuffer().getChar())&0xffff;
		pos += 2;

		// decode time stamp
		long time = ((long)buf.getBuffer().getInt())&0xffffffffL;
		pos += 4;
		
		// decode SSRC
		long ssrc = ((long)buf.getBuffer().getInt())&0xffffffff;
		pos += 4;

		// extra source IDs
		for(int i=0; i<ccc; i++)
		{
			long csrc = ((long)buf.getBuffer().getInt())&0xffffffff;
			pos += 4;
		}

		// header extension: profile word, length in 32-bit words, then the extension data
		if(extension==1)
		{
			buf.getBuffer().getChar();
			int extLen = ((int)buf.getBuffer().getChar())&0xffff;
			// pos counts header bytes to skip: 12 fixed, 4 per CSRC, and 4 plus 4 per extension
			// word; e.g. 2 CSRCs and a 3-word extension give 12+8+4+12 = 36.
			pos += 4 + extLen*4;
		}

		// recover from sequence number loop
		int wrapped = seq;
		// Adds 65536 until the number is within 32768 below the highest seen; e.g. highest 65530
		// and seq 3 become 65539.
		while(highestSequenceNumber.get()-wrapped > 32768)
			wrapped += Character.MAX_VALUE + 1;
		seq = wrapped;
		highestSequenceNumber.set(seq);

		buf.setMarker(marker==1);
		buf.setSequence(seq);
		buf.setTimestamp(time);
		
		((Buffer)buf.getBuffer()).clear();
		// The buffer is refilled with only the bytes after the header and flipped, so readers see
		// just the payload.
		buf.getBuffer().put(getData(data, dlen, pos));
		((Buffer)buf.getBuffer()).flip();
	}
	
    private byte[] getData(byte[] buf, int len, int offset)
    {
        // Returns bytes offset to len-1 of the copy; e.g. a 1,012-byte packet with a 12-byte
        // header yields 1,000 bytes.
        byte[] data = new byte[len-offset];
        System.arraycopy(buf, offset, data, 0, len-offset);
        return data;
    }	
}
