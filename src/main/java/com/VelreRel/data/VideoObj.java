/*
 * Mutable holder for one chunk of video with its timestamp, sequence number and length. setData
 * stores the array reference, and length is set on its own, so nothing keeps length equal to
 * data.length.
 */
package com.VelreRel.data;

public class VideoObj {
    long timeStamp;
    int length;
    long sequence;
    byte[] data;

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return this.length;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public long getSequence() {
        return this.sequence;
    }

    public void setTimeStamp(long ts) {
        this.timeStamp = ts;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }
}
