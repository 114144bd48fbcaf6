/*
 * Gives a connection a settable callback for its lifecycle events.
 */
package com.quarotec.cloudtalk.channel;

public interface CloudConnection {
  public void setCallback(CloudConnectionCallback callback);
  public CloudConnectionCallback getCallback();
}
