package com.quarotec.cloudmedia.codec;

/**
 * Callback interface used by decoders for decoded media.
 * 
 * @param <T> decoded media type.
 */
public interface MediaDecoderCallback<T> {

    /**
     * Called for each decoded media.
     * 
     * Potentially can be decoded within the network thread, should not slow down the decoding due to this.
     * 
     * @param timestamp
     * @param media 
     */
    public void onDecodedMedia(long timestamp, T media);
    
}
