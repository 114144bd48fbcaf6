/*
 * A client that sends JSON requests by HTTP POST and matches replies that arrive on a channel by a
 * session id. start() registers a channel listener and launches a worker thread. The worker takes
 * queued requests, wraps each in a JSON envelope and records it in pendingRequests under a
 * five-character session. It then posts the envelope to /v1/send through a client cached per base
 * URI. ChannelHandler decrypts and parses replies, matches them by session, checks namespace,
 * version and command, and hands them to the callback; stop() fails whatever is still queued or
 * pending.
 */
package com.quarotec.cloudtalk;

import com.quarotec.cloudencrypt.CloudDataEncrypt;
import com.quarotec.cloudtalk.channel.CloudTalkChannel;
import com.quarotec.cloudtalk.channel.CloudTalkChannelListener;
import com.quarotec.cloudtalk.client.CloudTalkJsonClient;
import com.quarotec.cloudtalk.util.ByteBufferInputStream;
import org.json.JSONException;
import org.json.JSONObject;
import com.quarotec.json.JSONTokener;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudTalkClient {

	private static final String CLOUD_TALK_CONTENT_TYPE = "application/x-cloud-talk";
	protected static Logger log = LoggerFactory.getLogger(CloudTalkClient.class);
	/**
	 * Sentinel that stop() puts on the queue; runClient() compares each taken item to it by
	 * identity and leaves its loop on a match, so it is never sent or dispatched.
	 */
	private final CloudTalkPendingRequest EMPTY_REQUEST = new CloudTalkPendingRequest(null, null, null, null);
	private CloudTalkChannel channel;
	private ChannelHandler channelHandler = new ChannelHandler();
	private Lock lock = new ReentrantLock();
	/**
	 * Waiters on cond use a 500 ms timeout and recheck started, so they poll the flag rather than
	 * depend on a signal.
	 */
	private Condition cond = lock.newCondition();
	private boolean started = false;
	/**
	 * Makes stop()'s drain-clear-offer sequence atomic with respect to request()'s offer, so no
	 * new request slips in behind the sentinel.
	 */
	private Lock requestLock = new ReentrantLock();
	private BlockingQueue<CloudTalkPendingRequest> requests = new LinkedBlockingQueue<CloudTalkPendingRequest>();
	private Lock pendingLock = new ReentrantLock();
	/**
	 * Maps session to the request awaiting its reply; the worker, the channel listener, timer
	 * threads and stop() all use it, always under pendingLock.
	 */
	private HashMap<String, CloudTalkPendingRequest> pendingRequests = new HashMap<String, CloudTalkPendingRequest>();
	private HashMap<URI, CloudTalkJsonClient> clients = new HashMap<URI, CloudTalkJsonClient>();
	private String token;
	private String tokenTo;
	private String msgServer;
	private String auid;
	private String senderID;
	
	/**
	 * Only stores values; token becomes both the reply uid and the envelope token, and msgServer
	 * is sent as the reply server.
	 */
	public CloudTalkClient(CloudTalkChannel channel, String token, String tokenTo, String msgServer, String auid) {
		super();
		this.channel = channel;
		this.token = token;
		this.tokenTo = tokenTo;
		this.msgServer = msgServer;
		this.auid = auid;
	}

	/**
	 * The listener is added before the worker starts so no reply is missed. await() releases lock,
	 * which lets runClient() take it and set started. On interrupt the listener is removed, though
	 * the worker thread is already running.
	 */
	public void start() {
		lock.lock();
		try {
			if (started) {
				throw new IllegalStateException("Already started.");
			}
			log.info("Starting.");
			channel.addListener(channelHandler);
			Thread thread = new Thread(new ClientRunnable());
			thread.setName(getClass().getName());
			thread.start();
			try {
				while (!started) {
					log.info("Awaiting for thread to start.");
					cond.await(500, TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException e) {
				log.warn("Interrupted.", e);
				channel.removeListener(channelHandler);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Order matters: queued requests are failed first, then stop waits for the worker to finish
	 * its current request, then everything still pending is failed with the same
	 * InterruptedIOException.
	 */
	public void stop() {
		lock.lock();
		try {
			if (!started) {
				throw new IllegalStateException("Not started.");
			}
			log.info("Stopping.");
			Iterator<CloudTalkPendingRequest> iterator;

			ArrayList<CloudTalkPendingRequest> requests = new ArrayList<CloudTalkPendingRequest>();
			InterruptedIOException exception = new InterruptedIOException();
			requestLock.lock();
			try {
				requests.addAll(this.requests);
				this.requests.clear();
				// Offered after clear() so the sentinel is the next item the worker takes.
				this.requests.offer(EMPTY_REQUEST);
				iterator = requests.iterator();
				while (iterator.hasNext()) {
					CloudTalkPendingRequest request = (CloudTalkPendingRequest) iterator.next();
					request.dispatch(exception);
				}
			} finally {
				requestLock.unlock();
			}
			try {
				while (started) {
					log.info("Awaiting for thread to stop.");
					cond.await(500, TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException e) {
				log.warn("Interrupted.", e);
			}
			pendingLock.lock();
			try {
				// The values are copied because dispatch() calls remove(), which deletes from this
				// same map; the reentrant pendingLock lets remove() lock again inside this block.
				iterator = new ArrayList<CloudTalkPendingRequest>(pendingRequests.values()).iterator();
				while (iterator.hasNext()) {
					CloudTalkPendingRequest request = (CloudTalkPendingRequest) iterator.next();
					try {
						request.dispatch(exception);
					} catch (Exception e) {
						log.error("Failed to abort request.", e);
					}
				}
				pendingRequests.clear();
			} finally {
				pendingLock.unlock();
			}
			channel.removeListener(channelHandler);
			clients.clear();
		} finally {
			lock.unlock();
		}
	}
	CloudTalkPendingRequest mCloudTalkPendingRequest;
	/**
	 * Stores a fallback that only receives replies whose session matches no pending request; it is
	 * never queued or sent.
	 */
	public void setCallback(URI baseUrl, String destination, CloudTalkRequest request, CloudTalkCallback callback) {
		mCloudTalkPendingRequest = new CloudTalkPendingRequest(callback, baseUrl, destination, request);
	}
	
	/**
	 * Only enqueues; the callback fires later on the worker, listener or timer thread. Throws
	 * IllegalStateException before start() or after stop().
	 */
	public void request(URI baseUrl, String destination, CloudTalkRequest request, CloudTalkCallback callback) {
		lock.lock();
		try {
			if (!started) {
				throw new IllegalStateException("Not started.");
			}
			requestLock.lock();
			try {
				log.warn("Offering request...");
				requests.offer(new CloudTalkPendingRequest(callback, baseUrl, destination, request));
			} finally {
				requestLock.unlock();
			}
		} finally {
			lock.unlock();
		}
	}

	private class ClientRunnable implements Runnable {

		public void run() {
			runClient();
		}
	}

	/**
	 * Setting started under lock is the signal start() waits for; the finally block clears it,
	 * which stop() waits for.
	 */
	private void runClient() {
		lock.lock();
		try {
			started = true;
		} finally {
			lock.unlock();
		}

		try {
			while (true) {
				log.warn("ctysdk Taking request...1");
				CloudTalkPendingRequest pending = requests.take();
				if (pending == EMPTY_REQUEST) {
					log.warn("Requested to stop.");
					break;
				}
				log.warn("Processing request...");
				log.warn("ctysdk Taking request...2");
				CloudTalkRequest req = pending.getRequest();
				// The first five characters of a random UUID, e.g. "3f2a9" from "3f2a9c1e-...";
				// replies are matched on this string alone.
				String session = UUID.randomUUID().toString().substring(0, 5);
				JSONObject reply, data;
				try {
					log.warn("ctysdk Taking request...3");

					JSONObject header = new JSONObject();
					header.put("version", req.getVersion());
					header.put("name", req.getCommand());
					header.put("session", session);
					if( req.getAuthString() != null )
					{
						header.put("auth", req.getAuthString());
					}
					reply = new JSONObject();
					reply.put("server", msgServer);
					reply.put("uid", token);
					header.put("reply", reply);
					data = new JSONObject();
					data.put("namespace", req.getNamespace());
					data.put("header", header);
					data.put("message", req.getMessage());
					data.put("type", "android");
					data.put("token", token);
					data.put("tokenTo", tokenTo);
					data.put("auid", auid);
					data.put("address", "");
				} catch (Exception e) {
					log.error("Failed to prepare request.", e);
					pending.dispatch(e);
					log.warn("ctysdk Taking request...4");
					continue;
				}
				// Registered before the POST so that a reply arriving quickly still finds its
				// session. The timer also starts here, so it covers both send and reply; for
				// example 30 seconds becomes 30000 ms.
				pendingLock.lock();
				try {
					pending.setSession(session);
					pending.setTimeout(req.getTimeoutInSeconds() * 1000);
					pendingRequests.put(session, pending);
				} finally {
					pendingLock.unlock();
				}
				log.warn("ctysdk Taking request...5");
				// The message carries tokens and the auth string, so only its routing is logged
				log.info("ctysdk Sending message: " + req.getNamespace() + "/" + req.getCommand() + " session " + session);
				try {
					CloudTalkJsonClient client = clients.get(pending.getBaseUrl());
					if (client == null) {
						log.error("/send url: (client == null)" + pending.getBaseUrl().toString());
						
						client = new CloudTalkJsonClient(pending.getBaseUrl());
						clients.put(pending.getBaseUrl(), client);
					}
					else{
						log.error("/send url: (client != null)" + pending.getBaseUrl().toString());
					}

					String path = "/v1/send";
					// The returned status is only logged; the request stays pending until a reply,
					// its timeout or stop().
					int status = client._execute("POST",
							path,
							null,
							CLOUD_TALK_CONTENT_TYPE,
							data,
							true,
							false,
							req.getTimeoutInSeconds() * 1000
							);
					log.debug("cty /v1/send: " + status);
					log.warn("ctysdk Taking request...6:" + status);
				} catch (Exception e) {
					log.error("Failed to send request.", e);
					if (pending != null) {
						pending.dispatch(e);
					}
				}
			}
		} catch (InterruptedException e) {
			log.warn("Interrupted.", e);
		} finally {
			lock.lock();
			try {
				started = false;
			} finally {
				lock.unlock();
			}
		}
	}

	private class ChannelHandler implements CloudTalkChannelListener {

		public void onMessageReceived(CloudTalkChannel channel,
				int messageSize, InetAddress sourceAddress,
				InetAddress publicAddress, long sequence, String mimeType,
				long timestamp, ByteBuffer payload) {
			// Any other MIME type is logged and ignored.
			if (mimeType.equals(CLOUD_TALK_CONTENT_TYPE)) {
				try {
					byte[] bytes = new byte[payload.remaining()];
					// Reads through a duplicate so the caller's buffer position is left unchanged.
					payload.duplicate().get(bytes);
					byte[] decrypt = CloudDataEncrypt.DecryptAES(bytes);
					JSONObject data = new JSONObject(new JSONTokener(new ByteBufferInputStream(ByteBuffer.wrap(decrypt))));
					log.info("Message received: " + data);
					JSONObject header = data.getJSONObject("header");
					JSONObject message = data.getJSONObject("message");
					pendingLock.lock();
					CloudTalkPendingRequest request;
					try {
						// Removing the session means a second reply for it finds nothing and falls
						// through to the fallback callback.
						request = pendingRequests.remove(header.getString("session"));
						if (request == null) {
							log.warn("No such session: " + header.getString("session"));
							CloudTalkResponse req = new CloudTalkResponse();
							req.setMessage(message);
							req.setOutgoingAddress(publicAddress);
							req.setSourceAddress(sourceAddress);
							// Only a callback set for such messages gets them; a reply to another
							// client's request, or one that came after its timeout, goes nowhere.
							if (mCloudTalkPendingRequest != null)
								mCloudTalkPendingRequest.dispatch(req);
							return;
						}
					} catch (Exception e) {
						// Failures while matching the session drop the message silently
						return;
					} finally {
						pendingLock.unlock();
					}
					// On a mismatch below, the request has already left the map but its timer
					// still runs, so the caller later receives the timeout error instead.
					CloudTalkRequest req = request.getRequest();
					if (!req.getNamespace().equals(data.getString("namespace"))) {
						log.warn("Namespace mismatched: '" + req.getNamespace() + "' vs '" + data.getString("namespace") + "'");
						return;
					}
					// Compared as an int, so a header version that is not numeric raises
					// JSONException and is logged as an invalid format.
					if (req.getVersion() != header.getInt("version")) {
						log.warn("Version mismatched: " + req.getVersion() + " vs " + header.getString("version"));
						return;
					}
					if (!req.getCommand().equals(header.getString("name"))) {
						log.warn("Command mismatched: '" + req.getCommand() + "' vs '" + header.getString("name") + "'");
						return;
					}
					CloudTalkResponse response = new CloudTalkResponse();
					response.setMessage(message);
					response.setOutgoingAddress(publicAddress);
					response.setSourceAddress(sourceAddress);
					request.dispatch(response);
				} catch (JSONException e) {
					log.error("Invalid message format.", e);
				}
			} else {
				log.warn("Skipping message: " + mimeType);
			}
		}
	}

	/**
	 * Holds one request's callback and routing plus the session and timer assigned by the worker.
	 */
	private class CloudTalkPendingRequest {

		private final CloudTalkCallback callback;
		private final URI baseUrl;
		private final String destination;
		private final CloudTalkRequest request;
		private String session;
		private Timer timer;

		public CloudTalkPendingRequest(CloudTalkCallback callback, URI baseUrl, String destination, CloudTalkRequest request) {
			super();
			this.callback = callback;
			this.baseUrl = baseUrl;
			this.destination = destination;
			this.request = request;
		}

		public void setSession(String session) {
			this.session = session;
		}

		/**
		 * Each call creates its own Timer; on expiry it reports a SocketTimeoutException whose
		 * message is the timeout, e.g. "30000 ms".
		 */
		public void setTimeout(final long timeout) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					dispatch(new SocketTimeoutException(timeout + " ms"));
				}
			}, timeout);
		}

		public URI getBaseUrl() {
			return baseUrl;
		}

		public String getDestination() {
			return destination;
		}

		public CloudTalkRequest getRequest() {
			return request;
		}

		/**
		 * Called first by both dispatch methods; a request without a session removes nothing.
		 */
		private void remove() {
			if (timer != null) {
				timer.cancel();
			}
			pendingLock.lock();
			try {
				pendingRequests.remove(session);
			} finally {
				pendingLock.unlock();
			}
		}

		/**
		 * Exceptions from the callback are logged and swallowed so the calling thread keeps
		 * running.
		 */
		public void dispatch(CloudTalkResponse response) {
			remove();
			try {
				callback.onResponse(request, response);
			} catch (Exception e) {
				log.error("Failed to dispatch response.", e);
			}
		}

		public void dispatch(Throwable caught) {
			remove();
			try {
				callback.onError(request, caught);
			} catch (Exception e) {
				log.error("Failed to dispatch error.", e);
			}
		}
	}
}
