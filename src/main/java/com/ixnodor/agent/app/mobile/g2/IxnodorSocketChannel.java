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
	 * This field is static and shared by all instances. open(address) stores it here for the
	 * constructor to read, so it must be set before construction.
	 */
	private static SocketAddress address = null;
	private SocketChannel socketImp = null;

	protected IxnodorSocketChannel(SelectorProvider selectorProvider) {
		super(selectorProvider);
		try {
			// socketImp is created only when selectorProvider is null, which both open methods
			// pass. If opening fails, the exception is printed and socketImp stays null.
			if (selectorProvider == null) {
				if (address != null) {
					socketImp = SocketChannel.open(address);
				} else {
					socketImp = SocketChannel.open();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static SocketChannel open() throws IOException {
		address = null;
		return new IxnodorSocketChannel(null);
	}

	public static SocketChannel open(SocketAddress address) throws IOException {
		IxnodorSocketChannel.address = address;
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
			// failure is printed, not thrown.
			Class c = socketImp.getClass();
			Method mp = c.getDeclaredMethod("implCloseSelectableChannel");
			mp.setAccessible(true);
			mp.invoke(socketImp);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@Override
	protected void implConfigureBlocking(boolean blocking) throws IOException {
		try {
			Class c = socketImp.getClass();
			// Follows the same reflective pattern, and failures are printed, not thrown.
			Method mp = c.getDeclaredMethod("implConfigureBlocking", boolean.class);
			mp.setAccessible(true);
			mp.invoke(socketImp, blocking);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
