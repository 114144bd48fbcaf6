/*
 * Declares the callback a channel invokes for each received message, passing type, addresses,
 * server time, media, media time and payload.
 */
package com.quarotec.cloudtalk.channel;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public interface CloudTalkChannelListener {
    void onMessageReceived(CloudTalkChannel channel, int type, InetAddress sourceAddress, InetAddress destinationAddress, long serverTime, String media, long mediaTime, ByteBuffer data);
}
