package com.quarotec.cloudmedia.util;

import com.quarotec.cloudmedia.CloudMediaPayload;
import com.quarotec.cloudmedia.CloudMediaTrackCallback;
import com.quarotec.cloudmedia.CloudMediaTrackInfo;
import com.quarotec.cloudmedia.codec.MediaDecoder;
import com.quarotec.cloudmedia.codec.MediaDecoderCallback;
import com.quarotec.cloudmedia.codec.MediaDecoderFactory;

import java.net.InetSocketAddress;

/**
 * Simple track player that decodes received cloud media.
 * 
 */
public class MediaTrackPlayer<T> implements CloudMediaTrackCallback {

    /**
     * Media decoder factory.
     */
    private final MediaDecoderFactory<T> factory;

    /**
     * Aligns all the decoded medias in a single timescale.
     */
    private final MediaSynchronizer synchronizer;

    /**
     * Sink for decoded medias as per the time scale.
     */
    private MediaRenderer<T> renderer;

    /**
     * Active decoder instance created from the factory and received track info.
     */
    private MediaDecoder<T> decoder;
    
    /**
     * Media queue.
     */
    private MediaQueue<T> queue;
    
    public MediaTrackPlayer(MediaDecoderFactory<T> factory, MediaSynchronizer synchronizer) {
        this.factory = factory;
        this.synchronizer = synchronizer;
    }

    /**
     * @return the renderer
     */
    public MediaRenderer<T> getRenderer() {
        return renderer;
    }

    /**
     * @param renderer the renderer to set
     */
    public void setRenderer(MediaRenderer<T> renderer) {
        this.renderer = renderer;
    }

    /**
     * Handler of a single synchronized video frame.
     */
    private class VideoDecoderHandler implements MediaHandler<T>, MediaDecoderCallback<T> {
        @Override
        public void onDecodedMedia(long timestamp, T media) {
            // May run on the network thread. It only enqueues, so rendering does not slow
            // decoding.
            queue.offer(timestamp, media, this);
        }

        @Override
        public void onSynchronizedMedia(long timestamp, T media) {
            // Runs on the synchronizer thread at the frame's scheduled time. A null renderer makes
            // dispatch log an error for each frame.
            renderer.render(media);
        }
    }
    
    @Override
    public void onTrackSetup(String trackName, CloudMediaTrackInfo trackInfo) {
        // Creates a decoder instance.
        decoder = factory.create(trackName, trackInfo);
        if (decoder != null) {
            // Queue and callback are in place before open(), so any decoded output already has a
            // destination.
            queue = synchronizer.create();

            VideoDecoderHandler handler = new VideoDecoderHandler();
            decoder.setCallback(handler);
            decoder.open();
        }
    }

    @Override
    public void onTrackTearDown(String trackName) {
        // Closes the decoder first, then releases the queue. The decoder field is not cleared
        // here.
        if (decoder != null) {
            decoder.close();
            synchronizer.release(queue);
        }
    }

    @Override
    public void onTrackConnected(String trackName, InetSocketAddress address, boolean directConnection) {
        // Noop
    }

    @Override
    public void onTrackBuffering(String trackName, int current, int total) {
        // Noop.
    }

    @Override
    public void onTrackPacket(String trackName, long sequence, long timestamp, int packetSize, int payloadSize) {
        // Noop
    }

    @Override
    public void onMedia(CloudMediaPayload media) {
        // Media arriving before setup, or when no decoder could be created, is dropped.
        if (decoder != null) {
            decoder.decode(media);
        }
    }

}
