package com.quarotec.cloudmedia.codec;

import com.quarotec.cloudmedia.CloudMediaPayload;

/**
 * Generic media decoder interface.
 * 
 * @param <T> decoded media type.
 */
public interface MediaDecoder<T> {

    /**
     * Setup method.
     * Setup the decoder.
     */
    public void open();

    /**
     * Sets the decoder callback.
     * 
     * @param callback decoder callback.
     */
    public void setCallback(MediaDecoderCallback<T> callback);
    
    /**
     * Decodes the media.
     * 
     * @param media media to decode.
     */
    public void decode(CloudMediaPayload media);

    /**
     * Teardown method.
     * Closes the decoder.
     */
    public void close();

}
