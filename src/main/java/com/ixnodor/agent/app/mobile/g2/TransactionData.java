package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.util.IxnodorTimer;

/**
 * The values of one ended HTTP transaction, captured by TransactionState.end(). Only the error
 * code can change afterwards.
 */
public class TransactionData {
	private final String url;
	private final String httpMethod;
	private final String carrier;
	private final long time;
	private final int statusCode;
	private int errorCode;
	private final long bytesSent;
	private final long bytesReceived;
	private final String appData;
	private final String wanType;
	/**
	 * When the data was captured, on the agent clock (the same clock as TransactionState's start).
	 */
	private final long timestamp;

	public TransactionData(String url, String httpMethod, String carrier, long time, int statusCode, int errorCode,
			long bytesSent, long bytesReceived, String appData, String wanType) {
		this.url = url;
		this.httpMethod = httpMethod;
		this.carrier = carrier;
		this.time = time;
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.bytesSent = bytesSent;
		this.bytesReceived = bytesReceived;
		this.appData = appData;
		this.wanType = wanType;
		this.timestamp = IxnodorTimer.getIxnodorTimeMicro();
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	public long getBytesReceived() {
		return bytesReceived;
	}

	/**
	 * The transaction's duration, end minus start.
	 */
	public long getTime() {
		return time;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "TransactionData{url='" + url + "', httpMethod='" + httpMethod + "', carrier='" + carrier + "', time="
				+ time + ", statusCode=" + statusCode + ", errorCode=" + errorCode + ", bytesSent=" + bytesSent
				+ ", bytesReceived=" + bytesReceived + ", appData='" + appData + "', wanType='" + wanType + "'}";
	}
}
