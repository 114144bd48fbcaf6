// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves; written from the app's calls.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	/** The HTTP method of a request; its name is the method sent on the wire. */
	public enum HttpMethod {
		POST
	}
}
