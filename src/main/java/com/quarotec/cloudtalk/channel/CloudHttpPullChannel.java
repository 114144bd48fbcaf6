/*
 * Keeps a long-lived HTTP/1.1 pull connection to a server on a background thread and reconnects
 * with exponential backoff when it fails. connect starts a receiver thread. That thread resolves
 * the host through the resolver, opens a blocking socket and reports the connection to the
 * callback. It then POSTs an encrypted payload again and again and parses each response by hand.
 * Single-part bodies and multipart/x-mixed-replace bodies are read into the caller's buffer and
 * handed to every registered listener. Caller threads and the receiver share started, closing,
 * channel, countDown and reconnect under lock and signal one another through cond, while
 * subclasses supply the base URL, the pull path and the payload.
 */
package com.quarotec.cloudtalk.channel;

import com.quarotec.cloudencrypt.CloudDataEncrypt;
import com.quarotec.cloudtalk.CloudHostnameResolver;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.CloudTalkHttpException;

import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URI;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses implement getBaseUrl, getPullUri and getDataObject. connect must succeed before kick
 * or reconnect can be used, since both throw while not started.
 */
public abstract class CloudHttpPullChannel implements CloudTalkChannel {
	protected Logger log = LoggerFactory.getLogger(getClass());
	
    /**
     * Added and removed under callbackLock and walked by dispatch on the receiver thread for every
     * message.
     */
    private final LinkedList<CloudTalkChannelListener> listeners = new LinkedList<CloudTalkChannelListener>();
    /**
     * Held while onConnected, onDisconnected and onConnecting run on the receiver thread, so
     * setCallback waits until any running callback returns.
     */
    protected final Lock callbackLock = new ReentrantLock();
    protected CloudConnectionCallback callback;
    
    /**
     * Guards started, closing, channel, countDown, reconnect and thread between caller threads and
     * the receiver.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Signalled by the receiver when it starts and when it exits; connect and close wait on it in
     * 500 ms steps and recheck their flag each time.
     */
    private final Condition cond = lock.newCondition();
    /**
     * Published only after the TCP connect succeeds and closing is still false, so close and
     * reconnect can close it to break a blocked read on the receiver thread.
     */
    private SocketChannel channel;
    private boolean started = false;
    private Thread thread;
    private long connectTimeout;
    private long dataTimeout;
    private int retryPeriod;
    private int maxRetryPeriod;
    /**
     * Seconds left before the next connect attempt; the backoff loop counts it down once per
     * second, and kick or reconnect set it to 0 to skip the wait.
     */
    private int countDown;
    /**
     * Supplied by the caller of connect and reused for every body; its capacity is the largest
     * content length accepted, and listeners see its contents only until the next message
     * overwrites them.
     */
    private ByteBuffer buffer;
    /**
     * Set by close and cleared by connect; the receiver checks it at each stage and exits when it
     * sees it.
     */
    private boolean closing = false;
    
    /**
     * Read-ahead buffer for status, header and boundary lines; the unread bytes lie between
     * position and limit. execute resets it for each response and handleMultiPart compacts it
     * after each part, so a single line longer than 4 KiB ends in BufferOverflowException.
     */
    private final ByteBuffer headerBuffer = ByteBuffer.allocate(4 * 1024);
    /**
     * Reused by every execute with upper-cased keys; the HttpResponse it returns refers to this
     * same map, so its headers are valid only until the next request.
     */
    private final Map<String, String> headers = new TreeMap<String, String>();
    /**
     * Sequence number of the last dispatched message, or -1 right after connect so the first
     * message never reports skipped media.
     */
    private long sequence;
    
    /**
     * Holds the status line, the parsed Content-Length (-1 when absent) and the byte size of the
     * status and header lines.
     */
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
         * Upper-cases the name to match the upper-cased keys stored by execute, so lookups ignore
         * case.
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
    
    /*
        Member for reconncect
    */
    private boolean reconnect = false;
    
    /*
        Attribute for hostname resolver
    */
    private final CloudHostnameResolver resolver;
    
    public CloudHttpPullChannel(CloudHostnameResolver resolver) {
        this.resolver = resolver;
    }
    
    @Override
    public void addListener(CloudTalkChannelListener listener) {
        callbackLock.lock();
        try {
            listeners.add(listener);
        } finally {
            callbackLock.unlock();
        }
    }
    
    @Override
    public void removeListener(CloudTalkChannelListener listener) {
        callbackLock.lock();
        try {
            listeners.remove(listener);
        } finally {
            callbackLock.unlock();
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
	 * Blocks until the new receiver thread has set started, then returns while that thread keeps
	 * running. Throws IllegalStateException if already started; an interrupt is logged and the
	 * method returns, possibly before the thread has started.
	 */
	public void connect(long connectTimeout, long dataTimeout, int retryPeriod, int maxRetryPeriod, ByteBuffer buffer) throws CloudTalkException {
    	lock.lock();
    	try {
	    	if (started) {
	    		throw new IllegalStateException("Already started.");
	    	}
	    	
	    	log.info("Starting client");
	    	
	    	// The receiver left by an earlier close(false) may still be running.
	    	while (thread != null && thread.isAlive() && thread != Thread.currentThread()) {
	    		// The receiver signals cond as it exits. The current-thread test lets connect run
	    		// from a callback on the receiver thread without waiting on itself.
	    		cond.await(500, TimeUnit.MILLISECONDS);
	    	}
	    	this.connectTimeout = connectTimeout;
	    	this.dataTimeout = dataTimeout;
	    	this.retryPeriod = retryPeriod;
	    	this.maxRetryPeriod = maxRetryPeriod;
	    	this.buffer = buffer;
	    	// Reset so that dispatch does not compare the first message of this run with a
	    	// sequence from a previous run.
	    	this.sequence = -1;
	    	
	    	// Must be cleared before the thread starts, or the new receiver would see the old
	    	// close request and return at its first check.
	    	closing = false;
	    	
	    	thread = new Thread(new ClientRunnable());
	    	thread.setName(getClass().getName());
	    	thread.start();
	    	
	    	// await releases lock, which lets ClientRunnable take it to set started and signal.
	    	while(!started) {
	    		log.info("Awaiting for thread to start...");
	    		cond.await(500, TimeUnit.MILLISECONDS);
	    	}
    	} catch (InterruptedException e) {
            log.warn("Interrupted.", e);
        } finally {
    		lock.unlock();
    	}
	}

	/**
	 * Sets closing and closes the socket so that a blocked read fails. With await from another
	 * thread it also interrupts the receiver, which ends its backoff sleep, and waits until
	 * started is cleared.
	 */
	public void close(boolean await) throws CloudTalkException {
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
				} catch (IOException e) {
					log.error("Failed to close socket.", e);
				}
			}
			
			// From the receiver thread itself, for example inside a callback, waiting would never
			// end, so only the flags are changed there.
			if (Thread.currentThread() != thread && await) {
				thread.interrupt();
				
				while(started) {
					log.info("Awaiting for thread to stop...");
					cond.await(500, TimeUnit.MILLISECONDS);
				}
			}
			
			// Cleared here too so that connect is allowed again after close(false); connect then
			// waits for the old thread to finish.
			started = false;
		} catch (InterruptedException e) {
            log.warn("Interrupted.", e);
        } finally {
			lock.unlock();
		}
	}

	public void kick() throws CloudTalkException {
		lock.lock();
		try {
			if (!started) {
				throw new CloudTalkException("Not started.");
			}
			
			// The backoff loop breaks when it next sees countDown at 0, so the next connect
			// attempt starts within about a second.
			countDown = 0;
		} finally {
			lock.unlock();
		}
	}

    /**
     * Closes the live socket so the blocked pull fails. The reconnect flag then makes the error
     * path skip the backoff wait and leave retry unchanged; without a socket only countDown is
     * reset.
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
        } catch(IOException ex) {
            log.error("Failed to close channel.", ex);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Brackets runReceiver with started set to true and then false, signalling cond each time for
     * connect and close.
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
					// Done in finally so that started is cleared even if runReceiver throws,
					// otherwise close(true) would wait forever.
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
     * Each pass of the outer loop resolves the host, connects and pulls until closing is set.
     * Failures at any step, including a failed connect or pull, reach the backoff below.
     */
    protected void runReceiver() {
        // Backoff in seconds, 0 before the first failure. With retryPeriod 5 and maxRetryPeriod
        // 60, successive failures wait 5, 10, 20, 40, 60, 60.
        int retry = 0;
        // Last failure, passed to onDisconnected.
        Exception e = null;

        log.info("runReceiver start");

        while (true) {
            try {
            
                // Called again on every attempt, so a subclass may return a different server each
                // time.
                final URI url = getBaseUrl();
                
                lock.lock();
                try {
                    if (closing) {
                        log.warn("Requested to close during URL resolution.");
                        return;
                    }
                } finally {
                    lock.unlock();
                }
                    
                // connectTimeout is one budget shared by name resolution and the TCP connect: with
                // 10000 ms and a 3000 ms lookup, connect gets 7000 ms.
                long timeout = connectTimeout;
                long start = System.currentTimeMillis();
                final InetAddress addr = resolver.resolve(url.getHost(), timeout, TimeUnit.MILLISECONDS);
                timeout -= System.currentTimeMillis() - start;
                
                SocketChannel ch = SocketChannel.open();
                
                try {
                    // The socket's output stream, used by execute for writes, requires the channel
                    // to be in blocking mode.
                    ch.configureBlocking(true);
                    ch.socket().setSoTimeout((int) timeout);
                    ch.socket().connect(new InetSocketAddress(addr, getPort(url)), (int) timeout);
                    ch.socket().setTcpNoDelay(true);
                    ch.socket().setKeepAlive(true);

                    log.debug("channel connect. " + ch.isConnected());

                    // close may have run during the connect; returning here lets the finally close
                    // this socket, which was never published.
                    lock.lock();
                    try {
                        if (closing) {
                            log.warn("Requested to close during connecting.");
                            return;
                        }
                        
                        channel = ch;
                    } finally {
                        lock.unlock();
                    }
                
                    // onConnected runs while callbackLock is held, before the first pull.
                    callbackLock.lock();
                    try {
                        if (callback != null) {
                            log.info("Dispatching connected: " + url);
                            callback.onConnected(CloudHttpPullChannel.this, url);
                        }
                    } finally {
                        callbackLock.unlock();
                    }
                    
                    // The pull path is fetched once per connection, but getDataObject is called
                    // for every request.
                    final String pullUri = getPullUri();
                    ch.socket().setKeepAlive(true);
                    ch.socket().setSoTimeout((int) dataTimeout);
                    
                    // Each pass sends one request and reads one response on the same keep-alive
                    // socket. pull returns normally on 504, on an empty response and after a
                    // single-part body; any exception leaves for the catch below.
                    while (true) {
                        pull(ch, URI.create(url + pullUri), getDataObject());

                        lock.lock();
                        try {
                            if (closing) {
                                log.warn("Requested to close during polling.");
                                break;
                            }
                        } finally {
                            lock.unlock();
                        }
                    }
                    
                    // Reached only when closing was seen; the finally still closes the socket.
                    return;
                } catch (Exception ex) {
                    // Errors after the socket is opened go to the backoff below
                    log.warn("Receiver Errot =" + ex.toString());
                    e = ex;
                } finally {
                    log.debug("with messaging server channel close");
                    // Runs on every path, including the returns above, so no socket outlives an
                    // attempt.
                    ch.close();
                }
            } catch (Exception ex) {
                // Catches failures that occur before or outside the socket's lifetime: getBaseUrl,
                // host resolution, SocketChannel.open and ch.close.
                e = ex;
            }
            
            lock.lock();
            try {
                if (closing) {
                    log.warn("Closing.");
                    return;
                }

                // A requested reconnect retries at once and keeps retry as it is, instead of
                // logging an error and doubling the wait.
                if (reconnect) {
                    log.warn("Requested to reconnect.");
                    reconnect = false;
                    countDown = 0;
                } else {
                    log.error("Channel communication error.", e);

                    if (retry == 0) {
                        retry = retryPeriod;
                    } else {
                        retry *= 2;

                        if (retry > maxRetryPeriod) {
                            retry = maxRetryPeriod;
                        }
                    }

                    log.warn("Reconnecting in " + retry + " seconds.");
                    countDown = retry;
                }
            } finally {
                lock.unlock();
            }
            
            // onDisconnected is called after every failed or ended connection, including requested
            // reconnects, before any waiting.
            callbackLock.lock();
            try {
                if (callback != null) {
                    log.info("Dispatching disconnected.");
                    callback.onDisconnected(CloudHttpPullChannel.this, e);
                }
            } finally {
                callbackLock.unlock();
            }
            
            // Ticks once per second, reporting the seconds left to onConnecting. A countDown of 3
            // calls it with 3, 2 and 1, then breaks after about three seconds. kick ends the loop
            // early and close ends the receiver.
            while (true) {
                lock.lock();
                try {
                    if (closing) {
                        log.warn("Closing.");
                        return;
                    }

                    if (countDown <= 0) {
                        break;
                    }

                    callbackLock.lock();
                    try {
                        if (callback != null) {
                            log.info("Dispatching connecting: " + callback);
                            callback.onConnecting(CloudHttpPullChannel.this, countDown);
                        }
                    } finally {
                        callbackLock.unlock();
                    }

                    countDown--;
                } finally {
                    lock.unlock();
                }

                try {
                    // Sleeps outside lock so that kick, reconnect and close can take it during the
                    // wait; an interrupt ends the receiver.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    log.warn("Interrupted.", e1);
                    return;
                }
            }
        }
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    protected String getProbeUri() throws Exception {
    	return null;
    }
    
    /**
     * Path and query appended to the base URL string for every pull on a connection.
     */
    protected abstract String getPullUri() throws Exception;
    
    /**
     * Supplies the host and port to connect to and the prefix of each pull URL.
     */
    protected abstract URI getBaseUrl() throws Exception;
    
    /**
     * Text that is encrypted and sent as the body of each pull request.
     */
    protected abstract String getDataObject() throws Exception;
    
    private int getPort(URI url) {
        int port = url.getPort();
        
        if (port == -1) {
            port = 80;
        }
        
        return port;
    }

    /**
     * Writes a POST whose body is dataSet encrypted by CloudDataEncrypt.EncryptAES, then reads the
     * status and header lines through headerBuffer. Throws ProtocolException for a malformed
     * status line, version or header, and leaves any body bytes already read in headerBuffer.
     */
    private HttpResponse execute(final SocketChannel channel, URI url, String dataSet) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("POST ").append(url.getPath());
        if (url.getQuery() != null) {
            sb.append('?').append(url.getQuery());
        }
        
        sb.append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(url.getHost()).append(':').append(getPort(url)).append("\r\n");
        sb.append("Connection: keep-alive\r\n");
        sb.append("Accept: multipart/x-mixed-replace\r\n");
        sb.append("Cache-Control: private, must-revalidate, max-age=0\r\n");
        sb.append("Pragma: no-cache\r\n");
        sb.append("Content-Type: application/json\r\n");
        sb.append("Content-Length: " + CloudDataEncrypt.EncryptAES(dataSet.getBytes()).length + "\r\n");
        sb.append("\n");
        
        
        byte[] encryptedDataSet = CloudDataEncrypt.EncryptAES(dataSet.getBytes());

        
        // Headers and encrypted body are joined into one array so they go out in a single write.
        byte[] encryptedRequest = new byte[sb.toString().length() + encryptedDataSet.length];
        
        System.arraycopy(sb.toString().getBytes(), 0, encryptedRequest, 0, sb.toString().length());
        System.arraycopy(encryptedDataSet, 0, encryptedRequest, sb.toString().length(), encryptedDataSet.length);
        
        channel.socket().getOutputStream().write(encryptedRequest);
        channel.socket().getOutputStream().flush();
        
        // A limit of 0 marks the buffer empty, so the first readSingleLine reads from the socket;
        // bytes left over from the previous response are discarded.
        headerBuffer.clear();
        headerBuffer.limit(0);
        
        HttpResponse res = null;
        int headerLength = 0;
        String line;
        
        while (true) {
            line = readSingleLine(channel, headerBuffer);

            if (line == null) {
                break;
            }

            // Lines come back trimmed, so for "HTTP/1.1 200 OK" this adds 15 + 2 = 17.
            headerLength += line.length()+2; // Including CR and LF

            if (res == null) {
                // The first line is the status line: "HTTP/1.1 200 OK" gives code 200 and reason
                // "OK", and a reason of several words is rejoined with single spaces.
                StringTokenizer st = new StringTokenizer(line, " ");
                int count = st.countTokens();

                if (count < 2) {
                    throw new ProtocolException("Invalid first line: " + line);
                }

                String protocol = st.nextToken();

                if (!"HTTP/1.0".equals(protocol) && !"HTTP/1.1".equals(protocol)) {
                    throw new ProtocolException("Unexpected protocol or version: " + line);
                }

                res = new HttpResponse();

                try {
                    res.setCode(Integer.parseInt(st.nextToken()));
                } catch (NumberFormatException e) {
                    throw new ProtocolException("Invalid response code: " + line);
                }

                if (st.hasMoreTokens()) {
                    StringBuffer b = new StringBuffer().append(st.nextToken());

                    while (st.hasMoreTokens()) {
                        b.append(' ').append(st.nextToken());
                    }

                    res.setReason(b.toString());
                }

                // Clears the headers of the previous response only once the new status line has
                // been read.
                headers.clear();
                continue;
            }

            // The blank line ends the header block; body bytes may already sit in headerBuffer
            // after it.
            if ("".equals(line)) {
                break;
            }

            int index = line.indexOf(':');

            if (index == -1) {
                throw new ProtocolException("Invalid header: " + line);
            }

            // Keys are upper-cased and values trimmed; for a repeated header name the last value
            // wins.
            headers.put(line.substring(0, index).toUpperCase(), line.substring(index + 1).trim());
        }

        if (line == null) {
            throw new EOFException();
        }

        // A missing Content-Length is stored as -1, which consume treats as unknown length and
        // handles by closing the socket.
        String value = headers.get("Content-Length".toUpperCase());
        if (value != null) {
            try {
                res.setContentLength(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                throw new ProtocolException("Invalid content-length: " + value);
            }
        } else {
            res.setContentLength(-1);
        }

        res.setHeaders(headers);
        res.setHeaderLength(headerLength);
        return res;
    }
    
    /**
     * Variant without a body, used by probe, that sends Content-Length: 0 and parses the response
     * in the same way as the other execute.
     */
    private HttpResponse execute(final SocketChannel channel, URI url) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("POST ").append(url.getPath());
        if (url.getQuery() != null) {
            sb.append('?').append(url.getQuery());
        }
        
        sb.append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(url.getHost()).append(':').append(getPort(url)).append("\r\n");
        sb.append("Connection: keep-alive\r\n");
        sb.append("Accept: multipart/x-mixed-replace\r\n");
        sb.append("Cache-Control: private, must-revalidate, max-age=0\r\n");
        sb.append("Pragma: no-cache\r\n");
        sb.append("Content-Length: 0\r\n");       
        sb.append("\r\n");
        
        channel.socket().getOutputStream().write(sb.toString().getBytes());
        channel.socket().getOutputStream().flush();
        
        headerBuffer.clear();
        headerBuffer.limit(0);
        
        HttpResponse res = null;
        int headerLength = 0;
        String line;
        
        while (true) {
            line = readSingleLine(channel, headerBuffer);

            if (line == null) {
                break;
            }

            headerLength += line.length()+2; // Including CR and LF

            if (res == null) {
                StringTokenizer st = new StringTokenizer(line, " ");
                int count = st.countTokens();

                if (count < 2) {
                    throw new ProtocolException("Invalid first line: " + line);
                }

                String protocol = st.nextToken();

                if (!"HTTP/1.0".equals(protocol) && !"HTTP/1.1".equals(protocol)) {
                    throw new ProtocolException("Unexpected protocol or version: " + line);
                }

                res = new HttpResponse();

                try {
                    res.setCode(Integer.parseInt(st.nextToken()));
                } catch (NumberFormatException e) {
                    throw new ProtocolException("Invalid response code: " + line);
                }

                if (st.hasMoreTokens()) {
                    StringBuffer b = new StringBuffer().append(st.nextToken());

                    while (st.hasMoreTokens()) {
                        b.append(' ').append(st.nextToken());
                    }

                    res.setReason(b.toString());
                }

                headers.clear();
                continue;
            }

            if ("".equals(line)) {
                break;
            }

            int index = line.indexOf(':');

            if (index == -1) {
                throw new ProtocolException("Invalid header: " + line);
            }

            headers.put(line.substring(0, index).toUpperCase(), line.substring(index + 1).trim());
        }

        if (line == null) {
            throw new EOFException();
        }

        String value = headers.get("Content-Length".toUpperCase());
        if (value != null) {
            try {
                res.setContentLength(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                throw new ProtocolException("Invalid content-length: " + value);
            }
        } else {
            res.setContentLength(-1);
        }

        res.setHeaders(headers);
        res.setHeaderLength(headerLength);
        return res;
    }
    
    /**
     * Copies as much of src as fits into dst and leaves the rest in src. With 100 bytes in src and
     * 40 free in dst, src's limit is moved to position + 40, 40 bytes are copied, the limit is
     * restored and 60 remain.
     */
    private void overflowSafePut(ByteBuffer dst, ByteBuffer src) {
        if (src.remaining() > dst.remaining()) {
            int limit = src.limit();
            
            src.limit(src.position() + dst.remaining());
            dst.put(src);
            src.limit(limit);
        } else {
            dst.put(src);
        }
    }
    
    /**
     * Valid lengths run from 0 to the capacity of buffer inclusive.
     */
    private void checkContentLength(int contentLength) throws ProtocolException {
        if (contentLength < 0 || contentLength > buffer.capacity()) {
            throw new ProtocolException("Invalid content length: " + contentLength);
        }
    }
    
    /**
     * Skips the unread body so the next response starts at the right byte: buffered bytes are
     * copied first, then one socket read is made. An unknown or oversized length closes the socket
     * instead, so the next request fails and a reconnect follows.
     */
    private void consume(SocketChannel channel, HttpResponse res) throws IOException {
        if (res.getContentLength() > 0 && res.getContentLength() <= buffer.capacity()) {
            if (log.isDebugEnabled()) {
                log.debug("Consuming " + res.getContentLength() + " bytes of remaining content.");
            }

            buffer.clear();
            buffer.limit(res.getContentLength());
            overflowSafePut(buffer, headerBuffer);
            channel.read(buffer);
        } else if (res.getContentLength() != 0) {
            log.warn("Closing socket to consume.");
            channel.close();
        }
    }
    
    /**
     * Sends the request without a body and returns only on 200; any other code throws
     * CloudTalkHttpException with the code and reason. Either way the finally drains the body.
     */
    protected void probe(final SocketChannel socket, URI url) throws Exception {
        log.info("Probing: " + url);

        final HttpResponse res = execute(socket, url);

        try {
            if (res.getCode() == HttpURLConnection.HTTP_OK) {
                return;
            } else {
                log.warn("HTTP error: " + res.getCode() + " (" + url + ")");
                throw new CloudTalkHttpException(res.getCode(), res.getReason());
            }
        } finally {
            consume(socket, res);
        }
    }

    /**
     * Sends one encrypted pull and hands the body to the listeners. A 504 or an empty response
     * returns at once so the caller pulls again, and any other non-200 code throws, which leads to
     * a reconnect.
     */
    protected void pull(final SocketChannel channel, URI url, String dataSet) throws Exception {
    	if(!log.isTraceEnabled()) {
    		log.trace("f5f5f5 Pulling: " + url);	
    	}
        
        // Set only after a single-part body has been read completely; in every other case the
        // finally calls consume to drain or close.
        boolean handled = false;
        final HttpResponse res = execute(channel, url, dataSet);

        try {
            if (res.getCode() == 504) {
                log.warn("Proxy or gateway timed out; retrying immediately...");
                return;
            } else if (res.getCode() != HttpURLConnection.HTTP_OK) {
                log.warn("HTTP error: " + res.getCode() + " (" + url + ")");
                throw new CloudTalkHttpException(res.getCode(), res.getReason());
            }

            String contentType = res.getHeader("CONTENT-TYPE");

            if (contentType == null || res.getContentLength() == 0) {
                log.warn("Server requested immediate retry.");
                return;
            }

            String address = null;
            String remoteAddress = null;
            long sequence = -1;

            String header = res.getHeader("X-ADDRESS");

            if (header == null) {
                log.warn("Missing x-address header.");
            } else {
                address = header;
            }

            header = res.getHeader("X-REMOTE-ADDRESS");

            if (header == null) {
                log.warn("Missing x-remote-address header.");
            } else {
                remoteAddress = header;
            }

            // X-SEQUENCE is preferred and X-MEDIA-SEQUENCE is the fallback. A non-numeric value
            // throws NumberFormatException, which reaches the catch in runReceiver.
            header = res.getHeader("X-SEQUENCE");

            if (header == null) {
                header = res.getHeader("X-MEDIA-SEQUENCE");
            }

            if (header == null) {
                log.warn("Missing x-sequence header.");
            } else {
                sequence = Long.parseLong(header);
            }

            long mediaTime = parseMediaTime(res.getHeader("X-MEDIA-TIME"));

            if (contentType.startsWith("multipart/x-mixed-replace;")) {
                // Marking the length unknown makes the finally close the socket once the part
                // stream ends, because the multipart body has no length to skip.
                res.setContentLength(-1);
                handleMultiPart(res, contentType, remoteAddress, address, channel);
            } else {
                handleSinglePart(res, contentType, remoteAddress, address, sequence, mediaTime, res.getContentLength(), channel);
                handled = true;
            }
        }  finally {
            if (!handled) {
                consume(channel, res);
            }
        }
    }
    
    /**
     * Turns "seconds.micros" into milliseconds: "12.345678" gives 345678 / 1000 + 12 * 1000 =
     * 12345. The fraction is always treated as microseconds, so "12.5" gives 12000. A missing
     * value, a value without a dot or a non-numeric value gives 0.
     */
    private long parseMediaTime(String value) {
        long result = 0;

        if (value != null) {
            int index = value.indexOf('.');

            if (index != -1) {
                try {
                    long seconds = Long.parseLong(value.substring(0, index));
                    long micros = Long.parseLong(value.substring(index + 1));

                    result = micros / 1000 + seconds * 1000;
                } catch (NumberFormatException e) {
                    // Ignore
                }
            }
        }

        return result;
    }
    
    private void handleSinglePart(HttpResponse res, String contentType, String remoteAddress, String address, long sequence, long mediaTime, int contentLength, SocketChannel channel) throws IOException {
    	if(!log.isTraceEnabled()) {
    		log.trace("f5f5f5 Handling single part message: " + contentLength + " bytes");
    	}
        
        // Lengths outside the range 0 to buffer capacity throw ProtocolException before buffer is
        // touched.
        checkContentLength(contentLength);
        buffer.clear();
        buffer.limit(contentLength);
        // Body bytes that arrived with the headers are taken from headerBuffer first; the socket
        // supplies the rest until exactly contentLength bytes are in buffer, and end of stream
        // throws.
        overflowSafePut(buffer, headerBuffer);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new EOFException();
            }
        }
        
        buffer.flip();
        
        // The size passed on counts the status and header lines plus the body.
        dispatch(res.getHeaderLength() + contentLength, 
                InetAddress.getByName(address),
                InetAddress.getByName(remoteAddress), 
                sequence,
                contentType, 
                mediaTime, 
                buffer);
    }
    
    /**
     * Reads a stream of parts, each made of a boundary line, part headers, a body of
     * Content-Length bytes and a trailing line, and dispatches each part. Addresses from a part's
     * headers replace the response-level ones and carry over to later parts.
     */
    private void handleMultiPart(HttpResponse res, String contentType, String remoteAddress, String address, SocketChannel channel) throws Exception {

        String boundary = null;

        StringTokenizer st = new StringTokenizer(contentType, ";");

        while (st.hasMoreTokens()) {
            StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");

            // "multipart/x-mixed-replace; boundary=frame" yields "frame", which becomes "--frame"
            // below; a parameter whose value itself contains '=' splits into more than two tokens
            // and is ignored.
            if (st2.countTokens() == 2 && st2.nextToken().trim().equals("boundary")) {
                boundary = st2.nextToken().trim();
            }
        }

        if (boundary == null) {
            throw new ProtocolException("Missing boundary.");
        } else if (!boundary.startsWith("--")) {
            boundary = "--" + boundary;
        }
        
        Map<String, String> headers = new TreeMap<String, String>();
        
        while (true) {
            String line = readSingleLine(channel, headerBuffer);

            if (line == null) {
                return;
            }

            // Blank lines between parts are skipped before the next boundary is expected.
            if (line.length() == 0) {
            	if(!log.isTraceEnabled()) {
            		log.trace("f5f5f5 Skipping tailing empty line.");
            	}
                continue;
            }

            if (!line.equals(boundary)) {
                throw new ProtocolException("Boundary mismatched: " + line + " vs " + boundary);
            }

            String partType = null;
            int contentLength;
            long sequence = -1;
            // Counts the boundary line and each part header line with its CRLF for the message
            // size passed to dispatch.
            int headerSize = line.length() + 2; // Including CR and LF

            headers.clear();

            while (true) {
                line = readSingleLine(channel, headerBuffer);

                if (line == null) {
                    break;
                } else {
                    headerSize += line.length()+2; // Including CR and LF 
                }

                if ("".equals(line)) {
                    break;
                }

                int index = line.indexOf(':');

                if (index == -1) {
                    throw new ProtocolException("Invalid part header: " + line);
                }

                headers.put(line.substring(0, index).toUpperCase(), line.substring(index + 1).trim());
            }

            String header = headers.get("X-ADDRESS");
            
            if (header != null) {
                if (address != null) {
                    log.trace("Overriding x-address header: " + address + " => " + header);
                }
                
                address = header;
            }
            
            header = headers.get("X-REMOTE-ADDRESS");
            
            if (header != null) {
                if (remoteAddress != null) {
                    log.trace("Overriding x-remote-address header: " + remoteAddress + " => " + header);
                }
                
                remoteAddress = header;
                
                // "nil" means the remote address is the same as the current address.
                if (remoteAddress.equals("nil")) {
                    remoteAddress = address;
                }
            }

            partType = headers.get("Content-Type".toUpperCase());

            if (partType == null) {
                throw new ProtocolException("Missing part content type.");
            }

            String value = headers.get("Content-Length".toUpperCase());

            if (value == null) {
                throw new ProtocolException("Missing part content length.");
            }

            String temp = headers.get("X-Sequence".toUpperCase());

            if (temp != null) {
                // Long.valueOf throws NumberFormatException on a non-numeric value, which ends the
                // stream rather than this part alone.
                sequence = Long.valueOf(temp);
            } else {
                log.warn("Missing sequence number.");
            }

            long mediaTime = parseMediaTime(headers.get("X-Media-Time".toUpperCase()));

            try {
                contentLength = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new ProtocolException("Invalid part content length: " + value);
            }

            checkContentLength(contentLength);
            buffer.clear();
            buffer.limit(contentLength);
            overflowSafePut(buffer, headerBuffer);
            // Compact moves the unread bytes to the start and flip makes them readable again, from
            // 0 up to their count, freeing room in headerBuffer for later lines.
            headerBuffer.compact();
            headerBuffer.flip();
            
            while (buffer.hasRemaining()) {
            	log.warn("f5f5f5 Handling multi-part message.7");
                if (channel.read(buffer) < 0) {
                    throw new EOFException();
                }
            }

            // Move past trailing CRLF
            readSingleLine(channel, headerBuffer);

            buffer.flip();
            
            try {
                // Exceptions from dispatch, for example an unresolvable address, are logged and
                // the next part is read, so one bad part does not end the stream.
                dispatch(headerSize + buffer.remaining(),
                        InetAddress.getByName(address),
                        InetAddress.getByName(remoteAddress), 
                        sequence,
                        partType, 
                        mediaTime, 
                        buffer);
            } catch (Exception e) {
                log.debug("dispatch Exception: " + e.toString());
            }
        }
    }
    
    /**
     * Warns about gaps in sequence numbers: after 7, a message numbered 10 gives skipped 3 and
     * logs 2. Each listener gets a duplicate of message, so changes to its position and limit do
     * not affect the next listener, while the bytes stay shared.
     */
    private void dispatch(int messageSize, InetAddress address, InetAddress remoteAddress, long sequence, String mimeType, long mediaTime, ByteBuffer message) {
    	if (this.sequence != -1) {
    		long skipped = sequence - this.sequence;
    		
    		if (skipped > 1) {
    			log.warn((skipped - 1) + " media(s) skipped by remote peer.");
    		}
    	}

    	// Stored even when -1, in which case the next message is not compared.
    	this.sequence = sequence;
    	
        for (CloudTalkChannelListener listener : listeners) {
        	if(!log.isTraceEnabled()) {
        		log.trace("f5f5f5 Dispatching " + message.remaining() + " bytes message to listener: " + listener);
        	}
            listener.onMessageReceived(this, messageSize, address, remoteAddress, sequence, mimeType, mediaTime, message.duplicate());
        }
    }
    
    /**
     * Appends socket data after the unread bytes. The free space from limit to capacity is filled,
     * then the unread window is restored: with position 10, limit 50 and 100 bytes read, position
     * becomes 10 and limit 150. A full buffer throws BufferOverflowException.
     */
    private void read(SocketChannel channel, ByteBuffer buffer) throws Exception {
        int oldPos = buffer.position();

        buffer.position(buffer.limit());
        buffer.limit(buffer.capacity());

        if (!buffer.hasRemaining()) {
            throw new BufferOverflowException();
        }

        while (true) {
            int n = channel.read(buffer);

            // A zero-byte read is retried after a 30 ms pause; end of stream throws EOFException.
            if (n == 0) {
                log.warn("Zero byte read from socket: " + channel.socket().getRemoteSocketAddress());
                Thread.sleep(30); // Be a little generous and pause
            } else if (n < 0) {
                throw new EOFException();
            } else {
                break;
            }
        }

        buffer.flip();
        buffer.position(oldPos);
    }
    
    /**
     * Returns the next line with its line ending and surrounding whitespace trimmed and advances
     * past its LF. The LF ends a line only after a CR, and that CR may appear anywhere earlier in
     * the scan. More data is read whenever the scan reaches the limit and space remains.
     */
    private String readSingleLine(SocketChannel channel, ByteBuffer buffer) throws Exception {
        // An empty buffer is refilled first. If that read fails, the exception is printed, nothing
        // is left to scan, and the method ends in BufferOverflowException.
        if (!buffer.hasRemaining()) {
            try{
                read(channel, buffer);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        boolean cr = false;
        int i = buffer.position();

        while (i < buffer.limit()) {
            int b = buffer.get(i) & 0xff;

            if (b == '\r') {
                cr = true;
            } else if (b == '\n' && cr) {
                byte[] line = new byte[i - buffer.position() + 1];

                buffer.get(line);
                return new String(line).trim();
            }

            i++;

            // Fetches more bytes when the scan reaches the end of the buffered data and capacity
            // remains, so the loop continues with the new limit.
            if ((i == buffer.limit()) && (buffer.capacity() > buffer.limit())) {
                read(channel, buffer);
            }
        }

        // Reached when no CRLF arrives before the buffer is full, or when nothing could be read.
        throw new BufferOverflowException();
    }
}
