/*
 * Plain description of one track: format name, payload type, bit rate in kilobits per second, a
 * configuration string and a timeout, each readable and writable through accessors.
 */
package com.quarotec.cloudmedia;

public class CloudMediaTrackInfo {

    /**
     * The fields are protected so that subclasses can set them directly; any field never set stays
     * null or 0.
     */
    protected String format;
    protected int    payloadType;
    protected int    kiloBitsPerSeconds;
    protected String config;
    protected int    timeout;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
    }

    public int getKiloBitsPerSeconds() {
        return kiloBitsPerSeconds;
    }

    public void setKiloBitsPerSeconds(int kiloBitsPerSeconds) {
        this.kiloBitsPerSeconds = kiloBitsPerSeconds;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

}
