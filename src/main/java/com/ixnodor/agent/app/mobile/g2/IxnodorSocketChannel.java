package com.ixnodor.agent.app.mobile.g2;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;

/**
 * Delegates every channel operation to socketImp, a plain SocketChannel opened when the static
 * open methods build an instance.
 */
public class IxnodorSocketChannel extends SocketChannel {
	/**
	 * One value per thread: open(address) stores it here for the constructor to read on the same
	 * thread, so it must be set before construction.
	 */
	private static final ThreadLocal<SocketAddress> address = new ThreadLocal<SocketAddress>();
	private SocketChannel socketImp = null;

	protected IxnodorSocketChannel(SelectorProvider selectorProvider) throws IOException {
		super(selectorProvider);
		try {
			// socketImp is created only when selectorProvider is null, which both open methods
			// pass. If opening fails, the exception is printed and rethrown.
			if (selectorProvider == null) {
				if (address.get() != null) {
					socketImp = SocketChannel.open(address.get());
				} else {
					socketImp = SocketChannel.open();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static SocketChannel open() throws IOException {
		address.set(null);
		return new IxnodorSocketChannel(null);
	}

	public static SocketChannel open(SocketAddress address) throws IOException {
		IxnodorSocketChannel.address.set(address);
		return new IxnodorSocketChannel(null);
	}

	@Override
	public Socket socket() {
		return socketImp.socket();
	}

	@Override
	public boolean isConnected() {
		return socketImp.isConnected();
	}

	@Override
	public boolean isConnectionPending() {
		return socketImp.isConnectionPending();
	}

	@Override
	public boolean connect(SocketAddress socketAddress) throws IOException {
		return socketImp.connect(socketAddress);
	}

	@Override
	public boolean finishConnect() throws IOException {
		return socketImp.finishConnect();
	}

	@Override
	public int read(ByteBuffer target) throws IOException {
		return socketImp.read(target);
	}

	@Override
	public long read(ByteBuffer[] targets, int offset, int length) throws IOException {
		return socketImp.read(targets, offset, length);
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		return socketImp.write(src);
	}

	@Override
	public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
		return socketImp.write(srcs, offset, length);
	}

	@Override
	public SocketChannel bind(SocketAddress local) throws IOException {
		socketImp.bind(local);
		return this;
	}

	@Override
	public <T> SocketChannel setOption(java.net.SocketOption<T> name, T value) throws IOException {
		socketImp.setOption(name, value);
		return this;
	}

	@Override
	public <T> T getOption(java.net.SocketOption<T> name) throws IOException {
		return socketImp.getOption(name);
	}

	@Override
	public java.util.Set<java.net.SocketOption<?>> supportedOptions() {
		return socketImp.supportedOptions();
	}

	@Override
	public SocketChannel shutdownInput() throws IOException {
		socketImp.shutdownInput();
		return this;
	}

	@Override
	public SocketChannel shutdownOutput() throws IOException {
		socketImp.shutdownOutput();
		return this;
	}

	@Override
	public SocketAddress getRemoteAddress() throws IOException {
		return socketImp.getRemoteAddress();
	}

	@Override
	public SocketAddress getLocalAddress() throws IOException {
		return socketImp.getLocalAddress();
	}

	@Override
	protected void implCloseSelectableChannel() throws IOException {
		try {
			// Reflection is used because this method is protected on socketImp's class.
			// getDeclaredMethod finds it only if that exact runtime class declares it, and any
			// failure is printed, then socketImp is closed through its public close method.
			Class c = socketImp.getClass();
			Method mp = c.getDeclaredMethod("implCloseSelectableChannel");
			mp.setAccessible(true);
			mp.invoke(socketImp);
		} catch (Exception e) {
			e.printStackTrace();
			socketImp.close();
		}
	}

	@Override
	protected void implConfigureBlocking(boolean blocking) throws IOException {
		try {
			Class c = socketImp.getClass();
			// Follows the same reflective pattern; failures are printed, then the public configureBlocking is used.
			Method mp = c.getDeclaredMethod("implConfigureBlocking", boolean.class);
			mp.setAccessible(true);
			mp.invoke(socketImp, blocking);

		} catch (Exception e) {
			e.printStackTrace();
			socketImp.configureBlocking(blocking);
		}
	}
}
