/*
 * Pushes media frames to an HTTP endpoint over a raw socket, either as one long
 * multipart/x-mixed-replace POST or as separate single-part POSTs on one kept-alive connection.
 * connect starts a background receiver thread. That thread resolves the host, opens the socket,
 * marks the channel connected and notifies the callback, then reads until the connection fails.
 * send writes frames from the caller's thread over the socket the receiver opened. One lock guards
 * the shared flags, socket and countdown, and a second lock serialises callback dispatch. After a
 * failure the receiver counts down seconds, doubling the delay up to a limit, before reconnecting;
 * kick and reconnect zero that countdown.
 */
package com.quarotec.cloudtalk.channel;

import com.quarotec.cloudtalk.CloudHostnameResolver;
import com.quarotec.cloudtalk.CloudTalkException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URI;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudHttpPushChannel implements CloudConnection {
    private final URI url;
    private final CloudHostnameResolver resolver;
    private final boolean multipart;
    /**
     * Guards started, closing, connected, countDown, channel and reconnect, which the caller's
     * thread and the receiver thread both touch; cond carries the start and stop handshake between
     * connect/close and ClientRunnable.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition cond = lock.newCondition();
    protected Logger log = LoggerFactory.getLogger(getClass());
    private int retryPeriod;
    private int maxRetryPeriod;
    private long connectTimeout;
    private long dataTimeout;
    private boolean started = false;
    private boolean closing = false;
    private Thread thread;
    private boolean connected = false;
    /**
     * Seconds left before the receiver's next connection attempt; the receiver decrements it once
     * per second, and kick or reconnect set it to zero.
     */
    private int countDown;
    private SocketChannel channel;
    /**
     * Single-part mode reads responses through this buffer; between reads the bytes from position
     * to limit are unread data, so leftovers of one response carry into the next, and 4096 bytes
     * bounds what can be buffered at once.
     */
    private final ByteBuffer headerBuffer = ByteBuffer.allocate(4096);
    /**
     * Keys are upper-cased header names, so lookups in handleResponse ignore case; the map is
     * cleared when a new status line arrives.
     */
    private final Map<String, String> headers = new TreeMap<>();
    /**
     * Set by reconnect() so the receiver treats the socket error it causes as a requested
     * reconnect rather than a failure that needs back-off.
     */
    private boolean reconnect = false;
    protected CloudConnectionCallback callback;
    /**
     * Kept apart from lock so callbacks run without holding the state lock, letting a callback
     * call send or kick.
     */
    protected final Lock callbackLock = new ReentrantLock();
    /**
     * Delimiter written after each part; it is reused through duplicate() so its own position
     * stays at zero.
     */
    private ByteBuffer multipartBoundary;
    /**
     * Request line, content type and first boundary, sent once per connection before any part.
     */
    private ByteBuffer multipartHeader;

    public CloudHttpPushChannel(CloudHostnameResolver resolver, URI url, boolean multipart) {
        this.resolver = resolver;
        this.url = url;
        this.multipart = multipart;
        if (multipart) {
            // The boundary comes from the identity hash; if hashCode() returned 12345, the header
            // would say boundary=12345 and each part would follow the line "--12345\r\n".
            String boundary = String.valueOf(hashCode());

            StringBuffer head = new StringBuffer();
            // HTTP/1.0 with no Content-Length: the body streams for as long as the socket stays
            // open.
            head.append("POST ").append(url.getPath()).append(url.getQuery() != null ? "?"+url.getQuery() : "").append(" HTTP/1.0\r\n");
            head.append("Content-Type: multipart/x-mixed-replace; boundary=").append(boundary).append("\r\n");
            head.append("\r\n");

            // The body uses the "--" prefixed form, and appending it to the preamble lets the
            // first part's headers follow directly.
            boundary = "--"+boundary+"\r\n";
            head.append(boundary);

            multipartBoundary = ByteBuffer.wrap(boundary.getBytes());
            multipartHeader = ByteBuffer.wrap(head.toString().getBytes());
        }
    }

    @Override
    public CloudConnectionCallback getCallback() {
        return callback;
    }

    @Override
    public void setCallback(CloudConnectionCallback callback) {
        callbackLock.lock();
        try {
            this.callback = callback;
        } finally {
            callbackLock.unlock();
        }
    }

    /**
     * Refuses a second start, waits for any previous receiver thread to end, then starts a new one
     * and waits until it has set started; it returns once the thread runs, not once the socket
     * connects. If interrupted while waiting, it logs and returns.
     */
    public void connect(long connectTimeoutMillis, long dataTimeoutMillis, int retryPeriodInSecond, int maxRetryPeriodInSecond) throws CloudTalkException {
        log.info("Opening channel.");
        lock.lock();
        try {
            if (started)
                throw new IllegalStateException("Already started.");
            log.info("Starting client");
            connectTimeout = connectTimeoutMillis;
            dataTimeout = dataTimeoutMillis;
            retryPeriod = retryPeriodInSecond;
            maxRetryPeriod = maxRetryPeriodInSecond;
            // The receiver left by an earlier close(false) may still be running.
            while (thread != null && thread.isAlive() && thread != Thread.currentThread()) {
                cond.await(500L, TimeUnit.MILLISECONDS);
            }
            // Cleared so the new receiver does not exit at its first closing check after an
            // earlier close.
            closing = false;
            thread = new Thread(new ClientRunnable());
            thread.setName(getClass().getName());
            thread.start();

            // await releases lock, which lets ClientRunnable acquire it to set started and signal.
            while (!started) {
                log.info("Awaiting for thread to start...");
                cond.await(500L, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            log.warn("Interrupted.", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets closing and closes the socket so the receiver's blocking I/O fails and it exits. With
     * await it also interrupts the thread, ending its countdown sleep, and waits until started
     * drops; without await it returns at once, and a later connect waits for the old thread.
     */
    public void close(boolean await) throws CloudTalkException {
        log.info("Closing client.");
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
                } catch (IOException e) {
                    log.error("Failed to close socket.", e);
                }
            }

            // Skipped when called from the receiver thread itself, for example from a callback,
            // which would otherwise wait on its own exit.
            if (Thread.currentThread() != thread && await) {
                thread.interrupt();
                while (started) {
                    log.info("Awaiting for thread to stop...");
                    cond.await(500L, TimeUnit.MILLISECONDS);
                }
            }

            started = false;
        } catch (InterruptedException e) {
            log.warn("Interrupted.", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Zeroing the countdown makes a waiting receiver retry at its next one-second check.
     */
    public void kick() throws CloudTalkException {
        lock.lock();
        try {
            if (!started) {
                throw new CloudTalkException("Not started.");
            }
            countDown = 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Closing the socket makes the receiver's blocking read fail; the reconnect flag makes that
     * error path skip back-off. With no socket yet, only the countdown is cleared.
     */
    public void reconnect() throws CloudTalkException {
        lock.lock();
        try {
            if (!started) {
                throw new CloudTalkException("Not started.");
            }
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
     * Hook for subclasses to choose the request URI per frame in single-part mode; the default
     * returns the configured URL unchanged.
     */
    protected URI createSinglePartUrl(URI url, String mimeType, long timestamp, long sequence, boolean metadata, boolean refreshing, ByteBuffer data) {
        return url;
    }

    /**
     * Holds lock for the whole write so frames from concurrent callers do not interleave on the
     * socket, and returns false when not connected or when a write fails. The data buffer is
     * consumed, with its position advanced to its limit.
     */
    public boolean send(String uid, String token, String media, String mimeType, long timestamp, long sequence, boolean metadata, boolean refreshing, ByteBuffer data) {
        lock.lock();
        try {
            if (!connected) {
                log.warn("Not yet connected.");
                return false;
            }

            if (log.isTraceEnabled())
                log.trace("Sending "+data.remaining()+" bytes to "+url);

            // Ranges 0 to 2; for example, a refreshing metadata frame gets 2.
            int priority = 0;
            if (refreshing)
                priority++;
            if (metadata)
                priority++;

            JSONObject json = new JSONObject();
            try {
                json.put("uid", uid);
                json.put("token", token);
                json.put("media", media);
                json.put("mediaTime", timestamp);
                json.put("sequence", sequence);
                json.put("priority", priority);
            } catch (JSONException e) {
                // Unlikely.
            }

            StringBuffer header = new StringBuffer();
            // Multipart writes only part headers and treats -1 as absent; single-part writes a
            // full request and treats 0 as absent. So timestamp 0 is sent in multipart mode but
            // omitted in single-part mode.
            if (multipart) {
                if (mimeType != null)
                    header.append("Content-Type: ").append(mimeType).append("\r\n");
                header.append("Content-Length: ").append(String.valueOf(data.remaining())).append("\r\n");
                if (timestamp != -1L)
                    header.append("X-Media-Time: ").append(String.valueOf(timestamp)).append("\r\n");
                if (sequence != -1L)
                    header.append("X-Sequence: ").append(String.valueOf(sequence)).append("\r\n");
            } else {

                URI url = createSinglePartUrl(this.url, mimeType, timestamp, sequence, metadata, refreshing, data);

                header.append("POST ").append(url.getPath()).append(url.getQuery() != null ? "?"+url.getQuery() : "").append(" HTTP/1.1\r\n");
                // host
                header.append("Host: ").append(url.getHost()+":"+getPort(url)).append("\r\n");
                if (mimeType != null)
                    header.append("Content-Type: ").append(mimeType).append("\r\n");
                header.append("Content-Length: ").append(String.valueOf(data.remaining())).append("\r\n");
                if (timestamp != 0L)
                    header.append("X-Media-Time: ").append(String.valueOf(timestamp)).append("\r\n");
                if (sequence != 0L)
                    header.append("X-Sequence: ").append(String.valueOf(sequence)).append("\r\n");
            }
            header.append("\r\n");

            log.error("casey 123" + header.toString());
            ByteBuffer chunk = ByteBuffer.wrap(header.toString().getBytes());

            // A single write may take only part of the buffer, so writing loops until the buffer
            // is drained.
            while (chunk.hasRemaining())
                channel.write(chunk);

            while (data.hasRemaining())
                channel.write(data);

            // The boundary after each part lets the next part's headers follow it; duplicate()
            // keeps the shared buffer's position at zero.
            if (multipart) {
                chunk = multipartBoundary.duplicate();
                while (chunk.hasRemaining()) channel.write(chunk);
            }

            return true;
        } catch (IOException ex) {
            log.error("Failed to send media.", ex);
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs on the receiver thread, connecting and reconnecting in a loop. It returns only when
     * closing is seen or when the countdown sleep is interrupted.
     */
    protected void runReceiver() {
        // current back-off period in seconds, grows with each communication error
        int retryPeriod = 0;
        while (true) {
            try {
                lock.lock();
                try {
                    // close() may have been called while the previous attempt was counting down.
                    if (closing) {
                        log.warn("Requested to close during URL resolution.");
                        return;
                    }
                } finally {
                    lock.unlock();
                }

                // Resolve
                log.info("Resolving: "+url.getHost());
                // The connect timeout is a single budget shared by resolving and connecting; with
                // 5000 ms and a resolve taking 1200 ms, connect gets 3800 ms.
                long remaining = connectTimeout;
                long time = System.currentTimeMillis();
                InetAddress address = resolver.resolve(url.getHost(), remaining, TimeUnit.MILLISECONDS);
                remaining -= System.currentTimeMillis() - time;

                // Connect
                SocketChannel channel = SocketChannel.open();
                try {
                    log.info("Connecting: " + url);

                    // set blocking mode for connect to return after connected
                    channel.configureBlocking(true);
                    channel.socket().setSoTimeout((int)remaining);
                    channel.socket().connect(new InetSocketAddress(address, getPort(url)), (int)remaining);
                    channel.socket().setTcpNoDelay(true);
                    lock.lock();
                    try {
                        // close() may have run while connect blocked and could not see this
                        // socket, so this.channel is published only after the check; on return the
                        // finally closes the socket.
                        if (closing) {
                            log.warn("Requested to close during connecting.");
                            return;
                        }
                        this.channel = channel;
                    } finally {
                        lock.unlock();
                    }

                    // Probe
                    channel.socket().setKeepAlive(true);
                    channel.socket().setSoTimeout((int)dataTimeout);
                    if (multipart) {
                        log.info("Writing multi-part header: " + url);
                        // The preamble goes out before connected is set, so parts written by
                        // send() follow it.
                        channel.write(multipartHeader.duplicate());
                        lock.lock();
                        try {
                            if (closing) {
                                log.warn("Requested to close during probing.");
                                return;
                            }
                        } finally {
                            lock.unlock();
                        }
                    }

                    // Connected
                    lock.lock();
                    try {
                        log.debug("robin: connected.");
                        // Set before the callback runs so that onConnected can already call send.
                        connected = true;
                    } finally {
                        lock.unlock();
                    }
                    callbackLock.lock();
                    try {
                        if (callback != null) {
                            log.info("Dispatching connected: " + url);
                            log.debug("robin: connected => "+url);
                            callback.onConnected(this, url);
                        }
                    } finally {
                        callbackLock.unlock();
                    }

                    log.info("Reading until closed: "+url);
                    // Single-part mode drains server responses until a read throws. Emptying the
                    // buffer to limit 0 makes the first readSingleLine fetch from the socket.
                    if (!multipart) {
                        log.debug("robin: singlepart");
                        ((Buffer) headerBuffer).clear();
                        ((Buffer) headerBuffer).limit(0);
                        while (true) {
                            log.debug("robin: handleResponse");

                            if (channel.isConnected()) {
                                log.debug("robin: channel connected");
                            } else {
                                log.error("robin: channel disconnected");
                            }

                            if (channel.isOpen()) {
                                log.debug("robin: channel open");
                            } else {
                                log.error("robin: channel not open");
                            }

                            handleResponse(channel);
                        }
                    }
                    log.debug("robin: multipart");
                    // While streaming, the server is not expected to answer: any byte is a
                    // protocol error and end of stream becomes EOFException, so both go to the
                    // reconnect path.
                    if (channel.socket().getInputStream().read() != -1) {
                        log.error("robin: Response was not expected.");
                        throw new ProtocolException("Response was not expected.");
                    }
                    throw new EOFException();
                } finally {
                    log.warn("robin: close()");
                    // Runs on every exit from the try, including the returns taken when closing.
                    channel.close();
                }
            } catch (Exception ex) {
                // Chooses the delay before the next attempt: none when close or reconnect caused
                // the error, otherwise back-off.
                lock.lock();
                log.error("robin: Exception: " + ex.toString());
                try {
                    if (closing) {
                        log.warn("robin: Closing.");
                        log.warn("Closing.");
                        return;
                    }
                    if (reconnect) {
                        log.warn("robin: Requested to reconnect.");
                        log.warn("Requested to reconnect.");
                        reconnect = false;
                        countDown = 0; // force reconnect ASAP
                    } else {
                        log.warn("robin: Channel communication error.", ex);
                        log.error("Channel communication error.", ex);
                        // With a retry period of 5 and a maximum of 60, successive failures wait
                        // 5, 10, 20, 40, 60 and then 60 seconds.
                        if (retryPeriod == 0) {
                            retryPeriod = this.retryPeriod;
                        } else {
                            retryPeriod *= 2;
                            if (retryPeriod > maxRetryPeriod)
                                retryPeriod = maxRetryPeriod;
                        }
                        log.warn("Reconnecting in " + retryPeriod + " seconds.");
                        countDown = retryPeriod;
                    }
                } finally {
                    lock.unlock();
                }

                // Disconnected (all temporary errors are in disconnected state)
                lock.lock();
                try {
                    log.debug("robin: disconnected.");
                    // Cleared before notifying, so send() rejects frames from here on.
                    connected = false;
                } finally {
                    lock.unlock();
                }
                callbackLock.lock();
                try {
                    if (callback != null) {
                        log.info("Dispatching disconnected.");
                        log.debug("robin: disconnected => "+ex.toString());
                        callback.onDisconnected(this, ex);
                    }
                } finally {
                    callbackLock.unlock();
                }

                // Each second this checks closing, reports the remaining seconds through
                // onConnecting and decrements; from countDown 3 it reports 3, 2 and 1, then
                // breaks. Zeroing by kick or reconnect ends it at the next check, and an interrupt
                // from close(true) ends the thread.
                while (true) {
                    lock.lock();
                    try {
                        if (closing) {
                            log.warn("Closing.");
                            return;
                        }
                        if (countDown <= 0)
                            break;
                        callbackLock.lock();
                        try {
                            if (callback != null) {
                                log.info("Dispatching connecting: " + callback);
                                callback.onConnecting(this, countDown);
                            }
                        } finally {
                            callbackLock.unlock();
                        }
                        --countDown;
                    } finally {
                        lock.unlock();
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        log.warn("Interrupted.", e);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reads a status line and then headers up to a blank line, then skips any body by
     * Content-Length, leaving the unread bytes at headerBuffer's position for the next response.
     * Problems with lines are logged rather than thrown.
     */
    private void handleResponse(SocketChannel channel) throws Exception {
        String line;
        int code = -1;
        while ((line = readSingleLine(channel, headerBuffer)) != null) {
            if (code == -1) {
                try {
                    // first line
                    StringTokenizer st = new StringTokenizer(line, " ");
                    if (st.countTokens() < 2) {
                        log.error("robin: Invalid first line: " + line);
                    }

                    String protocol = st.nextToken();
                    log.debug("robin: line: " + line + " protocol: " +protocol);

                    if (!"HTTP/1.1".equals(protocol)) {
                        log.error("robin: Unexpected protocol or version: " + line);
                    }

                    String responseCode = st.nextToken();
                    try {
                        Integer.parseInt(responseCode);
                    } catch (NumberFormatException e) {
                        log.error("robin: Invalid response code: " + line);
                    }
                    code = 200;

                    // new response is beginning
                    headers.clear();
                } catch (Exception e) {
                    log.error("robin: handleResponse Exception:" + e.toString());
                }
            } else if ("".equals(line)) {
                break;
            } else {
                // For "content-length: 12" the key becomes CONTENT-LENGTH and the value "12".
                int index = line.indexOf(':');
                if (index == -1)
                    log.error("robin: Invalid header: " + line);
                headers.put(line.substring(0, index).toUpperCase(), line.substring(index+1).trim());
            }
        }

        if (line == null) {
            log.error("robin: line is null");
        }

        // Check that we got content length in case content is specified.
        String contentType = headers.get("Content-Type".toUpperCase());
        String contentLength = headers.get("Content-Length".toUpperCase());
        if (contentType != null && contentLength == null)
            log.error("robin: Missing content-length: " + contentType);

        // skip body if present
        if (contentLength != null) {
            try {
                int length = Integer.parseInt(contentLength);
                if (length >= 0) {
                    if (log.isTraceEnabled())
                        log.trace("Skipping " + length + " bytes of response content.");
                    // compact moves the unread bytes to the start in write mode, and flip returns
                    // to read mode; for example, position 300 and limit 350 become position 0 and
                    // limit 50.
                    skip(headerBuffer, channel, length);
                    headerBuffer.compact();
                    ((Buffer) headerBuffer).flip(); // need to flip now
                    if (log.isTraceEnabled())
                        log.trace("Buffer after compact and flip: " + headerBuffer);
                } else {
                    ((Buffer) headerBuffer).clear();
                    ((Buffer) headerBuffer).limit(0);
                }
            } catch (NumberFormatException e) {
                log.error("robin: Invalid content-length: " + contentLength);
            }
        }
    }

    /**
     * Appends socket bytes after the current limit and restores the position, so unread data is
     * kept; for example, position 10, limit 100 and a 200-byte read give position 10, limit 300. A
     * full buffer throws BufferOverflowException and end of stream throws EOFException, while
     * zero-byte reads retry every 30 ms.
     */
    private void read(SocketChannel channel, ByteBuffer buffer) throws Exception {
        int position = buffer.position();
        ((Buffer) buffer).position(buffer.limit());
        ((Buffer) buffer).limit(buffer.capacity());

        if (!buffer.hasRemaining()) {
            log.error("robin: BufferOverflowException()");
            throw new BufferOverflowException();
        }

        while (true) {
            int len = channel.read(buffer);
            if (len != 0) {
                if (len < 0)
                    throw new EOFException();
                break;
            }
            log.warn("Zero byte read from socket: " + channel.socket().getRemoteSocketAddress());
            Thread.sleep(30L);
        }

        ((Buffer) buffer).flip();
        ((Buffer) buffer).position(position);
    }

    /**
     * Drops length bytes, taking them first from the buffer and then from the socket through a
     * temporary buffer no larger than the buffer's capacity; for 5000 bytes with 200 buffered, it
     * empties the buffer and reads 4800 bytes in chunks of up to 4096. It stops early at end of
     * stream.
     */
    private void skip(ByteBuffer buffer, SocketChannel channel, int length) throws IOException {
        if (buffer.remaining() >= length) {
            if (log.isTraceEnabled())
                log.trace("Skipping "+length+" bytes in buffer: "+buffer);
            ((Buffer) buffer).position(buffer.position()+length);
        } else {
            if (log.isTraceEnabled())
                log.trace("Skipping "+buffer.remaining()+" bytes in buffer: "+buffer);
            int left = length - buffer.remaining();
            ((Buffer) buffer).position(buffer.limit());
            if (log.isTraceEnabled())
                log.trace("Skipping remaining "+left+" bytes from channel.");
            ByteBuffer temp = ByteBuffer.allocateDirect(Math.min(left, buffer.capacity()));
            // a single read may return fewer bytes than requested
            while (left > 0) {
                ((Buffer) temp).clear();
                ((Buffer) temp).limit(Math.min(left, temp.capacity()));
                int len = channel.read(temp);
                if (len < 0)
                    break;
                left -= len;
            }
        }
    }

    /**
     * Finds CR LF and consumes the line; trim drops the CR LF. Reaching the last unread byte pulls
     * more data, and because the loop re-reads limit on each pass, the scan continues into the new
     * bytes.
     */
    private String readSingleLine(SocketChannel channel, ByteBuffer buffer) throws Exception {
        if (!buffer.hasRemaining()) {
            read(channel, buffer);
        }

        boolean hitReturn = false;
        for(int i = buffer.position(); i < buffer.limit(); ++i) {
            // Masking turns the signed byte into 0 to 255 before the comparisons.
            int b = buffer.get(i) & 255;
            if (b == 13) { // carriage-return
                hitReturn = true;
            } else if (b == 10 && hitReturn) { // line-feed
                // The length includes CR and LF; "HTTP/1.1 200 OK\r\n" at position 0 has LF at
                // index 16, giving 17 bytes and "HTTP/1.1 200 OK" after trim.
                byte[] bytes = new byte[i - buffer.position() + 1];
                buffer.get(bytes);
                return new String(bytes).trim();
            }

            if (i == buffer.limit() - 1) {
                read(channel, buffer);
            }
        }

        throw new BufferOverflowException();
    }

    /**
     * A URI without an explicit port maps to 80.
     */
    private int getPort(URI url) {
        int port = url.getPort();
        if (port == -1) port = 80;
        return port;
    }

    /**
     * Sets started and signals before the loop, and clears it in finally, so connect and
     * close(true) see the thread's start and end even if runReceiver throws.
     */
    private class ClientRunnable implements Runnable {
        @Override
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
}
