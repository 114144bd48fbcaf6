/*
 * Holds, in final fields, what CloudTalkDeviceClient.resolve returns for a remote device: the
 * messaging transport used to reach it and its HTTP endpoint, which is null when the server
 * reported none.
 */
package com.quarotec.cloudtalk.client;

import java.io.Serializable;

public class CloudTalkAccessInterface implements Serializable {

	private final CloudTalkTransport cloudTransport;

	private final CloudTalkDevice.EndpointInterface httpInterface;

	public CloudTalkAccessInterface(CloudTalkTransport cloudTransport,
			CloudTalkDevice.EndpointInterface httpInterface) {
		this.cloudTransport = cloudTransport;
		this.httpInterface = httpInterface;
	}

	public CloudTalkTransport getCloudTransport() {
		return cloudTransport;
	}

	public CloudTalkDevice.EndpointInterface getHttpInterface() {
		return httpInterface;
	}

}
