package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.events.MSocketEvent;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

// mobile端Socket包装类
public class IxnodorSocket extends Socket {

	/** 同一个connection里的socketid是相同的，同一个class中不同connect就不同。 用Hostaddress#port定义id */
	private String socketid = "";
	/** 类名 */
	private String className = "";
	/** 方法名 */
	private String methodName = "";
	/** Socket事件 */
	private MSocketEvent mse = null;

	/**
	 * 创建Socket，连接至指定主机的指定端口。
	 * 
	 * @param dstName
	 *           远程主机名称
	 * @param dstPort
	 *           连接的端口
	 * @param timeout
	 *           未使用
	 * @param className
	 *           类名
	 * @param methodName
	 *           方法
	 * @throws UnknownHostException
	 *            无法确定目标主机的 IP 地址
	 * @throws IOException
	 *            创建套接字时发生错误。
	 */
	public IxnodorSocket(String dstName, int dstPort, long timeout, String className, String methodName)
			throws UnknownHostException, IOException {
		// This super constructor has connected before SocketConnect runs, so the local and remote
		// addresses are already known when the id is built. The same holds for the other
		// connecting constructors.
		super(dstName, dstPort);
		mse = initMSocketEvent(mse);
		this.className = className;
		this.methodName = methodName;
		SocketConnect(mse, this.className, this.methodName);
		return;
	}

	/**
	 * 创建套接字并将其连接到指定来远程主机的的指定远程端口。
	 * 
	 * @param dstName
	 *           连接中的远程地址
	 * @param dstPort
	 *           远程端口
	 * @param localAddress
	 *           本地地址
	 * @param localPort
	 *           本地端口
	 * @param timeout
	 *           未使用
	 * @param className
	 *           类名
	 * @param methodName
	 *           方法名
	 * @throws IOException
	 *            创建套接字时发生错误
	 */
	public IxnodorSocket(String dstName, int dstPort, InetAddress localAddress, int localPort, long timeout,
			String className, String methodName) throws IOException {
		super(dstName, dstPort, localAddress, localPort);
		mse = initMSocketEvent(mse);
		this.className = className;
		this.methodName = methodName;
		SocketConnect(mse, this.className, this.methodName);
		return;
	}

	/**
	 * 创建一个流套接字并将其连接到指定主机上的指定端口号。
	 * 
	 * @param dstName
	 *           远程主机名称
	 * @param dstPort
	 *           远程端口
	 * @param streaming
	 *           是否流
	 * @param timeout
	 *           未使用
	 * @param className
	 *           类名
	 * @param methodName
	 *           方法
	 * @throws IOException
	 *            IO异常
	 */
	@Deprecated
	public IxnodorSocket(String dstName, int dstPort, boolean streaming, long timeout, String className,
			String methodName) throws IOException {
		super(dstName, dstPort, streaming);
		mse = initMSocketEvent(mse);
		this.className = className;
		this.methodName = methodName;
		SocketConnect(mse, this.className, this.methodName);
		return;
	}

	/**
	 * 实例化CloudwiseSocket。
	 * 
	 * @param className
	 *           Socket绑定的类名
	 * @param methodName
	 *           Socket绑定的方法名
	 */
	public IxnodorSocket(String className, String methodName) {
		// Unconnected constructors skip SocketConnect. The id and connect fields are filled in
		// only by connect(), and until then socketid stays "".
		super();
		mse = initMSocketEvent(mse);
		this.className = className;
		this.methodName = methodName;
		return;
	}

	/**
	 * 创建Socket，连接至指定地址的指定端口。
	 * 
	 * @param dstAddr
	 *           IP 地址
	 * @param dstPort
	 *           连接中的远程端口
	 * @param className
	 *           类名
	 * @param methodName
	 *           方法
	 * @throws IOException
	 *            IO 异常
	 */
	public IxnodorSocket(InetAddress dstAddr, int dstPort, String className, String methodName) throws IOException {
		super(dstAddr, dstPort);
		mse = initMSocketEvent(mse);
		this.className = className;
		this.methodName = methodName;
		SocketConnect(mse, this.className, this.methodName);
		return;
	}

	/**
	 * 创建套接字并将其连接到指定来远程主机的的指定远程端口。
	 * 
	 * @param dstAddress
	 *           连接中的远程地址
	 * @param dstPort
	 *           远程端口
	 * @param localAddress
	 *           本地地址
	 * @param localPort
	 *           本地端口
	 * @param className
	 *           类名
	 * @param methodName
	 *           方法
	 * @throws IOException
	 *            IO异常
	 */
	public IxnodorSocket(InetAddress dstAddress, int dstPort, InetAddress localAddress, int localPort,
			String className, String methodName) throws IOException {
		super(dstAddress, dstPort, localAddress, localPort);
		mse = initMSocketEvent(mse);
		this.className = className;
		this.methodName = methodName;
		SocketConnect(mse, this.className, this.methodName);
		return;
	}

	/**
	 * 创建一个流套接字并将其连接到指定主机上的指定端口号。
	 * 
	 * @param addr
	 *           远程IP地址，如果IP地址是 null，则等效于 InetAddress.getByName(null)。
	 * @param port
	 *           远程端口
	 * @param streaming
	 *           是否流
	 * @param className
	 *           类名
	 * @param methodName
	 *           方法
	 * @throws IOException
	 *            IO异常
	 */
	@Deprecated
	public IxnodorSocket(InetAddress addr, int port, boolean streaming, String className, String methodName)
			throws IOException {
		super(addr, port, streaming);
		mse = initMSocketEvent(mse);
		this.className = className;
		this.methodName = methodName;
		SocketConnect(mse, this.className, this.methodName);
		return;
	}

	/**
	 * 创建一个使用指定代理的未连接 Socket。
	 * 
	 * @param proxy
	 *           要使用的指定代理
	 * @param className
	 *           类名
	 * @param methodName
	 *           方法
	 */
	public IxnodorSocket(Proxy proxy, String className, String methodName) {
		super(proxy);
		mse = initMSocketEvent(mse);
		this.className = className;
		this.methodName = methodName;
		return;
	}

	/**
	 * 创建未连接的 Socket。指定所需的套接字实现。
	 * 
	 * @param impl
	 *           套接字实现。
	 * @param className
	 *           类名
	 * @param methodName
	 *           方法
	 * @throws SocketException
	 *            SocketException
	 */
	protected IxnodorSocket(SocketImpl impl, String className, String methodName) throws SocketException {
		super(impl);
		mse = initMSocketEvent(mse);
		this.className = className;
		this.methodName = methodName;
		return;
	}

	/*
	 * @see java.net.Socket#connect(java.net.SocketAddress)
	 */
	@Override
	public void connect(SocketAddress remoteAddr) throws IOException {
		// Must follow super.connect, because SocketConnect reads the local and remote addresses,
		// which exist only once connected. If the connect throws, nothing is recorded.
		super.connect(remoteAddr);
		SocketConnect(mse, className, methodName);
		return;
	}

	/*
	 * @see java.net.Socket#connect(java.net.SocketAddress, int)
	 */
	@Override
	public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
		super.connect(remoteAddr, timeout);
		SocketConnect(mse, className, methodName);
		return;
	}

	/*
	 * @see java.net.Socket#close()
	 */
	@Override
	public synchronized void close() throws IOException {
		// Runs after super.close, so a close that throws never records the end time or status "3".
		super.close();
		SocketClose(mse);
		return;
	}

	/*
	 * @see java.net.Socket#getInetAddress()
	 */
	@Override
	public InetAddress getInetAddress() {
		// This and the other plain delegating overrides record nothing. Only connect, close and
		// the two stream getters add event data.
		return super.getInetAddress();
	}

	/*
	 * @see java.net.Socket#getOutputStream()
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		// Each call builds a new wrapper with its own MSocketEvent, and only socketid is shared
		// with this socket's event. Called before connect, the wrapper gets "" as its id.
		IxnodorOutputStream cos = new IxnodorOutputStream(super.getOutputStream(), socketid);
		return cos;
	}

	/*
	 * @see java.net.Socket#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		// Like getOutputStream, this builds a fresh wrapper per call, carrying the socketid
		// current at call time.
		IxnodorInputStream cis = new IxnodorInputStream(super.getInputStream(), socketid);
		return cis;
	}

	/*
	 * @see java.net.Socket#getKeepAlive()
	 */
	@Override
	public boolean getKeepAlive() throws SocketException {
		return super.getKeepAlive();
	}

	/*
	 * @see java.net.Socket#getLocalAddress()
	 */
	@Override
	public InetAddress getLocalAddress() {
		return super.getLocalAddress();
	}

	/*
	 * @see java.net.Socket#getLocalPort()
	 */
	@Override
	public int getLocalPort() {
		return super.getLocalPort();
	}

	/*
	 * @see java.net.Socket#getPort()
	 */
	@Override
	public int getPort() {
		return super.getPort();
	}

	/*
	 * @see java.net.Socket#getSoLinger()
	 */
	@Override
	public int getSoLinger() throws SocketException {
		return super.getSoLinger();
	}

	/*
	 * @see java.net.Socket#getReceiveBufferSize()
	 */
	@Override
	public synchronized int getReceiveBufferSize() throws SocketException {
		return super.getReceiveBufferSize();
	}

	/*
	 * @see java.net.Socket#getSendBufferSize()
	 */
	@Override
	public synchronized int getSendBufferSize() throws SocketException {
		return super.getSendBufferSize();
	}

	/*
	 * @see java.net.Socket#getSoTimeout()
	 */
	@Override
	public synchronized int getSoTimeout() throws SocketException {
		return super.getSoTimeout();
	}

	/*
	 * @see java.net.Socket#getTcpNoDelay()
	 */
	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return super.getTcpNoDelay();
	}

	/*
	 * @see java.net.Socket#setKeepAlive(boolean)
	 */
	@Override
	public void setKeepAlive(boolean keepAlive) throws SocketException {
		super.setKeepAlive(keepAlive);
		return;
	}

	/*
	 * @see java.net.Socket#setSendBufferSize(int)
	 */
	@Override
	public synchronized void setSendBufferSize(int size) throws SocketException {
		super.setSendBufferSize(size);
		return;
	}

	/*
	 * @see java.net.Socket#setReceiveBufferSize(int)
	 */
	@Override
	public synchronized void setReceiveBufferSize(int size) throws SocketException {
		super.setReceiveBufferSize(size);
		return;
	}

	/*
	 * @see java.net.Socket#setSoLinger(boolean, int)
	 */
	@Override
	public void setSoLinger(boolean on, int timeout) throws SocketException {
		super.setSoLinger(on, timeout);
		return;
	}

	/*
	 * @see java.net.Socket#setSoTimeout(int)
	 */
	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		super.setSoTimeout(timeout);
		return;
	}

	/*
	 * @see java.net.Socket#setTcpNoDelay(boolean)
	 */
	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		super.setTcpNoDelay(on);
		return;
	}

	/*
	 * @see java.net.Socket#toString()
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	/*
	 * @see java.net.Socket#shutdownInput()
	 */
	@Override
	public void shutdownInput() throws IOException {
		super.shutdownInput();
		return;
	}

	/*
	 * @see java.net.Socket#shutdownOutput()
	 */
	@Override
	public void shutdownOutput() throws IOException {
		super.shutdownOutput();
		return;
	}

	/*
	 * @see java.net.Socket#getLocalSocketAddress()
	 */
	@Override
	public SocketAddress getLocalSocketAddress() {
		return super.getLocalSocketAddress();
	}

	/*
	 * @see java.net.Socket#getRemoteSocketAddress()
	 */
	@Override
	public SocketAddress getRemoteSocketAddress() {
		return super.getRemoteSocketAddress();
	}

	/*
	 * @see java.net.Socket#isBound()
	 */
	@Override
	public boolean isBound() {
		return super.isBound();
	}

	/*
	 * @see java.net.Socket#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return super.isConnected();
	}

	/*
	 * @see java.net.Socket#isClosed()
	 */
	@Override
	public boolean isClosed() {
		return super.isClosed();
	}

	/*
	 * @see java.net.Socket#bind(java.net.SocketAddress)
	 */
	@Override
	public void bind(SocketAddress localAddr) throws IOException {
		super.bind(localAddr);
		return;
	}

	/*
	 * @see java.net.Socket#isInputShutdown()
	 */
	@Override
	public boolean isInputShutdown() {
		return super.isInputShutdown();
	}

	/*
	 * @see java.net.Socket#isOutputShutdown()
	 */
	@Override
	public boolean isOutputShutdown() {
		return super.isOutputShutdown();
	}

	/*
	 * @see java.net.Socket#setReuseAddress(boolean)
	 */
	@Override
	public void setReuseAddress(boolean reuse) throws SocketException {
		super.setReuseAddress(reuse);
		return;
	}

	/*
	 * @see java.net.Socket#getReuseAddress()
	 */
	@Override
	public boolean getReuseAddress() throws SocketException {
		return super.getReuseAddress();
	}

	/*
	 * @see java.net.Socket#setOOBInline(boolean)
	 */
	@Override
	public void setOOBInline(boolean oobinline) throws SocketException {
		super.setOOBInline(oobinline);
		return;
	}

	/*
	 * @see java.net.Socket#getOOBInline()
	 */
	@Override
	public boolean getOOBInline() throws SocketException {
		return super.getOOBInline();
	}

	/*
	 * @see java.net.Socket#setTrafficClass(int)
	 */
	@Override
	public void setTrafficClass(int value) throws SocketException {
		super.setTrafficClass(value);
		return;
	}

	/*
	 * @see java.net.Socket#getTrafficClass()
	 */
	@Override
	public int getTrafficClass() throws SocketException {
		return super.getTrafficClass();
	}

	/*
	 * @see java.net.Socket#sendUrgentData(int)
	 */
	@Override
	public void sendUrgentData(int value) throws IOException {
		super.sendUrgentData(value);
		return;
	}

	/*
	 * @see java.net.Socket#getChannel()
	 */
	@Override
	public SocketChannel getChannel() {
		return super.getChannel();
	}

	/*
	 * @see java.net.Socket#setPerformancePreferences(int, int, int)
	 */
	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		super.setPerformancePreferences(connectionTime, latency, bandwidth);
		return;
	}

	/**
	 * 根据键获取DNS解析的耗时
	 * 
	 * @param id
	 *           DNS记录的键
	 * @return 耗时
	 */
	public static long getDuration(String id) {

		// Returns 0 when DNSMap holds no entry for id.
		return SocketInjector.getDuration(id);

	}

	/**
	 * 开始连接时的操作。
	 * 
	 * @param mse
	 *           事件的初始数据
	 * @param classname
	 *           类名
	 * @param methodname
	 *           方法名
	 */
	public void SocketConnect(MSocketEvent mse, String classname, String methodname) {
		if (mse == null)
			return;
		socketid = this.getLocalAddress().getHostAddress() + "#" + this.getLocalPort();
		mse.sockID = socketid;
		mse.className = classname;
		mse.methodName = methodname;
		mse.clientIP = this.getLocalAddress().getHostAddress();
		mse.clientPort = this.getLocalPort();
		mse.serverIP = this.getInetAddress().getHostAddress();
		mse.serverPort = this.getPort();
		mse.startConnectTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
		// Status "1" is set on connect. The stream wrappers set "2" on data and SocketClose sets
		// "3".
		mse.socketStatus = "1";
		// The DNS duration is looked up by the key SocketInjector.getKey builds from the remote
		// address, and is 0 if none was stored.
		mse.mDNSTimeMilli = getDuration(SocketInjector.getKey(this.getInetAddress()));
		mse.exceptionInfo = "";

		return;
	}

	/**
	 * 连接结束时的操作。
	 * 
	 * @param mse
	 *           事件的初始数据
	 */
	public void SocketClose(MSocketEvent mse) {
		if (mse == null)
			return;
		mse.socketStatus = "3";
		mse.endConnectTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
		mse.exceptionInfo = "";

		return;
	}

	/**
	 * 创建一个新的Socket事件。
	 * 
	 * @param mse
	 *           未使用
	 * @return 新的Socket事件
	 */
	public MSocketEvent initMSocketEvent(MSocketEvent mse) {
		// The argument is ignored. Every call returns a new event, so each socket starts with
		// fresh fields.
		mse = new MSocketEvent();
		return mse;
	}
}
