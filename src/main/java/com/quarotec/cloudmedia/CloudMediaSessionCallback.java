/*
 * Listener that a CloudMediaPlayer notifies when its session starts, with a description and key
 * salt, when it stops, and when it fails, with the cause.
 */
package com.quarotec.cloudmedia;

public interface CloudMediaSessionCallback {
    public void onSessionStarted(CloudMediaPlayer player, String sessionDescription, String keySalt);
    public void onSessionStopped(CloudMediaPlayer player);
    public void onSessionFailed(CloudMediaPlayer player, Throwable exception);
}
