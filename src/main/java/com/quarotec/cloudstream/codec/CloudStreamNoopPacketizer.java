/*
 * Prefixes each media buffer with a 12-byte RTP header and hands the result to the handler as one
 * packet, numbering packets with its own running counter that reset sets back to zero. The header
 * and media are written into the single buffer given to the constructor and reused on every call,
 * so its capacity must fit 12 bytes plus the largest media.
 */
package com.quarotec.cloudstream.codec;

import com.quarotec.cloudmedia.CloudMediaHandler;
import com.quarotec.cloudmedia.CloudMediaPayload;
import com.quarotec.cloudstream.CloudStreamPacketizer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudStreamNoopPacketizer implements CloudStreamPacketizer {

    protected CloudMediaHandler handler;

    protected Logger log = LoggerFactory.getLogger(getClass());

    protected Lock handlerLock = new ReentrantLock();

    protected long sequence = 0;

    protected final int payloadType;

    protected final int clock;

    protected final int synchronizationSource;

    protected final ByteBuffer buffer;

    public CloudStreamNoopPacketizer(int payloadType, int clock, int synchronizationSource, ByteBuffer buffer) {
        this.payloadType = payloadType;
        this.clock = clock;
        this.synchronizationSource = synchronizationSource;
        this.buffer = buffer;
    }

    public CloudMediaHandler getHandler() {
        return handler;
    }

    @Override
    public void setHandler(final CloudMediaHandler handler) {
        handlerLock.lock();
        try {
            this.handler = handler;
        } finally {
            handlerLock.unlock();
        }
    }

    protected void dispatch(long sequence, long timestamp, boolean metadata, boolean refreshing, ByteBuffer media) {

    }

    @Override
    public boolean packetize(long timestamp, long sequence, boolean metadata, boolean refreshing, ByteBuffer media) {
        handlerLock.lock();

        try {
            if (handler != null) {
                if (log.isTraceEnabled()) {
                    log.trace("Dispatching depacketized media: " + media.remaining() + " bytes");
                }
            } else {
                return false;
            }

            // Scales the timestamp by clock/1000; e.g. a timestamp of 1500 with a 90000 clock
            // gives 1.5 × 90000 = 135000 ticks.
            final long rtpTime = ((long) ((timestamp / 1000d) * clock));

            ((Buffer) buffer).clear();
            // The first header byte holds version 2 in the top two bits, with padding, extension
            // and contributing-source count all zero, which gives 0x80.
            buffer.put(new Integer((byte) (2 << 6 | ((0 & 1) << 5) | ((0 & 1) << 4) | (0 & 0xF))).byteValue());
            // The marker bit carries the refreshing flag and the low seven bits carry the payload
            // type; e.g. payload type 96 with refreshing gives 0x80 | 0x60 = 0xE0.
            buffer.put(new Integer((byte) (((refreshing ? 1 : 0) << 7 | payloadType & 0x7F) & 0xFF)).byteValue());
            // Only the low 16 bits of the counter go into the header, so the header value wraps
            // after 65535 while the long field keeps counting.
            buffer.putShort((short)(this.sequence & 0xFFFFL));
            buffer.putInt((int)((~0L) & rtpTime));
            buffer.putInt(synchronizationSource);

            // If the media does not fit in the remaining room, the BufferOverflowException is
            // caught below and false is returned.
            buffer.put(media);

            ((Buffer) buffer).flip();

            // The counter is incremented while the payload is built, so it has already advanced
            // even if onMedia throws.
            handler.onMedia(new CloudMediaPayload(this.sequence++, rtpTime, metadata, refreshing, buffer));
        } catch (Exception ex) {
            log.error("Failed to dispatch: " + this.handler, ex);

            return false;
        } finally {
            handlerLock.unlock();
        }

        return true;
    }

    @Override
    public void reset() {
        sequence = 0;
    }

}
