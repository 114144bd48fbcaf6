/*
 * Base for depacketizers that holds the sampling clock and a replaceable handler, and hands
 * finished media to that handler. setHandler and dispatch both take handlerLock, so a handler swap
 * never overlaps a delivery. Subclasses parse the packets and call dispatch once a unit is
 * complete.
 */
package com.quarotec.cloudstream.codec;

import com.quarotec.cloudmedia.CloudMediaHandler;
import com.quarotec.cloudmedia.CloudMediaPayload;
import com.quarotec.cloudstream.CloudStreamDepacketizer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CloudStreamAbstractDepacketizer implements CloudStreamDepacketizer {

    protected CloudMediaHandler handler;

    protected Logger log = LoggerFactory.getLogger(getClass());

    protected Lock handlerLock = new ReentrantLock();

    protected final int clock;

    public CloudStreamAbstractDepacketizer(final int clock) {
        this.clock = clock;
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

    /**
     * Wraps the arguments in a CloudMediaPayload and passes it to the handler if one is set; an
     * exception from the handler is logged and not rethrown. Afterwards the media buffer is always
     * cleared (position 0, limit at capacity), so a handler that keeps the buffer past onMedia
     * sees it reset.
     */
    protected void dispatch(long sequence, long timestamp, boolean metadata, boolean refreshing, ByteBuffer media) {
        handlerLock.lock();
        try {
            if (handler != null) {
                if (log.isTraceEnabled()) {
                    log.trace("Dispatching depacketized media: " + media.remaining() + " bytes");
                }
                this.handler.onMedia(new CloudMediaPayload(sequence, timestamp, metadata, refreshing, media));
            }
        } catch (Exception ex) {
            log.error("Failed to dispatch: " + this.handler, ex);
        } finally {
            handlerLock.unlock();

            ((Buffer) media).clear();
        }
    }

}
