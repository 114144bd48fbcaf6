package com.quarotec.cloudmedia.util;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media queue.
 * 
 * @param <T> media type.
 */
public class MediaQueue<T> {

    protected Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Cached buffers.
     */
    private final LinkedList<MediaBuffer<T>> cache = new LinkedList<MediaBuffer<T>>();
    
    /**
     * Cache lock.
     */
    private final Lock cacheLock = new ReentrantLock();

    /**
     * Synchronizer.
     */
    private final MediaSynchronizer synchronizer;

    /**
     * Constructor.
     * 
     * @param synchronizer 
     */
    MediaQueue(MediaSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    /**
     * Adds a new media.
     * 
     * The buffer will be recycled once the media is dispatched.
     * 
     * @param timestamp
     * @param media 
     * @param handler 
     */
    public void offer(long timestamp, T media, MediaHandler<T> handler) {
        cacheLock.lock();
        try {
            // A cached buffer is reused when one exists. A new one is created only when the cache
            // is empty, so buffer count grows to the peak number in flight.
            MediaBuffer<T> aux = cache.poll();
            if (aux == null) {
                log.info("Creating media buffer");
                aux = new MediaBuffer<T>(this);
            }
            aux.setTimestamp(timestamp);
            aux.setMedia(media);
            aux.setHandler(handler);
            // Called while cacheLock is held, so the lock order is cacheLock, then the
            // synchronizer lock. If the synchronizer is not started, the buffer is dropped and
            // never returns to the cache.
            synchronizer.offer(aux);
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Recycles the media buffer.
     * 
     * @param holder
     */
    public void recycle(MediaBuffer<T> holder) {
        cacheLock.lock();
        try {
            // Called on the synchronizer thread after the buffer has been dispatched.
            cache.offer(holder);
        } finally {
            cacheLock.unlock();
        }
    }
    
}
