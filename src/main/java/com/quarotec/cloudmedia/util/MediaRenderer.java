package com.quarotec.cloudmedia.util;

/**
 * Generic sink for synchronized media.
 * 
 * @param <T> media type.
 */
public interface MediaRenderer<T> {

    /**
     * Renders the specified media.
     * 
     * @param media 
     */
    public void render(T media);
    
}
