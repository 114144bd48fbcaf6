package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.util.IxnodorTimer;

/**
 * TransactionState contains the data associated with a single HTTP transaction,
 * throughout its lifetime
 * 
 */
public final class TransactionState {
	private String url;
	private String httpMethod;

	private int statusCode;
	private int errorCode;

	private long bytesSent;
	private long bytesReceived;
	private long endTime;
	public Object httpResponse;
	private String appData;
	private String carrier = "unknown";
	private String wanType = "unknown";
	public long startTimeMilli;
	public long endTimeMicro;
	/**
	 * State only moves forward: READY, then SENT via setBytesSent, then COMPLETE via end().
	 */
	private State state = State.READY;

	public String IXNODOR_REQUEST_INFO;
	public long startTimeMicro = IxnodorTimer.getIxnodorTimeMicro();
	/**
	 * Relies on declaration order: startTimeMicro must be initialized above this line, or
	 * startTime would copy 0.
	 */
	public long startTime = startTimeMicro;

	private String contentType;

	private TransactionData transactionData = null;

	/**
	 * Valid states for a TransactionState instance
	 * 
	 */
	private enum State {
		/**
		 * isSent and isComplete compare ordinals, so this order matters. COMPLETE also counts as
		 * sent.
		 */
		READY, SENT, COMPLETE;
	}

	private int request_trace = 0;

	public void setRequestTrace(int request_trace) {
		if (!isSent()) {
			this.request_trace = request_trace;
		}
	}

	public int getRequestTrace() {
		return request_trace;
	}

	public void setCarrier(String carrier) {
		if (!isSent()) {
			this.carrier = carrier;
		}
	}

	public void setWanType(String wanType) {
		if (!isSent()) {
			this.wanType = wanType;
		}
	}

	/**
	 * Store application data associated with this transaction.
	 * 
	 * @param appData
	 */
	public void setAppData(String appData) {
		if (!isComplete()) {
			this.appData = appData;
		}
	}

	/**
	 * Sets the URL of this HTTP transaction.
	 * 
	 * @param urlString
	 *            URL of this HTTP transaction.
	 */
	public void setUrl(String urlString) {
		String url = urlString;

		// A null URL is ignored, keeping any earlier value. The URL is frozen once the request is
		// sent.
		if (url != null && !isSent()) {
			this.url = url;
		}
	}

	/**
	 * Set the HTTP method for this HTTP transaction.
	 * 
	 * @param httpMethod
	 */
	public void setHttpMethod(String httpMethod) {
		if (!isSent()) {
			this.httpMethod = httpMethod;
		}
	}

	public String getUrl() {
		return url;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	/**
	 * Indicates if this transaction has been sent.
	 * 
	 * @return true if sent.
	 */
	public boolean isSent() {
		return (state.ordinal() >= State.SENT.ordinal());
	}

	public boolean isComplete() {
		return (state.ordinal() >= State.COMPLETE.ordinal());
	}

	/**
	 * Set the status code returned by this transaction.
	 * 
	 * @param statusCode
	 *            numeric status code.
	 */
	public void setStatusCode(int statusCode) {
		if (!isComplete()) {
			this.statusCode = statusCode;
		}
	}

	/**
	 * Returns the status code of this transaction.
	 * 
	 * @return
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Set the error code for this transaction.
	 * 
	 * @param errorCode
	 */
	public void setErrorCode(int errorCode) {
		// After end(), the error code no longer changes this object but is forwarded to the cached
		// TransactionData, if one exists.
		if (!isComplete()) {
			this.errorCode = errorCode;
		} else if (transactionData != null) {
			transactionData.setErrorCode(errorCode);
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Set the number of bytes sent by this transaction.
	 * 
	 * @param bytesSent
	 */
	public void setBytesSent(long bytesSent) {
		if (!isComplete()) {
			this.bytesSent = bytesSent;
			// From here on, url, method, carrier, wanType and request trace are frozen. Status,
			// bytes received, app data and error code stay writable until end().
			this.state = State.SENT; // sending bytes completes the request
			// step
		}
	}

	public void setBytesReceived(long bytesReceived) {
		if (!isComplete()) {
			this.bytesReceived = bytesReceived;
		}
	}

	public long getBytesReceived() {
		return bytesReceived;
	}

	/**
	 * Ends the transaction and creates an instance of TransactionData.
	 * 
	 * @return
	 */
	public TransactionData end() {
		// Repeated calls keep the first end time and return the same cached data.
		if (!isComplete()) {
			this.state = State.COMPLETE;
			this.endTime = IxnodorTimer.getIxnodorTimeMilli();
			this.endTimeMicro = IxnodorTimer.getIxnodorTimeMicro();
		}

		return toTransactionData();
	}

	// convert this TransactionState to a TransactionData instance
	// the TransactionData is cached so that successive calls
	// don't result in multiple instances of TransactionData.
	private TransactionData toTransactionData() {
		if (!isComplete()) { // not going to get accurate results from an
			// incomplete transaction
		}

		TransactionData data = null;

		// With no URL, end() returns null and nothing is cached, so a URL set later still cannot
		// produce data once sent.
		if (url == null) { // no url - no transaction
			data = null;
		} else {
			if (transactionData == null) {
				// Values are captured once. Setters called after this do not change the cached
				// instance, except setErrorCode.
				transactionData = new TransactionData(url, httpMethod, carrier,
						endTime - startTime, statusCode, errorCode, bytesSent,
						bytesReceived, appData, wanType);
			}

			data = transactionData;
		}

		return data;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Not guarded by state, so it can change at any point.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String toString() {
		return "TransactionState{" + "url='" + url + '\''
				+ ", httpMethod='" + httpMethod + '\'' + ", statusCode="
				+ statusCode + ", errorCode=" + errorCode + ", bytesSent="
				+ bytesSent + ", bytesReceived="
				+ bytesReceived + ", startTime=" + startTime + ", endTime="
				+ endTime + ", appData='" + appData + '\'' + ", carrier='"
				+ carrier + '\'' + ", wanType='" + wanType + '\'' + ", state="
				+ state + ", contentType='" + contentType + '\''
				+ ", transactionData=" + transactionData + '}';
	}

	public TransactionData getTransactionData() {
		return transactionData;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getBytesSent() {
		return bytesSent;
	}
}
