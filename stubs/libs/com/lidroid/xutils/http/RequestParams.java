// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves; written from the app's calls.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

/** What a request carries: here only the request body. */
public class RequestParams {
	private HttpEntity bodyEntity;

	public void setBodyEntity(HttpEntity bodyEntity) {
		this.bodyEntity = bodyEntity;
	}

	public HttpEntity getEntity() {
		return bodyEntity;
	}
}
