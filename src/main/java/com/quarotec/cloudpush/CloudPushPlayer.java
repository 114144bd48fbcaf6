/*
 * Runs one media session. play() stores the request settings and starts a worker thread. That
 * thread posts a getProfileUrl JSON request listing the tracks, then opens a channel for each
 * registered track that the response names with a supported codec. The lock and its condition
 * guard the started flag, the settings and the callback: play() waits until the worker raises
 * started, and the worker waits until stop() or setDisconnect() lowers it. Session callbacks
 * report start, stop or failure, and the worker closes its active tracks on exit, while send()
 * forwards outgoing data to an active track.
 */
package com.quarotec.cloudpush;

import com.quarotec.cloudmedia.CloudMediaAudioTrackInfo;
import com.quarotec.cloudmedia.CloudMediaBufferFactory;
import com.quarotec.cloudmedia.CloudMediaException;
import com.quarotec.cloudmedia.CloudMediaHandshakeException;
import com.quarotec.cloudmedia.CloudMediaPlayer;
import com.quarotec.cloudmedia.CloudMediaRegistry;
import com.quarotec.cloudmedia.CloudMediaSessionCallback;
import com.quarotec.cloudmedia.CloudMediaTrackCallback;
import com.quarotec.cloudmedia.CloudMediaTrackInfo;
import com.quarotec.cloudmedia.CloudMediaVideoTrackInfo;
import com.quarotec.cloudtalk.CloudHostnameResolver;
import com.quarotec.cloudtalk.client.CloudTalkHttpHeaders;
import com.quarotec.cloudtalk.client.CloudTalkJsonClient;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudPushPlayer implements CloudMediaPlayer {

	protected Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Guards started, the session settings, the callback and the track registry; cond carries both
	 * the worker's start signal and the stop signal.
	 */
	private final Lock lock = new ReentrantLock();
	private final Condition cond = lock.newCondition();
	
	/**
	 * Tracks registered by name, in insertion order. Outside playback, this order becomes the
	 * order of the request's tracks array.
	 */
	private final LinkedHashMap<String, CloudPushTrack> tracks = new LinkedHashMap<String, CloudPushTrack>();
	// The worker fills and empties it while send() reads it from other threads.
	private final Map<String, CloudPushTrack> activeTracks = Collections.synchronizedMap(new LinkedHashMap<String, CloudPushTrack>());
	
	private final CloudMediaRegistry registry;
	private final String identifier;
	private final CloudHostnameResolver resolver;
	private final CloudTalkJsonClient client;
	private final CloudMediaBufferFactory factory;
	
	private CloudMediaSessionCallback callback;
	/**
	 * Set true by the worker when it begins, and set false by stop(), setDisconnect() or a
	 * failure. The worker's wait loop ends when it goes false.
	 */
	private boolean started = false;
	
	private URI url;
	private String uri, profile, authString, fileName;
	private String type;
	/**
	 * True when play() got a non-empty type. The request then carries type and filename and asks
	 * for the playback track names instead of the registered ones.
	 */
	private boolean isPlayBack=false;
	private Set<String> usages;
	/**
	 * Used both as the HTTP request timeout, after conversion to milliseconds, and as each track's
	 * connect timeout.
	 */
	private int timeoutInSeconds;
	
	public CloudPushPlayer(String identifier, CloudMediaRegistry registry, CloudHostnameResolver resolver,
			CloudTalkJsonClient client, CloudMediaBufferFactory factory) {
		super();
		this.registry = registry;
		this.identifier = identifier;
		this.resolver = resolver;
		this.client = client;		
		this.factory = factory;
	}

	public CloudMediaSessionCallback getSessionCallback() {
		lock.lock();
		try {
			return callback;
		} finally {
			lock.unlock();
		}
	}

	public void setSessionCallback(CloudMediaSessionCallback callback) {
		lock.lock();
		try {		
			this.callback = callback;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns false and keeps the existing track when the name is already registered.
	 */
	public boolean addTrack(String name, CloudMediaTrackCallback handler, boolean outgoing) {
		lock.lock();
		try {
			log.info("Adding track: " + name);
			if (tracks.containsKey(name)) {
				return false;
			}
			tracks.put(name, new CloudPushTrack(resolver, name, handler, outgoing));
			
			return true;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Only unregisters the track. A track that is active in a running session keeps its channel
	 * until the worker closes the active set.
	 */
	public boolean removeTrack(String name) {
		lock.lock();
		try {
			log.info("Removing track: " + name);
			return tracks.remove(name) != null;
		} finally {
			lock.unlock();
		}
	}
	
	public void removeAllTracks() {
		lock.lock();
		try {
			log.info("Removing all tracks.");
			tracks.clear();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Convenience form with no usages and an empty type, so the session is not a playback.
	 */
	public void play(List<InetAddress> inets, URI url, String uri, String profile, String authString, int timeoutInSeconds) {
		play(inets, url,uri, profile, null, authString, timeoutInSeconds, "", null);
	}
	
	/**
	 * Like the form above, but it sends usages and no profile.
	 */
	public void play(List<InetAddress> inets, URI url, String uri, Set<String> usages, String authString, int timeoutInSeconds) {
		play(inets, url,uri, null, usages, authString, timeoutInSeconds, "", null);
	}
	
	/**
	 * Throws IllegalStateException while a session runs. The type must be non-null because equals
	 * is called on it, and an empty type means normal streaming. This returns once the worker has
	 * started or died, not once tracks are set up, so the outcome arrives through the session
	 * callback.
	 */
	public void play(List<InetAddress> inets, URI url, String uri, String profile, Set<String> usages,
			String authString, int timeoutInSeconds, String type, String filename) {
		log.info("Playing: " + profile);

		lock.lock();
		try {
			if (started) {
				throw new IllegalStateException("Already started.");
			}
			
			this.url = url;
			this.uri = uri;
			this.profile = profile;
			this.usages = usages;
			this.authString = authString;
			this.timeoutInSeconds = timeoutInSeconds;
			if(type.equals(""))
				this.isPlayBack=false;
			else{
				this.isPlayBack=true;
				this.type=type;
			}
			this.fileName=filename;


			log.info("Starting client");
			// The worker runs runPlayer() and owns the whole session, from handshake to track
			// cleanup.
			Thread thread = new Thread(new PlayerRunnable());
			thread.setName(getClass().getName());
			thread.start();

			// Blocks until the worker sets started, so a stop() right after play() is not ignored
			// as "Not started". The timed await rechecks the flag every 500 ms, and ends once the
			// worker is gone, as it is when the session failed before play woke.
			while (!started && thread.isAlive()) {
				log.info("Awaiting for thread to start...");
				cond.await(500, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException ex) {
			// The interruption is rethrown unchecked, but the worker that was already started
			// keeps running.
			throw new RuntimeException("Interrupted.", ex);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Only lowers the flag and wakes the worker. The stopped callback and track closing happen
	 * later on the worker thread, so this returns before they finish.
	 */
	public void stop() {
		log.info("Stopping.");
		
		lock.lock();
		try {
			if (!started) {
				log.warn("Not started.");
				return;
			}
			
			log.info("Signaling to stop thread...");
			started = false;
			cond.signal();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * True from the worker's start until stop, disconnect or failure.
	 */
	public boolean getConnectState(){
		return started;
	}

	
	/**
	 * Same as stop(), but it reports whether a running session was signalled, returning false when
	 * none was started.
	 */
	public boolean setDisconnect(){
		lock.lock();
		try {
			if (!started) {
				log.warn("Not started.");
				return false;
			}
			
			log.info("Signaling to stop thread...");
			started = false;
			cond.signal();
		} finally {
			lock.unlock();
		}
		return true;
	}
	
	/**
	 * Returns false when no session runs or the track is not active, meaning the server did not
	 * confirm it. Otherwise the track's own checks decide. Holding the lock makes a concurrent
	 * stop wait until the send finishes.
	 */
	@Override
	public boolean send(String track, long ntp, long flowId, boolean firstBlock, boolean lastBlock, ByteBuffer data) { 
		lock.lock();
		try {
			if (!started) {
				log.warn("Not started.");
				return false;
			}
			
			CloudPushTrack activeTrack = activeTracks.get(track);
			if (activeTrack == null) {
				log.error("No such track or not active track: " + track);
				return false;
			}
			
			if (log.isTraceEnabled()) {
				log.trace("Sending " + data.remaining() + " bytes data to track: " + track);
			}
			
			return activeTrack.send(ntp, flowId, firstBlock, lastBlock, data);
		} finally {
			lock.unlock();
		}
	}
	
	private class PlayerRunnable implements Runnable {
		public void run() {
			runPlayer();
		}
	}
	
	/**
	 * The session settings are copied under the lock at entry, so later field writes do not affect
	 * this run, and the signal wakes play(). Any throwable during the handshake or while running
	 * is reported as a failure, and the outer finally closes every active track.
	 */
	protected void runPlayer() {
		
		final String authString;
		String profile;
		final Set<String> usages;
		final int timeoutInSeconds;	
		final String pbType;
		final String filename;

		lock.lock();
		try {
			started = true;
			authString = this.authString;
			profile = this.profile;
			usages = this.usages;
			timeoutInSeconds = this.timeoutInSeconds;
			pbType=this.type;
			filename=this.fileName;
			
			cond.signal();
		} finally {
			lock.unlock();
		}
		
		log.info("Get profile URLs...");

		// Cleared first so that the map holds only this session's tracks.
		activeTracks.clear();
		try {
			try {
				JSONArray title=new JSONArray();
				// Every registered track is made active up front. The ones the server does not set
				// up are closed and dropped further down.
				for (Map.Entry<String, CloudPushTrack> entry : tracks.entrySet()) {
					String name = entry.getKey();
					CloudPushTrack track = entry.getValue();
					
					JSONObject root = new JSONObject();
					root.put("name", name);
					
					title.put(root);
					
					activeTracks.put(name, track);
				}
				
				JSONObject message = new JSONObject();
				
				message.put("client", identifier);
				if(this.isPlayBack){
					if(this.type!=null)
					   message.put("type", pbType);
					
					if(filename!=null)
					   message.put("filename", filename);
					
					 // Playback always requests the fixed video and audio playback tracks
					 if(title!=null){
						 // The names collected above are replaced, but activeTracks still holds
						 // every registered track, so those the response does not set up get
						 // closed below.
						 JSONObject objVideo=new JSONObject();
						 objVideo.put("name","pb_video" );
						 
						 JSONObject objAudio=new JSONObject();
						 objAudio.put("name","pb_audio");
						 
						 title=new JSONArray();
						 title.put(objVideo);
						 title.put(objAudio);
						
						 }
				}
				
				if (profile != null) {
					message.put("profile", profile);
				}
				
				if (usages != null) {
					JSONArray array = new JSONArray();
					for (String usage : usages) {
						array.put(usage);
					}
					message.put("usages", array);
				}
			
				message.put("tracks", title);

				// The header names the call, version 1, and carries the auth string when one is
				// given. The same string is also sent as a Basic Authorization HTTP header.
				JSONObject header = new JSONObject();
				header.put("version", 1);
				header.put("name", "getProfileUrl");
				if (authString != null) {
					header.put("auth", authString);
				}
				
				JSONObject request = new JSONObject();
				request.put("namespace", "media");
				request.put("header", header);
				request.put("message", message);
				
				CloudTalkHttpHeaders headers = null;
				if (authString != null) {
					headers = new CloudTalkHttpHeaders();
					headers.put("Authorization", "Basic " + authString);
				}
				
				// Blocking POST to uri, not to the base url. The timeout is converted to
				// milliseconds, so 10 seconds becomes 10000.
				JSONObject response = client.execute("POST", uri, headers, request, timeoutInSeconds * 1000);
				
				message = response.getJSONObject("message");				
				JSONObject error = message.optJSONObject("error");
				// A server error object ends the handshake with its code, reason and optional
				// details, and the catch below reports it as a session failure.
				if (error != null) {
					throw new CloudMediaHandshakeException(error.getInt("code"), error.getString("reason"),
							error.optString("details"));
				}
				
				// The response profile replaces the requested one and is passed to
				// onSessionStarted. When it is absent, profile becomes null.
				profile = message.optString("profile", null);				
				// This local array shadows the field, which is why the lookup below uses
				// this.tracks.
				JSONArray tracks = message.getJSONArray("tracks");
				
				// Starts as every active track. Each track that is set up is removed, so whatever
				// remains gets closed afterwards.
				LinkedHashMap<String, CloudPushTrack> unused = new LinkedHashMap<String, CloudPushTrack>(activeTracks);
				for (int i = 0; i < tracks.length(); ++i) {
					JSONObject track = tracks.getJSONObject(i);
					String name = track.getString("name");				
					// Response names that were never registered are skipped.
					CloudPushTrack pushTrack = this.tracks.get(name);
					if (pushTrack == null) {
						log.warn("No such track: " + name);
						continue;
					}
					
					String encoding = track.getString("codec");					
					// Codecs without a registry type are skipped, and their track stays in unused.
					CloudMediaRegistry.Type mediaType = registry.getType(encoding);
					Set<String> mimeTypes = registry.getMimeTypes(encoding);
					if (mediaType == null) {
						log.warn("Unsupported format: " + encoding);
						continue;
					}
					
					CloudMediaTrackInfo trackInfo = new CloudMediaTrackInfo();
					// Video uses a 90000 clock and requires size and fps fields, whose absence
					// throws and fails the session. Audio uses an 8000 clock. Any other type keeps
					// a plain track info.
					switch (mediaType) {
					case VIDEO:
						CloudMediaVideoTrackInfo videoInfo = new CloudMediaVideoTrackInfo();
						videoInfo.setClock(90000);
						// A size of 1280x720 becomes width 1280 and height 720.
						videoInfo.setSize(convertToDimention(track.getString("size")));
						videoInfo.setFrameRate(new CloudMediaVideoTrackInfo.Fraction(track.getInt("fps"), 1));
						trackInfo = videoInfo;
						break;
					case AUDIO:
						CloudMediaAudioTrackInfo audioInfo = new CloudMediaAudioTrackInfo();
						audioInfo.setClock(8000);
						trackInfo = audioInfo;
						break;
					default:
						break;
					}
					
					// Optional fields default to a bitrate of 0, no config and a timeout of 0. The
					// timeout is passed to the channel connect in milliseconds.
					trackInfo.setFormat(encoding);
					trackInfo.setKiloBitsPerSeconds(track.optInt("bitrate", 0));
					trackInfo.setConfig(track.optString("cfg", null));
					trackInfo.setTimeout(track.optInt("timeout", 0));
					
					// Without an explicit url, the default is /profile/name, so profile main and
					// track video give /main/video.
					String url = track.optString("url", null);
					if (url == null) {
						log.warn("Track URL was not explicitly declared.");
						
						url = "/" + profile + "/" + name;
					}
					// A URL that does not start with a slash is used unchanged.
					if (url.startsWith("/")) {
						// Relative track URLs are resolved against the base URL
						String urlPrefix = this.url.toString();
						if (urlPrefix.endsWith("/")) {
							url = urlPrefix + url.substring(1);							
						} else {
							url = urlPrefix + url;
						}
					}
					
					// The track info must be set before open(), which reads its timeout.
					pushTrack.setTrackInfo(trackInfo);
					
					ByteBuffer buffer = factory.allocate(trackInfo);
					// Connects in the track's direction with a 2 second retry period and a 10
					// second maximum. open() throws if the track is already open.
					pushTrack.open(URI.create(url), mimeTypes, registry.getAnnotator(encoding),
							timeoutInSeconds, 2, 10, buffer);
					unused.remove(name);
					
					log.info("Setting up track: " + name);
					// Marks the track ready for send() and fires onTrackSetup.
					pushTrack.setup();
				}
				
				// Unconfirmed tracks are closed here so they are not left open. Removing them from
				// activeTracks keeps send() from reaching them and keeps the final cleanup from
				// closing them again.
				for (Map.Entry<String, CloudPushTrack> entry : unused.entrySet()) {
					log.warn("Closing track not supported: " + entry.getKey());
					entry.getValue().close();
					activeTracks.remove(entry.getKey());
				}
				
				// An empty active set means no track was set up, and this exception becomes
				// onSessionFailed.
				if (activeTracks.size() == 0) {
					log.error("No active track.");
					throw new CloudMediaException("No track was supported by server.");
				} else {
					
					lock.lock();
					try {
						// The callback runs while the lock is held. Because the lock is reentrant,
						// the callback may call send() or stop() on this thread.
						if (callback != null) {
							log.info("Dispatching session started: " + callback);
							callback.onSessionStarted(this, null, profile);
						}
					} finally {
						lock.unlock();
					}
					
					lock.lock();
					try {
						// The timed await rechecks started every second, so the loop also ends
						// without a signal.
						while (started) {
							cond.await(1, TimeUnit.SECONDS);
						}
					} finally {
						lock.unlock();
					}
					
					// Dispatched outside the lock, after started has gone false and before the
					// finally closes the tracks.
					if (callback != null) {
						log.info("Dispatching session stopped: " + callback);
						callback.onSessionStopped(this);
					}
				}
			} catch (Throwable ex) {
				// Catches any error, including errors from callbacks, marks the session stopped
				// and reports it. Nothing is rethrown, so the thread ends normally.
				log.error("Failed to play.", ex);
				lock.lock();
				try {
					started = false;
					if (callback != null) {
						log.info("Dispatching session failed: " + callback);
						callback.onSessionFailed(this, ex);
					}
				} finally {
					lock.unlock();
				}			
			}
		} finally {
			// Runs on every exit path. A track that fails to close is logged and the rest are
			// still closed, then the map is emptied so that send() finds nothing.
			log.warn("Closing all active tracks.");
			for (Map.Entry<String, CloudPushTrack> entry : activeTracks.entrySet()) {
				log.warn("Closing track: " + entry.getKey());
				CloudPushTrack track = entry.getValue();
				try {
					track.close();
				} catch (IOException ex) {
					log.error("Failed to close active track: " + entry.getKey(), ex);
				}
			}
			activeTracks.clear();
		}
	}

	/**
	 * Parses WIDTHxHEIGHT, so 640x480 gives 640 by 480. Anything other than two tokens throws
	 * ProtocolException, and non-numeric parts throw NumberFormatException.
	 */
	private CloudMediaVideoTrackInfo.Dimension convertToDimention(String string) throws ProtocolException {
		StringTokenizer st = new StringTokenizer(string, "x");
		if (st.countTokens() != 2) {
			throw new ProtocolException("Invalid size format: " + string);
		}
		return new CloudMediaVideoTrackInfo.Dimension(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
	}
	
}
