// Stands in for: the LAN side of the home IP cameras: their answer to the app's UDP discovery probe
// (com.VelreRel.Broadcast). Cameras plugged into this "LAN" serve their own HTTP interface and answer on
// loopback only, each with the address and port of that interface and its uid, as the app parses the answer.
package cloudstub;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The discovery side of the cameras on the phone's LAN: one UDP socket on 127.0.0.1:32201. A probe is 8
 * bytes, "C2M", 0, three more zero bytes and a random byte. Each plugged-in camera that is switched on
 * (its record online) answers to the prober's address on the app's fixed reply port 32202 with "C2M", 0,
 * its IPv4 address (4 bytes), its HTTP port (2 bytes, big-endian) and its uid (11 bytes, zero-padded), its
 * facts taken from the camera as a device (CameraDevice.ip, Camera.httpPort).
 */
public final class CameraLan implements Closeable {

	/** Where the cameras listen for probes (Broadcast.DEVICE_UDP_SERVER_PORT). */
	public static final int DISCOVERY_PORT = 32201;
	/** Where the app waits for answers (Broadcast.DEVICE_UDP_CLIENT_PORT). */
	public static final int REPLY_PORT = 32202;
	/** The app opens its reply socket only once its probe is out; a camera takes about this long to answer. */
	static final long ANSWER_DELAY_MS = 50;
	static final int UID_LENGTH = 11;

	private final CloudStub stub;
	private final Store store;
	private final DatagramSocket socket;
	private final Set<String> plugged = new LinkedHashSet<String>();
	private volatile int probes;

	private CameraLan(CloudStub stub) throws SocketException {
		this.stub = stub;
		this.store = stub.store;
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), DISCOVERY_PORT));
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "camera-lan");
		t.setDaemon(true);
		t.start();
	}

	/** Starts answering discovery for the cameras of this cloud stand-in that get plugged in. */
	public static CameraLan start(CloudStub stub) throws IOException {
		CameraLan lan = new CameraLan(stub);
		CloudStub.log("camera LAN: discovery on 127.0.0.1:" + DISCOVERY_PORT);
		return lan;
	}

	/**
	 * Puts a camera of the Store on the LAN: its HTTP interface starts (CameraMedia.url) and from now on it
	 * answers probes, with that interface's port, while it is switched on.
	 */
	public void plugIn(String uid) {
		CameraMedia media = CameraMedia.of(stub, uid);
		if (media == null)
			throw new IllegalArgumentException("no camera " + uid);
		try {
			media.url();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		synchronized (store) {
			plugged.add(uid);
		}
	}

	/** The probes received so far. */
	public int probes() {
		return probes;
	}

	public void close() {
		socket.close();
	}

	private void serve() {
		byte[] buf = new byte[1024];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				return;
			}
			if (p.getLength() < 8 || buf[0] != 'C' || buf[1] != '2' || buf[2] != 'M' || buf[3] != 0)
				continue;
			probes++;
			List<byte[]> answers = new ArrayList<byte[]>();
			synchronized (store) {
				for (String uid : plugged) {
					CameraDevice d = store.device(uid);
					if (d != null && d.camera.online)
						answers.add(answer(d));
				}
			}
			try {
				Thread.sleep(ANSWER_DELAY_MS);
			} catch (InterruptedException e) {
				return;
			}
			for (byte[] a : answers) {
				try {
					socket.send(new DatagramPacket(a, a.length, p.getAddress(), REPLY_PORT));
				} catch (IOException e) {
					CloudStub.log("camera LAN: answer failed: " + e);
				}
			}
		}
	}

	/** The answer of one camera. The caller holds the Store's lock. */
	private static byte[] answer(CameraDevice d) {
		byte[] a = new byte[10 + UID_LENGTH];
		a[0] = 'C';
		a[1] = '2';
		a[2] = 'M';
		String[] quads = d.ip.split("\\.");
		for (int i = 0; i < 4; i++)
			a[4 + i] = (byte) Integer.parseInt(quads[i]);
		a[8] = (byte) (d.camera.httpPort >> 8);
		a[9] = (byte) d.camera.httpPort;
		byte[] uid = d.camera.uid.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(uid, 0, a, 10, Math.min(uid.length, UID_LENGTH));
		return a;
	}
}
