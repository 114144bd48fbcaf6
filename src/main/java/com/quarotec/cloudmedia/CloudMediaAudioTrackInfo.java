package com.quarotec.cloudmedia;

/**
 * Track info of an audio track: RTP clock rate.
 */
public class CloudMediaAudioTrackInfo extends CloudMediaTrackInfo {

    protected int clock;

    public void setClock(int clock) {
        this.clock = clock;
    }

}
