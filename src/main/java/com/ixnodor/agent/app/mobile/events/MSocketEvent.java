/*
 * Carries the data of one socket through its lifecycle and offers a separate serializer for each
 * phase. The connecting form holds identity, endpoints, DNS and connect start time. The connected
 * form holds byte counts. The disconnected form holds only status and exception. Every form starts
 * with the sockID under "id", so the records of one socket can be matched. Keys are short codes,
 * strings are quoted, numbers are not, and the last field has no trailing comma.
 */
package com.ixnodor.agent.app.mobile.events;

public class MSocketEvent extends EventBase {
	/**
	 * Passed by callers as the second argument when these records are inserted.
	 */
	public static final String jsonPropName = "sock";
	/**
	 * Fields start as empty strings or zero, so unset values serialize as "" or 0 rather than
	 * null.
	 */
	public String sockID = "";
	public String className = "";
	public String methodName = "";
	public String clientIP = "";
	public int clientPort = 0;
	public String serverIP = "";
	public int serverPort = 0;
	public long mDNSTimeMilli = 0l;
	public long startConnectTimeMilli = 0l;
	public long endConnectTimeMilli = 0l;
	public String socketStatus = "";// 封装了多个参数信息
	public long sendDataNum = 0l;
	public long recDataNum = 0l;
	public String exceptionInfo = "";
	public String errorCode = "";
	public String errorDesc = "";

	/**
	 * Record for the connect attempt, holding class and method names, client and server address
	 * and port, DNS time, connect start time, status and any exception text.
	 */
	public String toStringConnecting() {
		StringBuilder ff = new StringBuilder("{");
		ff.append(q).append("id").append(q).append(":").append(q).append(this.sockID).append(q).append(",");
		ff.append(q).append("cn").append(q).append(":").append(q).append(this.className).append(q).append(",");
		ff.append(q).append("mn").append(q).append(":").append(q).append(this.methodName).append(q).append(",");
		ff.append(q).append("cIP").append(q).append(":").append(q).append(this.clientIP).append(q).append(",");
		// Ports and times are written as bare numbers.
		ff.append(q).append("cPort").append(q).append(":").append(this.clientPort).append(",");
		ff.append(q).append("sIP").append(q).append(":").append(q).append(this.serverIP).append(q).append(",");
		ff.append(q).append("sPort").append(q).append(":").append(this.serverPort).append(",");
		ff.append(q).append("dns").append(q).append(":").append(this.mDNSTimeMilli).append(",");
		ff.append(q).append("sct").append(q).append(":").append(this.startConnectTimeMilli).append(",");
		ff.append(q).append("ss").append(q).append(":").append(q).append(this.socketStatus).append(q).append(",");
		ff.append(q).append("exc").append(q).append(":").append(q).append(this.exceptionInfo).append(q);
		ff.append("}");
		return ff.toString();
	}

	/**
	 * Record for an open socket, adding the sent and received data counts.
	 */
	public String toStringConnected() {
		StringBuilder ff = new StringBuilder("{");
		ff.append(q).append("id").append(q).append(":").append(q).append(this.sockID).append(q).append(",");
		ff.append(q).append("sdn").append(q).append(":").append(this.sendDataNum).append(",");
		ff.append(q).append("rdn").append(q).append(":").append(this.recDataNum).append(",");
		ff.append(q).append("ss").append(q).append(":").append(q).append(this.socketStatus).append(q).append(",");
		ff.append(q).append("exc").append(q).append(":").append(q).append(this.exceptionInfo).append(q);
		ff.append("}");
		return ff.toString();
	}

	/**
	 * Closing record with only id, status and exception text.
	 */
	public String toStringDisconnected() {
		StringBuilder ff = new StringBuilder("{");
		ff.append(q).append("id").append(q).append(":").append(q).append(this.sockID).append(q).append(",");
		ff.append(q).append("ss").append(q).append(":").append(q).append(this.socketStatus).append(q).append(",");
		ff.append(q).append("exc").append(q).append(":").append(q).append(this.exceptionInfo).append(q);
		ff.append("}");
		return ff.toString();
	}
}
