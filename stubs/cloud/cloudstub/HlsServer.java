// Stands in for: an HLS server (the source of the m3u8 playlist a com.sellavo.view.MiGuVideoView plays),
// on loopback. Tests start it in-process with start(0) and hand url() to the view.
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Serves /hls/index.m3u8, a complete media playlist of SEGMENT_COUNT segments of SEGMENT_SECONDS each
 * (DURATION_MS in all), and the segments it names (seg0.ts, seg1.ts, ...: a few MPEG-TS-sized packets of
 * 188 bytes, each starting with the 0x47 sync byte and carrying its segment number; no real media).
 */
public class HlsServer {

	public static final int SEGMENT_COUNT = 4;
	public static final int SEGMENT_SECONDS = 4;
	public static final long DURATION_MS = SEGMENT_COUNT * SEGMENT_SECONDS * 1000L;
	private static final int PACKETS_PER_SEGMENT = 8;

	private final HttpServer http;
	private final ExecutorService executor;
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private final Map<String, Integer> requests = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

	private HlsServer(int port) throws IOException {
		StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
				.append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:0\n");
		for (int i = 0; i < SEGMENT_COUNT; i++) {
			playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg").append(i).append(".ts\n");
			files.put("/hls/seg" + i + ".ts", segment(i));
		}
		playlist.append("#EXT-X-ENDLIST\n");
		files.put("/hls/index.m3u8", playlist.toString().getBytes(StandardCharsets.UTF_8));

		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 20);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "hlsstub");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(executor);
		http.createContext("/hls/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				synchronized (requests) {
					Integer n = requests.get(path);
					requests.put(path, n == null ? 1 : n + 1);
				}
				byte[] body = files.get(path);
				if (body == null || !"GET".equals(ex.getRequestMethod()))
					Wire.sendStatus(ex, body == null ? 404 : 405);
				else
					Wire.send(ex, 200, path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp2t", body);
			}
		});
	}

	private static byte[] segment(int index) {
		byte[] data = new byte[188 * PACKETS_PER_SEGMENT];
		for (int p = 0; p < PACKETS_PER_SEGMENT; p++) {
			data[p * 188] = 0x47;
			data[p * 188 + 4] = (byte) index;
		}
		return data;
	}

	/** Starts on 127.0.0.1:port (0 picks a free port). */
	public static HlsServer start(int port) throws IOException {
		HlsServer server = new HlsServer(port);
		server.http.start();
		return server;
	}

	/** The playlist's URL. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/hls/index.m3u8";
	}

	/** How many times path (e.g. "/hls/seg0.ts") was asked for. */
	public int requestCount(String path) {
		Integer n = requests.get(path);
		return n == null ? 0 : n;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

}
