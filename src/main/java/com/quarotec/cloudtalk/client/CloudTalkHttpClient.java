/*
 * Runs HTTP requests against a fixed base URI on a background worker thread, which callers hand
 * work to through a pair of bounded queues. execute serializes callers with executorLock and
 * starts the worker under lock if started is false. It then drops any stale queued requests and
 * results, enqueues its request, and polls the results queue for what remains of its timeout. The
 * worker takes requests one at a time, adds stored cookies and per-request headers, and writes the
 * entity after passing it through CloudDataEncrypt.EncryptAES. It reads the response into a
 * CloudTalkHttpResponse and posts either that or an IOException back. It exits after timeToLive ms
 * without a request, and the next execute starts a new one.
 */
package com.quarotec.cloudtalk.client;

import com.quarotec.cloudencrypt.CloudDataEncrypt;
import com.quarotec.cloudtalk.util.HttpHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudTalkHttpClient {

	/** The default time to live (10 sec). */
	private static final int DEFAULT_TIME_TO_LIVE = 10000;

	protected Logger log = LoggerFactory.getLogger(getClass());

	/** The base HTTP URL. */
	private final URI url;

	/** The time in ms the executor thread waits for a request before it quits. */
	private final int timeToLive;

	/** Locks asynchronous setup. */
	private final Lock lock = new ReentrantLock();

	/** Whether the executor thread is running. */
	private boolean started = false;

	/** The pending requests. */
	private final BlockingQueue<CloudTalkHttpRequest> requests = new LinkedBlockingQueue<CloudTalkHttpRequest>(500);

	/** The results. */
	private final BlockingQueue<CloudTalkHttpResult> results = new LinkedBlockingQueue<CloudTalkHttpResult>(500);

	/**
	 * Held by a caller for its whole request/response exchange so that one caller at a time uses
	 * the shared queues; tryLock bounds the wait by the caller's timeout.
	 */
	private final Lock executorLock = new ReentrantLock();
	
	/** The cookies. */
	private final LinkedHashMap<String, String> cookies = new LinkedHashMap<String, String>();
	
	/**
	 * Set by each execute call and read by the worker when the response code is not 200, to decide
	 * whether the error stream becomes the entity.
	 */
	private boolean isErrorReturn = false;
	
	/**
	 * Instantiates a new client.
	 * @param url The URL.
	 */
	public CloudTalkHttpClient(URI url) {
		this(url, DEFAULT_TIME_TO_LIVE);
	}
	
	/**
	 * Instantiates a new client.
	 * @param url The URL.
	 * @param timeToLive The time in milli seconds that the thread waits until it quits.
	 */
	public CloudTalkHttpClient(URI url, int timeToLive) {
		// Values below 500 ms are rejected; the default of 10000 ms passes.
		if (timeToLive < 500) {
			throw new IllegalArgumentException("Timeout must be larger than 500ms");
		}
		this.url = url;
		this.timeToLive = timeToLive;
	}

	/**
	 * Returns the URL for this client.
	 */
	public URI getUrl() {
		return this.url;
	}

	/**
	 * Stored cookies are sent on every later request as one Cookie header; setting an existing
	 * name replaces its value but keeps its original position.
	 */
	public void setCookie(String name, String value) {
		this.cookies.put(name, value);
	}

	public void removeCookie(String name) {
		this.cookies.remove(name);
	}

	public String getCookie(String name) {
		return this.cookies.get(name);
	}

	/**
	 * Read-only view that reflects later changes to the cookie map.
	 */
	public Set<Map.Entry<String, String>> cookies() {
		return Collections.unmodifiableSet(this.cookies.entrySet());
	}
	
	/**
	 * Executes a request.
	 * @param req The request to execute.
	 * @param returnFlag Whether the error body is read for non-OK responses.
	 */
	public CloudTalkHttpResponse execute(CloudTalkHttpRequest req, int timeout, boolean returnFlag) throws IOException {
		log.debug("Executing request: " + req);
		isErrorReturn = returnFlag;
		try {
			// Mark time
			long remaining = timeout;
			long start = System.currentTimeMillis();
			// Obtain shared thread lock
			if (!executorLock.tryLock(remaining, TimeUnit.MILLISECONDS)) {
				throw new SocketTimeoutException("Executor timed out: " + req + " (" + remaining + " ms)");
			}
			try {
				// Ensure thread runs, only add a new thread if necessary
				this.lock.lock();
				try {
					// started is set only by the worker itself, so both this check and that
					// assignment happen under lock.
					if (!this.started) {
						log.warn("registerFail Starting thread...");
						new Thread(
								new ClientRunnable()).start();
					}
				} finally {
					this.lock.unlock();
				}
				// Queue request and wait for response
				this.results.clear();
				this.requests.clear();
				boolean Roffer = this.requests.offer(req);
				log.warn("registerFail", "Roffer:"+Roffer);

				remaining -= System.currentTimeMillis() - start;
				if (remaining < 0) {
					remaining = 0;
				}
				CloudTalkHttpResult result = this.results.poll(remaining, TimeUnit.MILLISECONDS);
				// null means no result arrived within the remaining time; the worker may still
				// finish the request later.
				if (result == null) {
					log.warn("registerFail", " results poll result == null");
					throw new SocketTimeoutException("Request timed out: " + req + " (" + timeout + " ms)");
				}
				// getResponse rethrows an IOException captured by the worker, so worker-side
				// failures surface here on the caller's thread.
				return result.getResponse();
			} finally {
				this.executorLock.unlock();
			}
			// Handle error
		} catch (InterruptedException e) {
			throw new IOException("Interrupted.", e);
		}
	}

	/**
	 * Executes a request.
	 * @param req The request to execute.
	 */
	public CloudTalkHttpResponse execute(CloudTalkHttpRequest req, int timeout) throws IOException {
		log.debug("Executing request: " + req);
		isErrorReturn = false;
		try {
			// Mark time
			long remaining = timeout;
			long start = System.currentTimeMillis();
			// Obtain shared thread lock
			if (!this.executorLock.tryLock(remaining, TimeUnit.MILLISECONDS)) {
				throw new SocketTimeoutException("Executor timed out: " + req + " (" + remaining + " ms)");
			}
			try {
				// Ensure thread runs, only add a new thread if necessary
				this.lock.lock();
				try {
					if (!this.started) {
						log.debug("Starting thread...");
						new Thread(
								new ClientRunnable()).start();
					}
				} finally {
					this.lock.unlock();
				}
				// Queue request and wait for response
				this.results.clear();
				this.requests.clear();
				this.requests.offer(req);
				// start is taken before waiting for the lock, so both waits share one budget: with
				// timeout 5000 and the lock obtained after 1200 ms, the result poll gets 3800 ms.
				remaining -= System.currentTimeMillis() - start;
				// A budget already spent leaves zero, which turns the poll into a non-blocking
				// check.
				if (remaining < 0) {
					remaining = 0;
				}
				CloudTalkHttpResult result = this.results.poll(remaining, TimeUnit.MILLISECONDS);
				if (result == null) {
					throw new SocketTimeoutException("Request timed out: " + req + " (" + timeout + " ms)");
				}
				return result.getResponse();
			} finally {
				this.executorLock.unlock();
			}
			// Handle error
		} catch (InterruptedException e) {
			throw new IOException("Interrupted.", e);
		}
	}

	/**
	 * Reads the stream line by line with the platform default charset and joins the lines with no
	 * separators, so line breaks are lost; on a read error it prints the trace and returns what
	 * was read so far.
	 */
	private String getErrorStream(InputStream is) {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String output;
		StringBuilder sb = new StringBuilder();
		try {
			while ((output = br.readLine()) != null) {  
				sb.append(output);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}  
		return sb.toString();
	}

	/**
	 * Runs the thread.
	 * @throws InterruptedException
	 */
	private void runClient() throws InterruptedException {
		while (true) {
			// Obtain request
			log.warn("registerFail Awaiting request...");
			CloudTalkHttpRequest request = this.requests.poll(this.timeToLive, TimeUnit.MILLISECONDS);
			// Returning lets ClientRunnable reset started, so the next execute starts a fresh
			// worker.
			if (request == null) {
				// No request; leave
				log.warn("registerFail No pending request to " + this.url + " in " + this.timeToLive + " ms; quiting...");
				break;
			}
			try {
				// Handle request
				log.warn("registerFail Processing request: " + request);

				// An aborted request is answered with a SocketException and opens no connection.
				if (request.isAborted()) {
					log.warn("registerFail request.isAborted");
					this.results.offer(new CloudTalkHttpResult(new SocketException("Request aborted.")));
					continue;
				}

				// Build URL
				URL url = HttpHelper.createURL(this.url, request.getUri())
						.toURL();
				
				// Create connection
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				long start = System.currentTimeMillis();
				try {
					// Set method
					conn.setRequestMethod(request.getMethod());

					// Cookies are joined in insertion order, so a=1 then b=2 becomes the header
					// value a=1; b=2.
					if (this.cookies.size() > 0) {
						String cookies = null;
						for (Map.Entry<String, String> entry: this.cookies.entrySet()) {
							String cookie = entry.getKey() +"=" +entry.getValue();
							if (cookies == null) {
								cookies = cookie;
							} else {
								cookies += "; " +cookie;
							}
						}
						conn.setRequestProperty("Cookie", cookies);
					}
					
					// Per-request headers are applied after the cookie header, so a request header
					// named Cookie replaces it.
					if (request.getHeaders() != null) {
						for (Map.Entry<String, String> entry: request.getHeaders().entrySet()) {
							conn.setRequestProperty(entry.getKey(), entry.getValue());
						}
					}

					// Content-Type is added only when there is an entity; the logged length is
					// that of the plain entity, while the bytes written are the output of
					// CloudDataEncrypt.EncryptAES.
					if (request.getEntity() != null) {
						// Use content type
						if (request.getContentType() != null) {
							conn.addRequestProperty("Content-Type", request.getContentType());
						}
						// Upload data
						log.warn("registerFail Writing data: " + request.getEntity().length + " bytes (" + request.getContentType() + ") ");
						conn.setDoOutput(true);
						conn.getOutputStream().write(CloudDataEncrypt.EncryptAES(request.getEntity()));
						conn.getOutputStream().flush();
						conn.getOutputStream().close();
					}
					log.warn("registerFail Connecting: " + url);
					try {
						conn.connect();
					} catch (IOException ex) {
						// A failed connect is reported as an error only when no response code is
						// available (-1); otherwise processing goes on with the response the
						// connection holds. If getResponseCode itself throws, the catch below
						// reports it.
						if (conn.getResponseCode() == -1) {
							log.error("IO error: " + request, ex);
							this.results.offer(new CloudTalkHttpResult(ex));
							continue;
						}
					}
					log.warn("registerFail Handling response: " + request);

					CloudTalkHttpResponse response = new CloudTalkHttpResponse();
					log.warn("registerFail Handling getResponseCode:");
					response.setCode(conn.getResponseCode());
					log.warn("registerFail Handling getResponseMessage:");
					response.setReason(conn.getResponseMessage());
					// HttpURLConnection lists the status line under a null key, which is skipped;
					// for repeated headers only the first value is kept.
					Map<String, List<String>> headers = conn.getHeaderFields();
					for (Map.Entry<String, List<String>> entry: headers.entrySet()) {
						log.warn("registerFail headers.entrySet(): " +headers.entrySet().size());
						if (entry.getKey() == null) {
							continue;
						}
						if (entry.getValue().size() > 1) {
							log.warn("registerFail Header '" + entry.getKey() + "' has multiple values: " + entry.getValue());
						}
						String name = entry.getKey();
						String value = entry.getValue().get(0);
						log.warn("registerFail response.putHeader");
						response.putHeader(name, value);
					}

					log.warn("registerFail response.getCode(): " + response.getCode());
					// Read entity
					if (response.getCode() == HttpURLConnection.HTTP_OK) {
						// Only HTTP 200 bodies are read here, so other codes such as 201 leave the
						// entity unset. A length of 0 means no body, and -1 means the server gave
						// no length.
						int length = conn.getContentLength();
						// Check empty
						if (length == 0) {
							log.warn("No content: " + request);
						} else {
							// Read content
							InputStream in = new BufferedInputStream(conn.getInputStream());
							try {
								byte[] entity;
								// With an unknown length, 64 KiB chunks are read until read
								// returns a non-positive count.
								if (length < 0) {
									log.warn("Unknown content length: " + request);
									ByteArrayOutputStream out = new ByteArrayOutputStream();
									byte[] buffer = new byte[64 * 1024];
									int len;
									while ((len = in.read(buffer)) > 0) {
										out.write(buffer, 0, len);
									}
									entity = out.toByteArray();
									
								} else {
									log.debug("Reading content: " + request + " (" + length + " bytes)");
									// With a known length, exactly length bytes are read, since
									// one read may return fewer: for length 10, reads of 6 and 4
									// move offset to 6, then 10. A stream that ends early raises
									// EOFException, which is reported through the catch below.
									entity = new byte[length];
									int len, offset = 0;
									while (length > 0) {
										len = in.read(entity, offset, length);
										if (len < 0) {
											throw new EOFException();
										}
										offset += len;
										length -= len;
									}
								}
								
								response.setEntity(entity);
								if (conn.getContentType() != null) {
									response.setContentType(conn.getContentType());
								}
							} finally {
								in.close();
							}
						}
					}else if(isErrorReturn) {
						// getErrorStream can be null when the server sent no error body, in which
						// case the entity stays unset.
						InputStream errorStream = conn.getErrorStream();
						if (errorStream != null) {
							response.setEntity(getErrorStream(errorStream).getBytes());
						}
					}
					
					long elapsed = System.currentTimeMillis() - start;
					if (this.url == null) {
						log.debug("Responsed: " + request + ": " + response + " [" + elapsed + " ms]"); 
					} else {
						log.debug("Responsed: " + this.url + ": " + request + ": " + response + " [" + elapsed + " ms]");
					}
					this.results.offer(new CloudTalkHttpResult(response));
					
				} catch (Exception ex) {
					log.warn("registerFail", "error1:"+ex);
					// Any other error
					log.error("=> " + ex);
					// Non-IO failures are wrapped so that the caller always receives an
					// IOException.
					this.results.offer(new CloudTalkHttpResult(ex instanceof IOException ? (IOException) ex : new IOException(ex)));
				} finally {
					// Disconnect runs on every path in this block, including the continue after a
					// failed connect.
					conn.disconnect();
				}
				// Failed to send request
			} catch (IOException ex) {
				// Reached by failures before the connection block, such as building the URL or
				// opening the connection.
				log.warn("registerFail", "error2:"+ex);
				log.error("Failed to send request: " + request, ex);
				this.results.offer(new CloudTalkHttpResult(ex));
				continue;
			}		
		}
	}

	/**
	 * Executor thread.
	 */
	private class ClientRunnable implements Runnable {

		@Override
		public void run() {
			// started becomes true only once this thread runs, not when execute calls start.
			lock.lock();
			try {
				started = true;
			} finally {
				lock.unlock();
			}
			try {
				runClient();
			} catch (Exception ex) {
				log.error("Failed to run client.", ex);
			} finally {
				log.debug("Leaving client routine...");
				// Reset in finally, even when runClient throws, so a worker that died does not
				// stop a later execute from starting another.
				lock.lock();
				try {
					started = false;
				} finally {
					lock.unlock();
				}
			}
		}
		
	}
	
	/**
	 * Carries either a response or the IOException for one request from the worker to the waiting
	 * caller; each constructor sets just one of the two.
	 */
	private class CloudTalkHttpResult {
		
		private CloudTalkHttpResponse response;

		private IOException exception;

		public CloudTalkHttpResult(CloudTalkHttpResponse response) {
			this.response = response;
		}

		public CloudTalkHttpResult(IOException exception) {
			this.exception = exception;
		}

		/**
		 * An exception takes precedence and is rethrown to the caller.
		 */
		public CloudTalkHttpResponse getResponse() throws IOException {
			if (this.exception != null) {
				throw exception;
			}
			return this.response;
		}
		
	}

}
