package com.ixnodor.agent.app.socket;

import com.ixnodor.agent.app.conf.ConfManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends screen-recording records, each ending in "<IXNODOR_END>", over one TCP connection to the
 * recordInfo host and port, in order, from a daemon thread. The connection is opened on the first
 * record and reopened after a failure; a record that cannot be sent is dropped.
 */
public class SocketClient extends Thread {
	private static SocketClient instance;
	private final LinkedBlockingQueue<String> list = new LinkedBlockingQueue<String>();
	private Socket socket;
	private OutputStream out;

	private SocketClient() {
		super("IxnodorSocketClient");
		setDaemon(true);
	}

	public static synchronized SocketClient getInstance() {
		if (instance == null) {
			instance = new SocketClient();
			instance.start();
		}
		return instance;
	}

	public void addListData(String data) {
		list.add(data);
	}

	@Override
	public void run() {
		while (true) {
			String data;
			try {
				data = list.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				if (socket == null) {
					socket = new Socket(ConfManager.mrecord.host, ConfManager.mrecord.port);
					out = socket.getOutputStream();
				}
				out.write(data.getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
				close();
			}
		}
	}

	private void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;
		out = null;
	}
}
