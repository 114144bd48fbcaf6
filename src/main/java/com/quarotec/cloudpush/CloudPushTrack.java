/*
 * Holds one named media track and its HTTP channel. open() creates a CloudPushChannel for incoming
 * data or a CloudHttpPushChannel for outgoing data, depending on the direction fixed at
 * construction. Track info must be set before open(), and setup() must follow open() before send()
 * accepts data. Incoming messages pass through the inner handler, which filters them by MIME type,
 * annotates them and hands the media to the track callback. close() reports teardown once and
 * releases the channel.
 */
package com.quarotec.cloudpush;

import com.quarotec.cloudmedia.CloudMediaAnnotator;
import com.quarotec.cloudmedia.CloudMediaPayload;
import com.quarotec.cloudmedia.CloudMediaTrackCallback;
import com.quarotec.cloudmedia.CloudMediaTrackInfo;
import com.quarotec.cloudtalk.CloudHostnameResolver;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.channel.CloudConnection;
import com.quarotec.cloudtalk.channel.CloudConnectionCallback;
import com.quarotec.cloudtalk.channel.CloudHttpPushChannel;
import com.quarotec.cloudtalk.channel.CloudTalkChannel;
import com.quarotec.cloudtalk.channel.CloudTalkChannelListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudPushTrack {
 
	protected Logger log = LoggerFactory.getLogger(getClass());

	private final ChannelHandler handler = new ChannelHandler();
	private final CloudHostnameResolver resolver;
	private final String name;
	private final CloudMediaTrackCallback callback;
	private final boolean outgoing;

	/**
	 * Only one of the two channels is created per open(), chosen by outgoing.
	 */
	private CloudPushChannel pullChannel;
	private CloudHttpPushChannel pushChannel;
	private CloudMediaTrackInfo trackInfo;
	private Set<String> mimeTypes;
	private CloudMediaAnnotator annotator;
	/**
	 * True from setup() until close(); open() resets it.
	 */
	private boolean setup;
	
	public CloudPushTrack(CloudHostnameResolver resolver, String name, CloudMediaTrackCallback callback, boolean outgoing) {
		super();
		this.resolver = resolver;
		this.name = name;
		this.callback = callback;
		this.outgoing = outgoing;
	}

	/**
	 * Throws IllegalStateException while either channel exists, and close() clears both so the
	 * track can be opened again. Timeouts come in seconds and are converted to milliseconds, so 5
	 * becomes 5000, and trackInfo must already be set.
	 */
	public void open(URI url, Set<String> mimeTypes, CloudMediaAnnotator annotator,
			int connectTimeoutInSeconds, int retryPeriodInSeconds, int maxRetryPeriodInSeconds,
			ByteBuffer buffer) throws CloudTalkException{
		if (pullChannel != null || pushChannel != null) {
			throw new IllegalStateException("Already open.");
		}
		
		this.mimeTypes = mimeTypes;
		this.annotator = annotator;
		
		if (!outgoing) {
			log.info("Opening incoming channel: " + url);
			// An incoming channel registers the handler both as the connection callback and as the
			// message listener.
			pullChannel = new CloudPushChannel(resolver, url);
			pullChannel.setCallback(handler);
			pullChannel.addListener(handler);
			pullChannel.connect(connectTimeoutInSeconds * 1000,
					trackInfo.getTimeout() * 1000,
					retryPeriodInSeconds, maxRetryPeriodInSeconds, buffer);
		} else {
			log.info("Opening outgoing channel: " + url);
			// An outgoing channel only gets the connection callback, since it receives no messages
			// here.
			pushChannel = new CloudHttpPushChannel(resolver, url, false);
			pushChannel.setCallback(handler);
			pushChannel.connect(connectTimeoutInSeconds * 1000,
					trackInfo.getTimeout() * 1000,
					retryPeriodInSeconds, maxRetryPeriodInSeconds);
		}
		
		setup = false;
	}

	/**
	 * Teardown is dispatched only when setup ran, and a failing callback is only logged so the
	 * channels still get closed. Channel close errors are wrapped in IOException.
	 */
	public void close() throws IOException {
		if (setup) {
			setup = false;
			if (callback != null) {
				try {
					log.info("Dispatching track teardown: " + callback);
					callback.onTrackTearDown(name);
				} catch (Exception ex) {
					log.error("Failed to dispatch track teardown: " + name, ex);
				}
			}
		}
		
		try {
			if (pullChannel != null) {
				pullChannel.close(false);
				// Clearing the field lets open() run again.
				pullChannel = null;
			}
			
			if (pushChannel != null) {
				pushChannel.close(false);
				pushChannel = null;
			}			
		} catch (CloudTalkException ex) {
			throw new IOException("Failed to close channel.", ex);
		}
	}

	/**
	 * Rejects data before setup() and on incoming tracks. The first MIME type of the set is sent,
	 * or null when the set is empty.
	 */
	public boolean send(long ntp, long flowId, boolean firstBlock, boolean lastBlock, ByteBuffer data) {
		if (!setup) {
			log.error("Not yet setup.");
			return false;
		}
		
		if (!outgoing) {
			log.error("Not outgoing track.");
			return false;			
		}
		
		return pushChannel.send("", "", "", mimeTypes.size() < 1 ? null : mimeTypes.iterator().next(),
				ntp, flowId, firstBlock, lastBlock, data);
	}

	public void setTrackInfo(CloudMediaTrackInfo trackInfo) {
		this.trackInfo = trackInfo;
	}

	public CloudMediaTrackInfo getTrackInfo() {
		return trackInfo;
	}

	/**
	 * Call after open(). A callback exception propagates to the caller, but setup is already true
	 * by then.
	 */
	public void setup() {
		setup = true;
		if (callback != null) {
			log.info("Dispatching track setup: " + callback);
			callback.onTrackSetup(name, trackInfo);			
		}
	}
	
	/**
	 * Connection events are only logged, while messages are checked and forwarded.
	 */
	private class ChannelHandler implements CloudConnectionCallback, CloudTalkChannelListener {
		
		public void onConnecting(CloudConnection conn, int nextRetryInSeconds) {
			log.warn("Connecting in " + nextRetryInSeconds  + " second(s).");
		}

		public void onConnected(CloudConnection conn, URI baseUrl) {
			log.warn("Connected: " + baseUrl);
		}

		public void onDisconnected(CloudConnection conn, Throwable caught) {
			log.warn("Disconnected. " + caught);
		}

		public void onMessageReceived(CloudTalkChannel channel, int length,
				InetAddress sourceAddress, InetAddress publicAddress, long flowId, String mimeType,
				long ntp, ByteBuffer buffer) {
			if (callback != null) {
				
				// With a MIME set present, a null or unlisted type drops the message. Only the
				// incoming type is lowercased before the lookup.
				if (mimeTypes != null) {
					if (mimeType == null || !mimeTypes.contains(mimeType.toLowerCase())) {
						log.warn("Unexpected MIME type: " + mimeType + " vs " + mimeTypes);
						return;
					}
				}

				try {
					// The packet notice carries the message length and the buffer's remaining
					// bytes before the payload is wrapped. Any exception from the callback or the
					// annotator is logged, and that message is dropped.
					callback.onTrackPacket(name, flowId, ntp, length, buffer.remaining());
					
					CloudMediaPayload media = new CloudMediaPayload(flowId, ntp, false, true, buffer);
					
					if (annotator != null) {
						annotator.annotate(media);
					}
					
					callback.onMedia(media);
				} catch (Exception ex) {
					log.error("Failed to dispatch media: " + name, ex);
				}
			}
		}
		
	}
	
}
