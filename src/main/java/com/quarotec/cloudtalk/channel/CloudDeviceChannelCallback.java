package com.quarotec.cloudtalk.channel;

import com.quarotec.cloudtalk.client.CloudTalkRegistration;

/**
 * Adds notification of a completed device registration to the connection events.
 */
public interface CloudDeviceChannelCallback extends CloudConnectionCallback {
  public void onRegistered(CloudDeviceChannel channel, CloudTalkRegistration registration);
}
