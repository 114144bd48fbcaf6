/*
 * Provides static replacements for JDK address lookups and Socket construction. Each name
 * resolution is timed with System.nanoTime, and the nanosecond duration is recorded in the shared
 * DNSMap, keyed by getKey's "hostname#address" string. The Socket factories build an
 * IxnodorSocket; those given a host name first call getDnsTime, which does its own lookup and
 * passes the measured time into the socket. All factories except the plain and Proxy forms then
 * call SocketConnect, which reads the DNS time back by the remote address's key and inserts a
 * connection event into MobileDispatcher.db under "sock". Within this class, DNSMap is touched
 * only through putTime and getDuration, both synchronized on it.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.events.MSocketEvent;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.util.HashMap;

public class SocketInjector {

	/**
	 * Holds the most recent resolution time in nanoseconds per getKey string; a later lookup with
	 * the same key overwrites the earlier value, and nothing in this class ever removes entries.
	 */
	public static HashMap<String, Long> DNSMap = new HashMap<String, Long>();

	public static InetAddress[] getAllByName(String host)
			throws UnknownHostException {
		InetAddress[] iaddr;
		try {
			long start = System.nanoTime();
			iaddr = InetAddress.getAllByName(host);
			long end = System.nanoTime();
			// Only the first returned address forms the key, so other addresses of the same host
			// get no entry; getAllByName throws rather than returning an empty array, so index 0
			// exists here.
			putTime(getKey(iaddr[0]), end - start);
		} catch (UnknownHostException ex) {
			throw ex;
		}
		return iaddr;

	}

	public static InetAddress getByAddress(byte[] ipAddress)
			throws UnknownHostException {
		InetAddress iaddr;
		try {
			long start = System.nanoTime();
			iaddr = InetAddress.getByAddress(ipAddress);
			long end = System.nanoTime();
			// The key is built after the end time is taken, so if getHostName has to do a reverse
			// lookup for this address-only instance, that time is not part of the stored duration.
			putTime(getKey(iaddr), end - start);
		} catch (UnknownHostException ex) {
			throw ex;
		}
		return iaddr;

	}

	public static InetAddress getByAddress(String hostName, byte[] ipAddress)
			throws UnknownHostException {
		InetAddress iaddr;
		try {
			long start = System.nanoTime();
			iaddr = InetAddress.getByAddress(hostName, ipAddress);
			long end = System.nanoTime();
			putTime(getKey(iaddr), end - start);
		} catch (UnknownHostException ex) {
			throw ex;
		}
		return iaddr;

	}

	public static InetAddress getByName(String host)
			throws java.net.UnknownHostException {
		InetAddress iaddr;
		try {
			long start = System.nanoTime();
			iaddr = InetAddress.getByName(host);
			long end = System.nanoTime();
			putTime(getKey(iaddr), end - start);
		} catch (UnknownHostException ex) {
			throw ex;
		}
		return iaddr;

	}

	public static InetSocketAddress createUnresolved(String host, int port) {
		long start = System.nanoTime();
		InetSocketAddress isa = InetSocketAddress.createUnresolved(host, port);
		long end = System.nanoTime();
		// createUnresolved performs no lookup, so getAddress() is null, getKey falls back to "-",
		// and the near-zero time is stored under that shared key.
		putTime(getKey(isa.getAddress()), end - start);
		return isa;
	}

	public static InetSocketAddress InetSocketAddress(String host, int port) {
		long start = System.nanoTime();
		InetSocketAddress isa = new InetSocketAddress(host, port);
		long end = System.nanoTime();
		// Unlike createUnresolved, this constructor resolves the host, so the timing covers the
		// lookup; if resolution fails the address is null and the time is stored under "-".
		putTime(getKey(isa.getAddress()), end - start);
		return isa;
	}

	public static String getKey(InetAddress iaddr) {
		String s = "-";
		try {
			s = iaddr.getHostName() + "#" + iaddr.getHostAddress();
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Like the Proxy form below, this factory only constructs the socket and writes no connection
	 * event.
	 */
	public static Socket Socket(String className, String methodName) {
		Socket socket = new IxnodorSocket(className, methodName);
		return socket;

	}

	public static Socket Socket(Proxy proxy, String className, String methodName) {
		Socket socket = new IxnodorSocket(proxy, className, methodName);
		return socket;

	}

	public static Socket Socket(SocketImpl impl, String className,
			String methodName) throws SocketException {
		try {
			Socket socket = new IxnodorSocket(impl, className, methodName);
			// SocketConnect swallows its own exceptions, so any SocketException reaching the
			// caller can only come from the IxnodorSocket constructor.
			SocketConnect(socket, className, methodName);
			return socket;
		} catch (SocketException e) {
			throw e;
		}
	}

	public static Socket Socket(String dstName, int dstPort, String className,
			String methodName) throws UnknownHostException, IOException {

		try {
			// A failed lookup here returns 0 instead of throwing, so a DNS failure does not stop
			// the socket from being constructed.
			long duration = getDnsTime(dstName);
			Socket socket = new IxnodorSocket(dstName, dstPort, duration,
					className, methodName);

			SocketConnect(socket, className, methodName);
			return socket;

		} catch (java.net.UnknownHostException e) {
			throw e;
		} catch (java.io.IOException e) {
			throw e;
		}

	}

	public static Socket Socket(String dstName, int dstPort,
			InetAddress localAddress, int localPort, String className,
			String methodName) throws java.io.IOException {

		try {
			long duration = getDnsTime(dstName);
			Socket socket = new IxnodorSocket(dstName, dstPort, localAddress,
					localPort, duration, className, methodName);
			SocketConnect(socket, className, methodName);
			return socket;

		} catch (java.io.IOException e) {
			throw e;
		}

	}

	public static Socket Socket(String hostName, int port, boolean streaming,
			String className, String methodName) throws java.io.IOException {

		try {
			long duration = getDnsTime(hostName);
			Socket socket = new IxnodorSocket(hostName, port, streaming,
					duration, className, methodName);
			SocketConnect(socket, className, methodName);
			return socket;

		} catch (java.io.IOException e) {
			throw e;
		}

	}

	public static Socket Socket(InetAddress dstAddress, int dstPort,
			String className, String methodName) throws java.io.IOException {

		try {
			// No lookup is timed on this path; SocketConnect still reads whatever DNSMap holds for
			// this address's key, or 0.
			Socket socket = new IxnodorSocket(dstAddress, dstPort, className,
					methodName);
			SocketConnect(socket, className, methodName);
			return socket;

		} catch (java.io.IOException e) {
			throw e;
		}

	}

	public static Socket Socket(InetAddress dstAddress, int dstPort,
			InetAddress localAddress, int localPort, String className,
			String methodName) throws java.io.IOException {

		try {
			Socket socket = new IxnodorSocket(dstAddress, dstPort,
					localAddress, localPort, className, methodName);
			SocketConnect(socket, className, methodName);
			return socket;

		} catch (java.io.IOException e) {
			throw e;
		}

	}

	public static Socket Socket(InetAddress addr, int port, boolean streaming,
			String className, String methodName) throws java.io.IOException {

		try {
			Socket socket = new IxnodorSocket(addr, port, streaming,
					className, methodName);
			SocketConnect(socket, className, methodName);
			return socket;

		} catch (java.io.IOException e) {
			throw e;
		}

	}

	/**
	 * Performs a getByName lookup, stores its duration under the resolved address's key and
	 * returns that duration in nanoseconds; any failure is swallowed and the result is 0.
	 */
	private static long getDnsTime(String dstName) {
		long dnsTime = 0;
		InetAddress address;
		try {
			long dnsstart = System.nanoTime();
			address = InetAddress.getByName(dstName);
			long dnsend = System.nanoTime();
			putTime(getKey(address), dnsend - dnsstart);
			dnsTime = (dnsend - dnsstart);
		} catch (java.net.UnknownHostException e) {
		} catch (Exception e) {
		}

		return dnsTime;
	}

	public static void SocketConnect(Socket socket, String classname,
			String methodname) {
		try {
			MSocketEvent mse = new MSocketEvent();
			String socketid = new StringBuilder()
					.append(socket.getLocalAddress().getHostAddress())
					.append("#").append(socket.getLocalPort()).toString();
			mse.sockID = socketid;

			mse.className = classname;
			mse.methodName = methodname;
			mse.clientIP = socket.getLocalAddress().getHostAddress();
			mse.clientPort = socket.getLocalPort();
			mse.serverIP = socket.getInetAddress().getHostAddress();
			mse.serverPort = socket.getPort();
			// This start time is taken when this method runs, after the IxnodorSocket constructor
			// has returned.
			mse.startConnectTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
			mse.socketStatus = "1"; // 1 表征连接成功
			// The value is the nanosecond duration from DNSMap, and it is found only if an earlier
			// timed lookup produced the same hostname#address string; otherwise it is 0.
			mse.mDNSTimeMilli = getDuration(getKey(socket.getInetAddress()));
			mse.exceptionInfo = "";
			MobileDispatcher.db.insert(mse.toStringConnecting(), "sock");
		} catch (Exception e) {
		}

	}

	/**
	 * Returns the nanoseconds stored for id, or 0 when absent; holding the lock keeps the check
	 * and the read consistent with concurrent putTime calls.
	 */
	public static long getDuration(String id) {
		long duration = 0;
		synchronized (DNSMap) {
			if (DNSMap.get(id) != null) {
				duration = (DNSMap.get(id)).longValue();
			}
		}

		return duration;
	}

	/**
	 * Writes are made under the same lock as getDuration's reads, so lookups on different threads
	 * do not modify the HashMap concurrently.
	 */
	private static void putTime(String key, long time) {
		synchronized (DNSMap) {
			DNSMap.put(key, time);
		}
	}
}
