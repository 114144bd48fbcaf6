// Stands in for: the vendor's P2P address server, which tells a UDP socket the public address and port its
// datagrams come from (the app's media ports ask it before a P2P session, the NAT check asks it too).
package cloudstub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Answers any datagram with 7 bytes: 'a', the sender's IPv4 address (4 bytes) and its port, low byte first,
 * as CloudStreamPool and the NAT check read them.
 */
final class P2PServer {

	/** The port the app's media pool asks on (CloudStreamPool sends to port 9000 of the server it is given). */
	static final int MEDIA_POOL_PORT = 9000;

	private P2PServer() {
	}

	/**
	 * Serves on 127.0.0.1:port (the port login2 names) and on 127.0.0.1:9000. If 9000 is taken, another
	 * stand-in on this machine answers there, and its answer is the same.
	 */
	static void start(InetAddress loopback, int port) throws IOException {
		serve(new DatagramSocket(new InetSocketAddress(loopback, port)));
		try {
			serve(new DatagramSocket(new InetSocketAddress(loopback, MEDIA_POOL_PORT)));
		} catch (IOException e) {
			CloudStub.log("P2P server: port " + MEDIA_POOL_PORT + " is taken (" + e.getMessage() + ")");
		}
	}

	private static void serve(final DatagramSocket socket) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] in = new byte[1500];
				while (!socket.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(in, in.length);
						socket.receive(p);
						byte[] ip = p.getAddress().getAddress();
						if (ip.length != 4)
							continue;
						int port = p.getPort();
						byte[] out = { 'a', ip[0], ip[1], ip[2], ip[3], (byte) port, (byte) (port >> 8) };
						socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
					} catch (IOException e) {
						if (!socket.isClosed())
							CloudStub.log("P2P server: " + e);
					}
				}
			}
		}, "p2p-server-" + socket.getLocalPort());
		t.setDaemon(true);
		t.start();
	}
}
