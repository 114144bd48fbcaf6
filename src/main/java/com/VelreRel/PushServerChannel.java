/*
 * Keeps one long-lived push connection to a fixed server on a background thread, reconnecting with
 * growing delays after failures, and turns what it receives into Android broadcasts, toasts,
 * stored preferences and notifications. connect starts the worker and waits until it reports
 * running, while close, kick and reconnect change shared state (started, closing, channel,
 * countDown, reconnect) under one lock that the receive loop checks between steps. Each pass of
 * the loop opens a socket and then repeatedly POSTs an encrypted JSON request carrying the stored
 * token and id. It parses the HTTP response header by hand through a shared read-ahead buffer and
 * passes either a single body or a multipart stream to the matching handler. Multipart lines are
 * decrypted to JSON and acted on according to their "message" field.
 */
package com.VelreRel;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.VelreRel.utils.AccUtil;
import com.VelreRel.utils.Encrypt;
import com.me.renvidex.utility.CameraInfoDBHelper;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.CloudTalkHttpException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URI;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushServerChannel {
	protected Logger log = LoggerFactory.getLogger(getClass());
	protected final Lock callbackLock = new ReentrantLock();
	/**
	 * Guards started, closing, channel, countDown and reconnect, which both the caller's thread
	 * and the worker thread touch; cond wakes connect and close when the worker changes started.
	 */
	private final Lock lock = new ReentrantLock();
	private final Condition cond = lock.newCondition();
	private boolean started = false;
	private boolean closing = false;
	private long connectTimeout;
	private long dataTimeout;
	/**
	 * Read-ahead buffer for header and part lines; bytes read past a line end stay here for the
	 * next line or are copied first into the body buffer, and a line longer than 4096 bytes ends
	 * in BufferOverflowException.
	 */
	private final ByteBuffer headerBuffer = ByteBuffer.allocate(4096);
	/**
	 * Uppercase header names mapped to trimmed values; the same map is handed to every response
	 * and cleared when the next status line arrives.
	 */
	private final Map<String, String> headers = new TreeMap<String, String>();
	/**
	 * Caller-supplied body buffer; its limit is set to the content length, so a body larger than
	 * its capacity cannot be stored.
	 */
	private ByteBuffer buffer;
	/**
	 * Last sequence number seen; -1 means none yet, and connect resets it.
	 */
	private long sequence;
	private SocketChannel channel;
	private int retryPeriod;
	private int maxRetryPeriod;
	/**
	 * Seconds left before the next connection attempt; the wait loop lowers it once per second,
	 * and kick or reconnect set it to zero.
	 */
	private int countDown;
	private Thread thread;
	/**
	 * Set when reconnect() closes the socket, so the failure that follows skips the backoff delay.
	 */
	private boolean reconnect = false;
	private Context ctx;
	private Activity gl_Activity;
	private SharedPreferences prefs;
	private int minuteSet = 5;
	private boolean isSound = true;
	/**
	 * Time in milliseconds when the gap check in showNotification last passed; 0 lets the first
	 * check pass.
	 */
	long preNotifyTime = 0;

	public PushServerChannel(Context ctx, Activity atv) {
		this.ctx = ctx;
		this.gl_Activity = atv;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public void setMinute(int minute){
		minuteSet=minute;
	}
	/**
	 * Timeouts are in milliseconds because they go to socket calls, while retry periods are in
	 * seconds because countDown drops by one per second. A second call while running throws
	 * IllegalStateException.
	 */
	public void connect(long connectTimeout, long dataTimeout,
			int retryPeriod, int maxRetryPeriod, ByteBuffer buffer)
			throws CloudTalkException {
		log.info("Opening channel.");
		lock.lock();
		try {
			if (started)
				throw new IllegalStateException("Already started.");
			log.info("Starting client");
			this.connectTimeout = connectTimeout;
			this.dataTimeout = dataTimeout;
			this.retryPeriod = retryPeriod;
			this.maxRetryPeriod = maxRetryPeriod;
			this.buffer = buffer;
			// With -1, the first dispatch after connecting logs no skipped messages.
			this.sequence = -1;
			closing = false;
			thread = new Thread(new ClientRunnable());
			thread.setName(getClass().getName());
			thread.start();
			// Waiting in a loop with 500 ms steps covers spurious wakeups and a signal sent before
			// await; an interrupt ends the wait early, and the worker may then still be starting.
			while (!started) {
				log.info("Awaiting for thread to start...");
				cond.await(500, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException ex) {
			log.warn("Interrupted.", ex);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Closing the socket makes a read the worker is blocked in fail at once, and the worker then
	 * sees closing at its next check and returns. With join, the interrupt also breaks the
	 * one-second sleep of the backoff wait.
	 */
	public void close(boolean join) throws CloudTalkException {
		log.info("Closing channel.");
		lock.lock();
		try {
			if (!started) {
				log.warn("Not started.");
				return;
			}
			closing = true;
			if (channel != null) {
				log.info("Closing socket.");
				try {
					channel.close();
				} catch (IOException ex) {
					log.error("Failed to close socket.", ex);
				}
			}
			// The worker cannot wait for itself to stop, so a call from that thread only marks the
			// channel as closing.
			if (Thread.currentThread() != thread) {
				if (join) {
					thread.interrupt();
					while (started) {
						log.info("Awaiting for thread to stop...");
						cond.await(500, TimeUnit.MILLISECONDS);
					}
				}
			}
			// Cleared even without join, so connect can be called again right away.
			started = false;
		} catch (InterruptedException ex) {
			log.warn("Interrupted.", ex);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Ends a pending backoff wait at the next one-second tick.
	 */
	public void kick() throws CloudTalkException {
		lock.lock();
		try {
			if (!started)
				throw new CloudTalkException("Not started.");
			countDown = 0;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Closing the socket makes the pending read throw, and the worker then takes the reconnect
	 * branch with no delay; before any socket exists only countDown is cleared.
	 */
	public void reconnect() throws CloudTalkException {
		lock.lock();
		try {
			if (!started)
				throw new CloudTalkException("Not started.");
			countDown = 0;
			if (channel != null) {
				log.warn("Closing channel to reconnect.");
				channel.close();
				reconnect = true;
			}
		} catch (IOException ex) {
			log.error("Failed to close channel.", ex);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reports started as true on entry and false on exit; the exit runs in finally, so even a
	 * runtime exception from runReceiver wakes a waiting close.
	 */
	private class ClientRunnable implements Runnable {
		public void run() {
			lock.lock();
			try {
				started = true;
				cond.signal();
			} finally {
				lock.unlock();
			}
			try {
				runReceiver();
			} finally {
				lock.lock();
				try {
					started = false;
					cond.signal();
				} finally {
					lock.unlock();
				}
			}
			log.warn("Exiting client loop.");
		}
	}

	/**
	 * Each outer pass is one connection, and its inner loop sends one request per response.
	 * retryTimeout lives across passes, so successive failures wait retryPeriod and then double up
	 * to maxRetryPeriod, for example 5, 10, 20, 40, 60, 60 with 5 and 60.
	 */
	protected void runReceiver() {
		int retryTimeout = 0;
		while (true) {
			SocketChannel connectChannel = null;
			try {
				// The URI only supplies the request path and Host header; the socket connects to
				// the constants directly.
				URI url = new URI("http://" + Const.DATA_SERVER_DOMAIN + ":"
						+ Const.DATA_SERVER_PORT);
				lock.lock();
				try {
					if (closing) {
						log.warn("Requested to close during URL resolution.");
						return;
					}
				} finally {
					lock.unlock();
				}
				// stamp is taken just before the subtraction, so timeLeft is in effect
				// connectTimeout.
				long timeLeft = connectTimeout;
				long stamp = System.currentTimeMillis();
				timeLeft -= (System.currentTimeMillis() - stamp);
				connectChannel = SocketChannel.open();
				connectChannel.configureBlocking(true);
				// The connect timeout bounds reads until the data timeout replaces it.
				connectChannel.socket().setSoTimeout((int) timeLeft);
				connectChannel.socket().connect(new InetSocketAddress(
						Const.DATA_SERVER_DOMAIN, Const.DATA_SERVER_PORT), (int) timeLeft);
				connectChannel.socket().setTcpNoDelay(true);
				connectChannel.socket().setKeepAlive(true);
				lock.lock();
				try {
					// If close ran while connecting, it could not see this socket, so the worker
					// returns here and finally closes it.
					if (closing) {
						log.warn("Requested to close during connecting.");
						return;
					}
					// Publishing the socket lets close and reconnect close it from another thread.
					channel = connectChannel;
				} finally {
					lock.unlock();
				}
				String path = "/pull";
				connectChannel.socket().setKeepAlive(true);
				// Reads go through the socket's stream, the only reads this timeout holds for, so a
				// server gone silent ends in a reconnect.
				connectChannel.socket().setSoTimeout((int) dataTimeout);
				JSONObject args = new JSONObject();
				try {
					// A missing token preference sends an empty string; the same body is reused
					// for every pull on this connection.
					args.put("token",
							prefs.getString("pref_app_token", ""));
					args.put("qid", AccUtil.getInstance(ctx).getQID());
				} catch (JSONException ex) {
					throw new CloudTalkException("Failed to prepare request.", ex);
				}
				// pull returns after each single response, while a multipart response keeps it
				// reading until the stream fails.
				while (true) {
					pull(connectChannel, URI.create(url + path),
							args.toString());
					lock.lock();
					try {
						if (closing) {
							log.warn("Requested to close during polling.");
							return;
						}
					} finally {
						lock.unlock();
					}
				}
			} catch (Exception ex) {
				// the broken socket is released before waiting to reconnect
				if (connectChannel != null) {
					try {
						connectChannel.close();
					} catch (IOException closeEx) {
					}
				}
				lock.lock();
				try {
					if (closing) {
						log.warn("Closing.");
						return;
					}
					// A socket closed by reconnect() reaches this catch as an error, and the flag
					// tells the two cases apart.
					if (reconnect) {
						log.warn("Requested to reconnect.");
						reconnect = false;
						countDown = 0;
					} else {
						log.error("Channel communication error.", ex);
						if (retryTimeout == 0)
							retryTimeout = retryPeriod;
						else {
							retryTimeout *= 2;
							if (retryTimeout > maxRetryPeriod)
								retryTimeout = maxRetryPeriod;
						}
						log.warn("Reconnecting in " + retryTimeout + " seconds.");
						countDown = retryTimeout;
					}
				} finally {
					lock.unlock();
				}
				// countDown is checked and lowered under the lock, but the sleep happens outside
				// it so kick and close can get the lock meanwhile; with countDown at 0 the next
				// attempt starts at once.
				while (true) {
					lock.lock();
					try {
						if (closing) {
							log.warn("Closing.");
							return;
						}
						if (countDown > 0) {
							countDown--;
						} else
							break;
					} finally {
						lock.unlock();
					}
					try {
						// An interrupt from close(true) ends the worker.
						Thread.sleep(1000);
					} catch (InterruptedException ex2) {
						log.warn("Interrupted.", ex2);
						return;
					}
				}
			} finally {
				// Runs on every exit, including the returns above; closing an already closed
				// SocketChannel has no effect.
				try {
					connectChannel.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Sends the request header and encrypted body in one write, then reads the status line and
	 * header lines and returns them parsed, leaving any read-ahead bytes in headerBuffer.
	 */
	private HttpResponse execute(SocketChannel channel, URI uri, String data)
			throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("POST ").append(uri.getPath());
		if (uri.getQuery() != null)
			sb.append('?').append(uri.getQuery());
		sb.append(" HTTP/1.1\r\n");
		sb.append("Host: ").append(uri.getHost()).append(':')
				.append(uri.getPort()).append("\r\n");
		sb.append("Connection: keep-alive\r\n");
		sb.append("Accept: multipart/x-mixed-replace\r\n");
		sb.append("Cache-Control: private, must-revalidate, max-age=0\r\n");
		sb.append("Pragma: no-cache\r\n");
		sb.append("Content-Type: application/x-push-protocol\r\n");
		sb.append("Content-Length: " + (Encrypt.qucDesEncryptStr(data, "YOUR_DES_KEY")).length() + "\r\n\r\n");

		byte[] byte_smsSendInfoToByte = Encrypt.qucDesEncryptStr(data, "YOUR_DES_KEY").getBytes();
        String string_send = sb.toString();		
		byte[] sendData = new byte[string_send.length() + byte_smsSendInfoToByte.length];


        System.arraycopy(string_send.getBytes(), 0, sendData, 0, string_send.length());

        System.arraycopy(byte_smsSendInfoToByte, 0, sendData, string_send.length(), byte_smsSendInfoToByte.length);
        
        
        channel.socket().getOutputStream().write(sendData);
        channel.socket().getOutputStream().flush();

		// An empty window makes the first readSingleLine read from the socket, and any bytes left
		// from an earlier response are dropped.
		headerBuffer.clear();
		headerBuffer.limit(0);
		HttpResponse r = null;
		int headerLength = 0;
		String line;
		// The first line read is the status line and later ones are headers until a blank line;
		// headerLength adds each trimmed line plus two for CRLF, so "HTTP/1.1 200 OK" counts 17.
		while (true) {
			line = readSingleLine(channel, headerBuffer);
			if (line == null)
				break;
			headerLength += line.length() + 2;
			if (r == null) {
				// At least the protocol and code are needed; the rest is joined again with single
				// spaces as the reason phrase.
				StringTokenizer st = new StringTokenizer(line, " ");
				int n = st.countTokens();
				if (n < 2)
					throw new ProtocolException(
							"Invalid first line: " + line);
				String protocol = st.nextToken();
				if (!"HTTP/1.0".equals(protocol)
						&& !"HTTP/1.1".equals(protocol))
					throw new ProtocolException(
							"Unexpected protocol or version: " + line);
				r = new HttpResponse();
				try {
					r.setCode(Integer.parseInt(st.nextToken()));
				} catch (NumberFormatException ex) {
					throw new ProtocolException("Invalid response code: "
							+ line);
				}
				if (st.hasMoreTokens()) {
					sb = new StringBuffer().append(st.nextToken());
					while (st.hasMoreTokens())
						sb.append(' ').append(st.nextToken());
					r.setReason(sb.toString());
				}
				headers.clear();
				continue;
			}
			if ("".equals(line))
				break;
			int index = line.indexOf(':');
			if (index == -1)
				throw new ProtocolException("Invalid header: " + line);
			// Uppercase keys make getHeader case-insensitive, and a repeated header keeps its last
			// value.
			headers.put(line.substring(0, index).toUpperCase(),
					line.substring(index + 1).trim());
		}
		if (line == null)
			throw new EOFException();
		// Without Content-Length the length is -1, and consume then closes the socket because the
		// body's end cannot be found.
		String h = headers.get("Content-Length".toUpperCase());
		if (h != null) {
			try {
				r.setContentLength(Integer.parseInt(h));
			} catch (NumberFormatException ex) {
				throw new ProtocolException("Invalid content-length: "
						+ h);
			}
		} else
			r.setContentLength(-1);
		r.setHeaders(headers);
		r.setHeaderLength(headerLength);
		return r;
	}

	private class HttpResponse {
		private int code;
		private String reason;
		private Map<String, String> headers;
		private int headerLength;
		private int contentLength;

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		public void setHeaders(Map<String, String> headers) {
			this.headers = headers;
		}

		/**
		 * Uppercases the name to match how execute stored it, so any case finds the header.
		 */
		public String getHeader(String name) {
			return headers.get(name.toUpperCase());
		}

		public int getHeaderLength() {
			return headerLength;
		}

		public void setHeaderLength(int headerLength) {
			this.headerLength = headerLength;
		}

		public int getContentLength() {
			return contentLength;
		}

		public void setContentLength(int contentLength) {
			this.contentLength = contentLength;
		}
	}

	/**
	 * Copies only what fits by lowering src's limit for the put and restoring it, so the rest
	 * stays in src; with 10 bytes in src and 4 free, 4 are copied and 6 remain.
	 */
	private void overflowSafePut(ByteBuffer buffer, ByteBuffer src) {
		if (src.remaining() > buffer.remaining()) {
			int limit = src.limit();
			src.limit(src.position() + buffer.remaining());
			buffer.put(src);
			src.limit(limit);
		} else {
			buffer.put(src);
		}
	}

	/**
	 * Reads past the body of a response that was not handled so the next response starts in step.
	 * A known length copies the read-ahead bytes and then reads once into the body buffer, and an
	 * unknown length closes the socket, so the next pull fails and the loop reconnects.
	 */
	private void consume(SocketChannel channel, HttpResponse r)
			throws IOException {
		if (r.getContentLength() > 0) {
			if (log.isDebugEnabled())
				log.debug("Consuming " + r.getContentLength()
						+ " bytes of remaining content.");
			buffer.clear();
			buffer.limit(r.getContentLength());
			overflowSafePut(buffer, headerBuffer);
			Channels.newChannel(channel.socket().getInputStream()).read(buffer);
		} else if (r.getContentLength() < 0) {
			log.warn("Closing socket to consume.");
			channel.close();
		}
	}

	/**
	 * Handles one request and its response. A 504 returns so the loop asks again, any other
	 * non-200 code throws and leads to a reconnect with backoff, and a response with no content
	 * type or zero length carries nothing.
	 */
	protected void pull(SocketChannel channel, URI url, String args)
			throws Exception {
		if (log.isTraceEnabled())
			log.trace("Pulling: " + url);
		boolean consumed = false;
		HttpResponse r = execute(channel, url, args);
		try {
			if (r.getCode() == 504) {
				log.warn("Proxy or gateway timed out; retrying immediately...");
				return;
			}
			if (r.getCode() != 200) {
				log.warn("HTTP error: " + r.getCode() + " (" + url
						+ ")");
				throw new CloudTalkHttpException(r.getCode(), r.getReason());
			}
			String mimeType = r.getHeader("CONTENT-TYPE");
			if (mimeType == null || r.getContentLength() == 0)
				return;
			String publicAddr = null, address = null;
			long sequence = -1, timestamp = 0;
			String s = r.getHeader("X-ADDRESS");
			if (s == null) {
				log.warn("Missing x-address header.");
			} else {
				address = s;
			}
			s = r.getHeader("X-REMOTE-ADDRESS");
			if (s == null) {
				log.warn("Missing x-remote-address header.");
			} else {
				publicAddr = s;
			}
			s = r.getHeader("X-SEQUENCE");
			if (s == null)
				s = r.getHeader("X-MEDIA-SEQUENCE");
			if (s == null) {
				log.warn("Missing x-sequence header.");
			} else {
				// A value that is not a number throws NumberFormatException, which ends this
				// connection.
				sequence = Long.parseLong(s);
			}
			timestamp = parseMediaTime(r.getHeader("X-MEDIA-TIME"));
			if (mimeType.startsWith("multipart/x-mixed-replace;")) {
				// The stream has no fixed end, so marking the length unknown makes the finally
				// block close the socket once the multipart handler returns or throws.
				r.setContentLength(-1);
				handleMultiPart(r, mimeType, publicAddr, address, channel);
			} else {
				handleSinglePart(r, mimeType, publicAddr, address,
						sequence, timestamp, r.getContentLength(), channel);
				consumed = true;
			}
		} finally {
			if (!consumed)
				consume(channel, r);
		}
	}

	/**
	 * Reads "seconds.microseconds" as milliseconds: "12.345678" gives 12 * 1000 + 345678 / 1000 =
	 * 12345, and "12.5" gives 12000 because the fraction is read as a whole number. A null value,
	 * a missing dot or a part that is not a number gives 0.
	 */
	private long parseMediaTime(String s) {
		long timestamp = 0;
		if (s != null) {
			int index = s.indexOf('.');
			if (index != -1) {
				try {
					long sec = Long.parseLong(s.substring(0, index));
					long usec = Long.parseLong(s.substring(index + 1));
					timestamp = sec * 1000 + usec / 1000;
				} catch (NumberFormatException ex) {
				}
			}
		}
		return timestamp;
	}

	/**
	 * Fills the body buffer with the read-ahead bytes first and reads the socket until the content
	 * length is reached, then flips it for dispatch with the header and body length combined.
	 */
	private void handleSinglePart(HttpResponse r, String mimeType,
			String publicAddress, String address, long sequence,
			long timestamp, int contentLength, SocketChannel channel)
					throws IOException {
		if (log.isTraceEnabled())
			log.trace("Handling single part message: " + contentLength
					+ " bytes");
		buffer.clear();
		buffer.limit(contentLength);
		overflowSafePut(buffer, headerBuffer);
		while (buffer.hasRemaining()) {
			Channels.newChannel(channel.socket().getInputStream()).read(buffer);
		}
		buffer.flip();
		InetAddress ia = InetAddress.getByName(address);
		InetAddress ip = InetAddress.getByName(publicAddress);
		dispatch(r.getHeaderLength() + contentLength, ia, ip, sequence,
				mimeType, timestamp, buffer);
	}

	private Timer mTimer;

	/**
	 * Takes the boundary from the content-type parameters, adding "--" if needed, and expects it
	 * as the first non-blank line. readSingleLine returns a line or throws, so the inner loop ends
	 * only through an exception such as a read timeout or EOF.
	 */
	private void handleMultiPart(HttpResponse r, String mimeType,
			String publicAddress, String address, SocketChannel channel)
					throws Exception {
		log.warn("Handling multi-part message.");
		Log.i("MANGE", "handleMultiPart");
		String boundary = null;
		StringTokenizer st = new StringTokenizer(mimeType, ";");
		while (st.hasMoreTokens()) {
			StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
			// Only "name=value" with both parts present gives two tokens, and the first nextToken
			// consumes the name before the comparison.
			if (st2.countTokens() == 2
					&& st2.nextToken().trim().equals("boundary")) {
				boundary = st2.nextToken().trim();
			}
		}
		if (boundary == null)
			throw new ProtocolException("Missing boundary.");
		if (!boundary.startsWith("--"))
			boundary = "--" + boundary;
		Map<String, String> headers = new TreeMap<String, String>();
		while (true) {
			String line = readSingleLine(channel, headerBuffer);
			if (line == null)
				break;
			if (line.length() == 0) {
				if (log.isTraceEnabled())
					log.trace("Skipping tailing empty line.");
				continue;
			}
			if (!line.equals(boundary))
				throw new ProtocolException("Boundary mismatched: " + line
						+ " vs " + boundary);
			headers.clear();
			while (true) {
				line = readSingleLine(channel, headerBuffer);
				if (line == null)
					break;

				// Part headers and boundary lines are skipped, and every other line is treated as
				// one encrypted JSON message.
				if (line.contains("Content")
						|| line.contains("--ptalk_boundary"))
					continue;

				try {
					JSONObject content = null;
					String messageType;
					String uid;

					JSONObject push = new JSONObject(Encrypt.qucDesDencrypt(line, "YOUR_DES_KEY"));
					log.debug("Push Event: " + push.toString());
					messageType = push.getString("message");

					if (messageType.equals("eventOccured")) {
						content = push.getJSONObject("content");
						uid = content.getString("uid");
						int eventType = content.getInt("event");
						// Events 201 to 203 take the message path, and every other event raises a
						// notification.
						if (eventType == 201 || eventType == 202
								|| eventType == 203) {
							showMessage(push);
						} else {
							showNotification(uid, eventType);
						}

					} else if (messageType.equals("deviceOnline")) {
						content = push.getJSONObject("content");
						uid = content.getString("uid");
						boolean online = content.getBoolean("online");
						Log.i("SERVER", "online:" + online);
						toastStatus(uid, online);
						Intent intent = new Intent(
								"CLOUD2ME_CAMERA_STATE_CHANGE");
						intent.putExtra("uid", uid);
						// The broadcast carries 1 for online and 0 for offline.
						intent.putExtra("state", (!online) ? 0 : 1);
						ctx.sendBroadcast(intent);
					} else {
						this.showMessage(push);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts to the main looper because the worker thread has none for a Toast; the name lookup
	 * also runs on the main thread.
	 */
	private void toastStatus(final String uid, final boolean status) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				String name = getDeviceName(uid);
				if (!status) {
					Toast.makeText(
							ctx.getApplicationContext(),
							"\"" + name + "\""
									+ ctx.getString(R.string.live_view_offline1),
									Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							ctx.getApplicationContext(),
							"\"" + name + "\""
									+ ctx.getString(R.string.live_view_online1),
									Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Returns the _name of the first row matching the uid, an empty string when no row matches, or
	 * the uid itself when the query gives no cursor.
	 */
	private String getDeviceName(String uid) {
		CameraInfoDBHelper msgdb = new CameraInfoDBHelper(ctx,
				"CameraInfoDataBase", null, 1);
		String sql = "select * from CameraMSG where _uid=?";
		String[] selectionArgs = new String[] { uid };
		Cursor c = msgdb.query(sql, selectionArgs);
		String name = "";
		if(c != null) {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				name = c.getString(c.getColumnIndex("_name"));
			}
			c.close();
		} else {
			name = uid;
		}

		return name;
	}

	/**
	 * Always posts a sound notification under the same id, so each one replaces the last. The
	 * motion toast appears only for event 0 and only when more than the preference's minutes have
	 * passed since the last check that passed, which is 300000 ms with the default of 5.
	 */
	private void showNotification(final String uid, final int eventType) {
		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mNBuilder = new NotificationCompat.Builder(
				ctx.getApplicationContext());
		mNBuilder.setSmallIcon(R.drawable.ic_launcher);
		String name = getDeviceName(uid);
		mNBuilder.setContentTitle(name);

		mNBuilder.setContentText(ctx
				.getString(R.string.motion_detected));
		mNBuilder.setAutoCancel(true);
		mNBuilder.setContentIntent(PendingIntent.getActivity(ctx, 0,
				new Intent(), 0));
		Notification notification = mNBuilder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// minimum time between alert toasts, in milliseconds
		int gap = prefs.getInt("CURRENT_SERVICE_POSITION", 5)
				* 1000
				* 60;

		long nowtime = System.currentTimeMillis();

		notification.defaults = Notification.DEFAULT_SOUND;
		if ((nowtime - preNotifyTime) > gap) {

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					if (eventType == 0) {
						String name = getDeviceName(uid);
						Toast.makeText(
								ctx.getApplicationContext(),
								"\"" + name + "\""
										+ ctx.getString(R.string.motion_detected),
										Toast.LENGTH_SHORT).show();
					}
				}
			});
			// Updated whenever the gap has passed, even when the event type shows no toast.
			preNotifyTime = nowtime;
		}

		mNotificationManager.notify(R.drawable.ic_launcher, notification);
	}

	/**
	 * Runs on the main thread. Event 101 broadcasts success and stores DV<uid> true and UPS<uid>
	 * 0, 102 broadcasts failure and stores UPS<uid> 1, and 103 only shows a toast. Every event
	 * that parses then sends the state-update broadcast, while a missing field silently skips
	 * everything.
	 */
	private void showMessage(final JSONObject push) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				try {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(ctx);
					JSONObject content = push.getJSONObject("content");
					String uid = content.getString("uid");
					int typeValue = content.getInt("event");
					Log.i("MANGEVerUp", "typeValue:" + typeValue);
					Log.i("MANGEVerUp", "uid:" + uid);
					Intent intent = null;

					if (typeValue == 101) {
						Log.i("MANGEVerUp", "sendbroadcast 101");
						intent = new Intent("GET_LAST_VERISON");
						intent.putExtra("result", "success");
						ctx.sendBroadcast(intent);

						intent = new Intent("CLOUD2ME_CAMERA_STATE_CHANGE");
						ctx.sendBroadcast(intent);

						prefs.edit().putBoolean("DV" + uid, true)
						.commit();
						prefs.edit().putInt("UPS" + uid, 0)
						.commit();

						Toast.makeText(
								ctx.getApplicationContext(),
								"\"" + uid + "\""
										+ ctx.getString(R.string.fw_update_success),
										Toast.LENGTH_SHORT).show();
					} else if (typeValue == 102) {
						Log.i("MANGEVerUp", "sendbroadcast 102");
						intent = new Intent("UPDATE_FAILED");
						intent.putExtra("result", "failed");
						ctx.sendBroadcast(intent);

						prefs.edit().putInt("UPS" + uid, 1)
						.commit();

						Toast.makeText(
								ctx.getApplicationContext(),
								"\"" + uid + "\""
										+ ctx.getString(R.string.fw_update_failure),
										Toast.LENGTH_SHORT).show();
					} else if (typeValue == 103) {
						Toast.makeText(
								ctx.getApplicationContext(),
								"\"" + uid + "\""
										+ ctx.getString(R.string.fw_download_failure),
										Toast.LENGTH_SHORT).show();
					}

					intent = new Intent("CLOUD2ME_CAMERA_STATE_UPDATE");
					intent.putExtra("uid", uid);
					intent.putExtra("typeValue", typeValue);
					ctx.sendBroadcast(intent);

				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Ticks counted by the timer thread since the last reset.
	 */
	int gl_secondcount = 0;

	/**
	 * Creates the timer if there is none and schedules a one-second task after 10 ms; a second
	 * call on an existing timer adds a second task. A tick that finds the preference changed only
	 * takes the new value; otherwise the count resets and isSound is set once it reaches minuteSet
	 * * 60, which is 300 for 5 minutes.
	 */
	void initTimer() {
		Log.d("Allen", "alertTimer start");
		if (mTimer == null) {
			mTimer = new Timer();
			gl_secondcount = 0;
		}
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d("Allen", "alertTimer =" + gl_secondcount);
				if (minuteSet != prefs.getInt(
						"CURRENT_SERVICE_POSITION",
						5)) {
					minuteSet = prefs.getInt(
							"CURRENT_SERVICE_POSITION",
							5);
				} else {

					if (gl_secondcount == minuteSet
							* 60) {
						Log.d("Allen", "alertTimer gl_secondcount ="
								+ gl_secondcount);

						isSound = true;
						gl_secondcount = 0;
					}

					gl_secondcount++;

				}
			}
		}, 10, 1000);
	}

	/**
	 * Replacing the timer restarts the count from zero.
	 */
	public void stopNotifyTimer() {

		if (mTimer != null)
			mTimer.cancel();
		mTimer = null;
		initTimer();
	}

	/**
	 * Only checks for gaps in the sequence: after 7, a 10 gives skipped = 3 and logs 2 missing
	 * messages. The number is stored even when it is -1 from a missing header.
	 */
	private void dispatch(int messageLength, InetAddress addr,
			InetAddress publicAddress, long sequence, String mimeType,
			long timestamp, ByteBuffer buffer) {
		if (this.sequence != -1) {
			long skipped = sequence - this.sequence;
			if (skipped > 1) {
				log.warn((skipped - 1) + " media(s) skipped by remote peer.");
			}
		}
		this.sequence = sequence;
	}

	/**
	 * Appends to unread data: it exposes the free space from limit to capacity, reads at least one
	 * byte, then flips and restores the old position. With position 2 and limit 10, reading 50
	 * bytes leaves position 2 and limit 60.
	 */
	private void read(SocketChannel channel, ByteBuffer buffer)
			throws Exception {
		int position = buffer.position();
		buffer.position(buffer.limit());
		buffer.limit(buffer.capacity());
		if (!buffer.hasRemaining())
			throw new BufferOverflowException();
		while (true) {
			int count = Channels.newChannel(channel.socket().getInputStream()).read(buffer);
			// -1 means the peer closed the stream, and a zero-byte read is retried after 30 ms.
			if (count < 0)
				throw new EOFException();
			if (count == 0) {
				log.warn("Zero byte read from socket: "
						+ channel.socket().getRemoteSocketAddress());
				Thread.sleep(30);
				continue;
			}
			break;
		}
		buffer.flip();
		buffer.position(position);
	}

	/**
	 * compact drops the bytes already taken and flip makes the rest readable from index 0. The
	 * scan looks for CR followed by LF, returns the trimmed bytes through the LF and leaves the
	 * rest in place, and reads more whenever it reaches the end of the data with space left. For
	 * "HTTP/1.1 200 OK\r\nDa" it returns "HTTP/1.1 200 OK" and keeps "Da".
	 */
	private String readSingleLine(SocketChannel channel, ByteBuffer buffer)
			throws Exception {
		buffer.compact();
		buffer.flip();
		if (!buffer.hasRemaining())
			read(channel, buffer);
		boolean found = false;
		for (int i = buffer.position(); i < buffer.limit(); i++) {
			int b = buffer.get(i) & 0xff;
			if (b == 13) {
				found = true;
			} else if (b == 10 && found) {
				byte[] bytes = new byte[i - buffer.position() + 1];
				buffer.get(bytes);
				String line = new String(bytes).trim();
				return line;
			}
			// Once the buffer holds 4096 bytes with no line end, read throws
			// BufferOverflowException.
			if (i + 1 == buffer.limit() && buffer.capacity() > buffer.limit())
				read(channel, buffer);
		}
		throw new BufferOverflowException();
	}
}
