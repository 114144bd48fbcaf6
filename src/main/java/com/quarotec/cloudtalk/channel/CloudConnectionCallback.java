/*
 * Receives lifecycle events from a connection: each connection attempt with its number, the URI it
 * connected to, and the cause of a disconnection.
 */
package com.quarotec.cloudtalk.channel;

import java.net.URI;

public interface CloudConnectionCallback {
  public void onConnecting(CloudConnection connection, int attempt);
  public void onConnected(CloudConnection connection, URI url);
  public void onDisconnected(CloudConnection connection, Throwable cause);
}
