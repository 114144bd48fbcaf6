/*
 * Receives the outcome of one request: either a reply or the error that ended it.
 */
package com.quarotec.cloudtalk;

public interface CloudTalkCallback {

    public void onResponse(CloudTalkRequest request, CloudTalkResponse response);
    public void onError(CloudTalkRequest request, Throwable caught);
}
