package com.quarotec.cloudmedia.util;

/**
 * Synchronized media handler.
 */
public interface MediaHandler<T> {

    /**
     * Handles the synchronized media.
     * 
     * @param timestamp
     * @param media 
     */
    public void onSynchronizedMedia(long timestamp, T media);
    
}
