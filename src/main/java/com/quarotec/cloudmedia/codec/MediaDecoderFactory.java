package com.quarotec.cloudmedia.codec;

import com.quarotec.cloudmedia.CloudMediaTrackInfo;

/**
 * Binds a media codec with a specific track configuration.
 * 
 * @param <T> decoded media type.
 */
public interface MediaDecoderFactory<T> {

    /**
     * Constructs a decoder instance for the specified track configuration.
     * 
     * If the decoder cannot be created, return null.
     * 
     * @return media decoder.
     */
    public MediaDecoder<T> create(String trackName, CloudMediaTrackInfo trackInfo);

}
