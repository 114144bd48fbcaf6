/*
 * Contract for a connection that starts a session from a host list, a control URI, a session id
 * and an SSRC. It reports start, stop and failure through its CloudMediaSessionCallback and sends
 * out sensor samples. The play overloads differ only in whether they take a product, track
 * filters, a user agent and an API version.
 */
package com.quarotec.cloudmedia;

import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

public interface CloudMediaPlayer {
    public CloudMediaSessionCallback getSessionCallback();
    public void setSessionCallback(CloudMediaSessionCallback callback);
    void play(List<InetAddress> hostNamePair, URI controlUrl, String caps, String product, String sessionId, int ssrc);

    void play(List<InetAddress> hostNamePair, URI controlUrl, String caps, String product, Set<String> trackFilters, String sessionId, int ssrc, String userAgent, String API_VER);
    
    void play(List<InetAddress> hostNamePair, URI controlUrl, String caps, Set<String> trackFilters, String sessionId, int ssrc);

    boolean getConnectState();
    
    /**
     * Takes the same fields as CloudMediaPayload, with a sensor id in front.
     */
    boolean send(String Sensor_ID, long Seq, long SampleTime, boolean Meta, boolean Refresh, ByteBuffer data);  
    
    boolean setDisconnect(); 

    void stop();

}
