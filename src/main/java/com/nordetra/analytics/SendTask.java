/*
 * Wraps one call to ClientAgent.uploadPending, with a fixed device type and id, so that it can run
 * on the task executor; the upload result is discarded.
 */
package com.nordetra.analytics;

import com.nordetra.analytics.task.Task;

final class SendTask extends Task {
    private ClientAgent agent;
    private final int deviceType;
    private final String deviceId;
    SendTask(ClientAgent aAgent, int aDeviceType, String aDeviceId) {
    	agent = aAgent;
        this.deviceType = aDeviceType;
        this.deviceId = aDeviceId;
    }
    @Override
    public final void execute() {
    	this.agent.uploadPending(this.deviceType, this.deviceId);
    }
}
