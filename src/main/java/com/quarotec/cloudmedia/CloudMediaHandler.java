/*
 * Callback that is handed one CloudMediaPayload per onMedia call.
 */
package com.quarotec.cloudmedia;

public interface CloudMediaHandler {
    public void onMedia(CloudMediaPayload payload);
}
