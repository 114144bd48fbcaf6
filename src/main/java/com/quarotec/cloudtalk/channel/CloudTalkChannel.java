/*
 * Declares a connection to which listeners can subscribe for incoming messages.
 */
package com.quarotec.cloudtalk.channel;

public interface CloudTalkChannel extends CloudConnection {
    void addListener(CloudTalkChannelListener listener);

    void removeListener(CloudTalkChannelListener listener);
}
