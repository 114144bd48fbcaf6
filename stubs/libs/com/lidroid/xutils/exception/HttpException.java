// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves; written from the app's calls.
package com.lidroid.xutils.exception;

/** A failed request: an HTTP status of 300 or more, or the I/O error that ended it (the cause). */
public class HttpException extends Exception {
	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
