/*
 * Specializes the HTTP pull channel so that its base URL is the URI given at construction, while
 * the pull URI and data object it supplies are both empty strings.
 */
package com.quarotec.cloudpush;

import com.quarotec.cloudtalk.CloudHostnameResolver;
import com.quarotec.cloudtalk.channel.CloudHttpPullChannel;

import java.net.URI;

public class CloudPushChannel extends CloudHttpPullChannel {

	private final URI url;
	
	public CloudPushChannel(CloudHostnameResolver resolver, URI url) {
		super(resolver);
		this.url = url;
	}

	@Override
	protected URI getBaseUrl() throws Exception {
		return url;
	}

	@Override
	protected String getPullUri() throws Exception {
		return "";
	}

	@Override
	protected String getDataObject() throws Exception {
		return "";
	}
}
