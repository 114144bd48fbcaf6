package com.quarotec.cloudmedia.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Information about a single media frame.
 * 
 */
class MediaBuffer<T> implements Comparable<MediaBuffer<T>> {

    protected Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Parent queue.
     */
    private final MediaQueue<T> track;
    
    /**
     * Global interleaved timestamp.
     */
    private long timestamp;
    
    /**
     * Media object.
     */
    private T media;

    /**
     * Media handler.
     */
    private MediaHandler<T> handler;
    
    /**
     * Constructor.
     * 
     * @param track 
     */
    MediaBuffer(MediaQueue<T> track) {
        this.track = track;
    }

    /**
     * Recycles this media.
     */
    public void recycle() {
        // Returns this buffer to the parent queue's cache for reuse by a later offer. Its fields
        // keep their old values until they are overwritten.
        track.recycle(this);
    }
    
    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @param media the media to set
     */
    public void setMedia(T media) {
        this.media = media;
    }

    /**
     * @return the media
     */
    public T getMedia() {
        return media;
    }

    /**
     * @param handler the handler to set
     */
    public void setHandler(MediaHandler<T> handler) {
        this.handler = handler;
    }

    /**
     * Dispatches this media to its handler.
     */
    public void dispatch() {
        // Handler exceptions are logged rather than rethrown, so one failing handler does not end
        // the synchronizer loop.
        try {
            handler.onSynchronizedMedia(timestamp, media);
        } catch (Exception ex) {
            log.error("Failed to dispatch: " + handler, ex);
        }
    }

    @Override
    public int compareTo(MediaBuffer<T> o) {
        // Orders buffers by timestamp so the priority queue yields the earliest first. For
        // example, 1000 against 1040 gives -40.
        return (int) (timestamp - o.timestamp);
    }
    
}
