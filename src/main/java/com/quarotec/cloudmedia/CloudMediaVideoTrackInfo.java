package com.quarotec.cloudmedia;

/**
 * Track info of a video track: RTP clock rate, picture size and frame rate.
 */
public class CloudMediaVideoTrackInfo extends CloudMediaTrackInfo {

    protected int       clock;
    protected Dimension size;
    protected Fraction  frameRate;

    public void setClock(int clock) {
        this.clock = clock;
    }

    public void setSize(Dimension size) {
        this.size = size;
    }

    public void setFrameRate(Fraction frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Width and height in pixels.
     */
    public static class Dimension {

        private final int width;
        private final int height;

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }

    }

    /**
     * A rational number, numerator over denominator.
     */
    public static class Fraction {

        private final int numerator;
        private final int denominator;

        public Fraction(int numerator, int denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }

    }

}
