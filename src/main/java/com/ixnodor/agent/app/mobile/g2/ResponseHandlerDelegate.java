package com.ixnodor.agent.app.mobile.g2;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

/**
 * Wraps an HttpClient response handler so the response is recorded into the transaction before the
 * app's handler sees it.
 */
public final class ResponseHandlerDelegate<T> implements ResponseHandler<T> {
	private final ResponseHandler<? extends T> impl;
	private final TransactionState transactionState;

	private ResponseHandlerDelegate(ResponseHandler<? extends T> impl, TransactionState transactionState) {
		this.impl = impl;
		this.transactionState = transactionState;
	}

	public static <T> ResponseHandler<? extends T> wrap(ResponseHandler<? extends T> impl,
			TransactionState transactionState) {
		return new ResponseHandlerDelegate<T>(impl, transactionState);
	}

	@Override
	public T handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		TransactionStateUtil.inspectAndInstrument(transactionState, response);
		return impl.handleResponse(response);
	}
}
