/*
 * Runs one relay media session per play() call. play() stores the session parameters and starts a
 * worker thread, then waits until that thread reports it has started. When a relay server URL is
 * set, the worker registers the outgoing tracks with the relay server's addRelay endpoint to get
 * one key per track. It then sends a startRelay handshake over the messaging client and opens each
 * track the reply accepts: incoming tracks against the reply's server URL, outgoing ones against
 * the relay server's /v1/relay. The worker then waits until stop() or setDisconnect() clears the
 * started flag, closes the active tracks, sends stopRelay and deletes the relay. The lock field
 * guards the started flag, the callback and the track registry; responseLock guards the handshake
 * result that ResponseHandler hands to the worker.
 */
package com.quarotec.cloudrelay;

import com.quarotec.cloudencrypt.CloudDataEncrypt;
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
import com.quarotec.cloudtalk.CloudServerResolver;
import com.quarotec.cloudtalk.CloudTalkCallback;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.CloudTalkResponse;
import com.quarotec.cloudtalk.client.CloudTalkJsonClient;
import com.quarotec.cloudtalk.client.CloudTalkRegistration;
import com.quarotec.cloudtalk.util.HttpHelper;
import com.quarotec.cloudtalk.util.UrlQueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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

/**
 * Holds one session's state across three kinds of threads: the caller of play(), stop() and
 * send(), the worker started by play(), and the messaging client's callback thread.
 */
public class CloudRelayPlayer implements CloudMediaPlayer {

    protected Logger log = LoggerFactory.getLogger(getClass());
    private final String identifier;
    private final CloudMediaRegistry registry;
    private final CloudHostnameResolver resolver;
    private final CloudServerResolver serverResolver;
    /**
     * Guards started, callback and the tracks map; cond carries both the worker's start signal to
     * play() and the stop signal to the worker.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition cond = lock.newCondition();
    /**
     * Set true by the worker as its first step, and cleared by stop(), setDisconnect() or the
     * worker's own failure path; the worker waits on it between the handshake and teardown.
     */
    private boolean started = false;
    private final List<InetAddress> addresses = new ArrayList<InetAddress>();
    private URI messagingUrl;
    private String destination;
    private String profile;
    private Set<String> usages;
    private String authString;
    private int timeoutInSeconds;
    /**
     * Registered tracks in insertion order, which is also the order they are listed in the
     * handshake; the talk track's key is "talk" followed by the time field.
     */
    private final LinkedHashMap<String, CloudRelayTrack> tracks = new LinkedHashMap<String, CloudRelayTrack>();
    // Filled by the player thread, read by send() and emptied by stop() from other threads.
    private final Map<String, CloudRelayTrack> activeTracks = Collections.synchronizedMap(new LinkedHashMap<String, CloudRelayTrack>());
    private CloudMediaSessionCallback callback;
    /**
     * responseLock, responseCond, response and responseError form a one-shot handoff: the worker
     * clears the two result fields, sends the handshake, then sleeps until ResponseHandler fills
     * one of them.
     */
    private final Lock responseLock = new ReentrantLock();
    private final Condition responseCond = responseLock.newCondition();
    private CloudTalkResponse response;
    private Throwable responseError;
    private boolean deprecatedArchitecture = false;
    private String auid;
    private String cuid;
    private String relayToken;
    // extra stuff for relay
    private final CloudTalkRegistration registration;
    private String relayServerName;
    private String relayServerURL;
    /**
     * The worker sets this copy of the stop request only after its stop wait ends, so stop() and
     * setDisconnect() can resend stopRelay with the same keys.
     */
    JSONObject gl_stopRequest = null;
    /**
     * The relay server client the worker created, which setDisconnect() reuses for delRelay; it
     * stays null when no relay URL is set or the URL fails to parse.
     */
    CloudTalkJsonClient gl_jsonClient = null;
    private final CloudTalkClient client;
    private final CloudMediaBufferFactory factory;
    /**
     * Media name to key, as returned by addRelay; setDisconnect() checks only whether it is
     * non-empty before deleting the relay.
     */
    HashMap<String, String> gl_outgoingTrackKeys;
    /**
     * Overwritten by each addRelay entry, so it holds the last entry's key, and delRelay sends
     * only that one.
     */
    private String key;
    /**
     * The last track set up by the handshake loop; setDisconnect() closes only this track itself.
     */
    CloudRelayTrack gl_track;
    private long time; // used in the talk track names

    public CloudRelayPlayer(String identifier, 
                            CloudMediaRegistry registry,
                            CloudHostnameResolver resolver,
                            CloudServerResolver serverResolver,
                            String auid,
                            CloudTalkRegistration registration,
                            String cuid,
                            String token,
                            String relayServerName,
                            String relayServerURL,
                            CloudTalkClient client, CloudMediaBufferFactory factory) {
        this.identifier = identifier;
        this.registry = registry;
        this.resolver = resolver;
        this.serverResolver = serverResolver;
        this.auid = auid;
        this.cuid = cuid;
        this.registration = registration;
        this.relayServerName = relayServerName;
        this.relayServerURL = relayServerURL;
        this.client = client;
        this.factory = factory;
        this.relayToken = token;

        // Taken once here, so addTrack(), send(), the handshake loop and the relay media name all
        // use the same suffix; with time 123 the talk track is stored, looked up and registered as
        // "talk123".
        time = System.currentTimeMillis();
    }

    public boolean isDeprecatedArchitecture() {
        return deprecatedArchitecture;
    }

    public void setDeprecatedArchitecture(boolean deprecatedArchitecture) {
        this.deprecatedArchitecture = deprecatedArchitecture;
    }

    @Override
    public CloudMediaSessionCallback getSessionCallback() {
        // Read under the lock that setSessionCallback() writes under, so the worker's dispatch
        // sees a complete assignment.
        lock.lock();
        try {
            return callback;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setSessionCallback(CloudMediaSessionCallback callback) {
        lock.lock();
        try {
            this.callback = callback;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false when the name is already a key. Tracks must be registered before play(),
     * because the worker reads this map once to build the addRelay list and the handshake.
     */
    public boolean addTrack(String name, CloudMediaTrackCallback handler, boolean outgoing) {
        lock.lock();
        try {
            log.info("Adding track: " + name);
            if (tracks.containsKey(name)) {
                return false;
            }
            else if(name.equals("talk")) {
            	// the talk track is stored under a time-suffixed name
            	tracks.put(name + time, new CloudRelayTrack(resolver, name + time, handler, outgoing));
            }
            else {
                // Each track gets the shared hostname resolver plus its own handler and direction.
                tracks.put(name, new CloudRelayTrack(resolver, name, handler, outgoing));
            }
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Removes by exact key, so the talk track is removed by its time-suffixed name. Tracks already
     * copied into activeTracks by a running worker stay there.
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
     * Delegates with usages null, type "" and filename null.
     */
    @Override
    public void play(List<InetAddress> addresses, URI messagingUrl, String destination,
                     String profile, String authString, int timeoutInSeconds) {
        this.play(addresses, messagingUrl, destination, profile, null, authString, timeoutInSeconds, "", null);
    }

    /**
     * Delegates with profile null, type "" and filename null.
     */
    @Override
    public void play(List<InetAddress> addresses, URI messagingUrl, String destination,
                     Set<String> usages, String authString, int timeoutInSeconds) {
        this.play(addresses, messagingUrl, destination, null, usages, authString, timeoutInSeconds, "", null);
    }

    /**
     * Throws IllegalStateException if a session is still marked started. The parameters are stored
     * under the lock before the thread starts, so the worker's copy under the same lock sees all
     * of them.
     */
    @Override
    public void play(List<InetAddress> addresses, URI messagingUrl, String destination, 
                     String profile, Set<String> usages, String authString, int timeoutInSeconds,String type , String filename ) {
        log.info("Playing: " + profile);
        lock.lock();
        try {
            if (started) {
                throw new IllegalStateException("Already started.");
            }
            this.addresses.clear();
            this.addresses.addAll(addresses);
            this.messagingUrl = messagingUrl;
            this.destination = destination;
            this.profile = profile;
            this.usages = usages;
            this.authString = authString;
            this.timeoutInSeconds = timeoutInSeconds;
            // start new thread
            log.info("Starting client");
            // One new thread per play(); the worker runs the whole session, from handshake to
            // teardown, on it.
            Thread thread = new Thread(new PlayerRunnable());
            thread.setName(getClass().getName());
            thread.start();
            // wait for started, or for the end of a worker whose session failed before this woke
            while (!started && thread.isAlive()) {
                log.info("Awaiting for thread to start...");
                // await releases the lock, which lets the worker take it to set started. The 500
                // ms bound rechecks isAlive, so play() returns even if the worker exits without a
                // signal.
                cond.await(500, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException ex) {
            // An interrupt while waiting is turned into an unchecked exception, and the worker
            // thread keeps running.
            throw new RuntimeException("Interrupted.", ex);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        log.info("Stopping.");
        lock.lock();
        try {
            // Cleared before the signal and under the lock, so the worker's while loop sees false
            // when it wakes and proceeds to teardown.
            started = false;
            cond.signal();
        } finally {
            lock.unlock();
        }
        // close active tracks
        log.warn("Closing all active tracks.");
        // The player thread closes the same map when its wait ends, so each side holds the map
        // while it closes and clears it, and the later one finds it empty.
        synchronized (activeTracks) {
            for (Map.Entry<String, CloudRelayTrack> entry : activeTracks.entrySet()) {
                log.warn("Closing track: " + entry.getKey());
                CloudRelayTrack track = entry.getValue();
                try {
                    track.close();
                } catch (IOException ex) {
                    log.error("Failed to close active track: " + entry.getKey(), ex);
                }
            }
            activeTracks.clear();
        }
        // send stop
        log.info("Sending stop request...");
        // gl_stopRequest is set only once the worker's wait has ended, so this sends stopRelay
        // only when that point was reached.
        if (gl_stopRequest != null) {
            // The reply goes to a ResponseHandler, which leaves the handshake's response fields
            // alone.
            client.request(messagingUrl, destination, new CloudTalkRequest("media", 1, "stopRelay", authString, gl_stopRequest, timeoutInSeconds), new ResponseHandler());
        } else log.debug("stopRequest is null");
    }

    /**
     * Returns the started flag, which is true from the worker's first step until a stop or failure
     * clears it.
     */
    public boolean getConnectState() {
        return started;
    }

    /**
     * Under the lock it clears started, closes gl_track and wakes the worker. It then sends
     * stopRelay when a stop request exists, and asks the relay server to delete the relay when
     * addRelay returned keys. It returns true.
     */
    public boolean setDisconnect() {
        lock.lock();
        try {
            if (!started) {
                log.warn("Not started.");
            } else {
                log.info("Signaling to stop thread...");
                started = false;
                try {
                    // Closes only the last track set up; the worker's teardown closes whatever
                    // remains in activeTracks.
                    gl_track.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error("IOException: " + e.toString());
                }
                cond.signal();
                
            }
        } catch (Throwable t) {
        } 
        // send stop
        if (gl_stopRequest != null) {
            client.request(messagingUrl, destination, new CloudTalkRequest("media", 1, "stopRelay", authString, gl_stopRequest, timeoutInSeconds), new ResponseHandler());
        } else log.warn("stopRequest is null");
        // delete relay
        if(gl_jsonClient != null && gl_outgoingTrackKeys.size() > 0){
        String uri = "/v1/delRelay";
        JSONObject data = new JSONObject();
        try {
            data.put("token", relayToken);
            data.put("key", key);
        } catch (JSONException e) {
            try {
                throw new CloudTalkException("Failed to prepare request.", e);
            } catch (CloudTalkException e1) {
                e1.printStackTrace();
                log.warn("CloudTalkException: " +  e1.toString());
            }
        }
        try {
            // The timeout goes to the relay client in milliseconds: 10 seconds becomes 10000.
            gl_jsonClient.execute("POST", uri, data, timeoutInSeconds * 1000);
        } catch (CloudTalkException e) {
            log.error("Failed to delete relay.", e);
        }
        }

        lock.unlock();
        return true;
    }

    /**
     * Returns false when no session is started or the track is not active, and otherwise returns
     * the track's own send result. The lock is held for the whole call, so send calls are
     * serialized with stop()'s flag change.
     */
    @Override
    public boolean send(String trackName, long timestamp, long sequence,
                        boolean started, boolean interleaved, ByteBuffer data) {
        lock.lock();
        try {
            if (!this.started) {
                log.warn("Not started.");
                return false;
            }
            // The talk track is looked up under its name plus the time suffix, the key addTrack()
            // uses for it; every other track under its own name.
            CloudRelayTrack track = activeTracks.get(trackName.equals("talk") ? trackName + time : trackName);
            if (track == null) {
                log.error("No such track or not active track: " + trackName);
                return false;
            }
            if (log.isTraceEnabled()) {
                log.trace("Sending " + data.remaining() + " bytes data to track: " + trackName);
            }
            // The caller's started argument is passed through to the track and is separate from
            // this player's started flag.
            return track.send(timestamp, sequence, started, interleaved, data);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Worker body for one session: addRelay, then the startRelay handshake and track setup, then
     * the stop wait, then teardown. Every failure is caught here and reported through
     * onSessionFailed.
     */
    protected void runPlayer() {
        JSONObject stopRequest = null;
        // clone parameters
        String destination;
        String authString;
        String profile;
        Set<String> usages;
        int timeoutInSeconds;
        lock.lock();
        try {
            // started is set and signaled at once, so play() returns before the handshake; later
            // failures reach the caller only through the callback.
            started = true;
            // Parameters are copied under the lock, so the rest of the session works from one
            // consistent set.
            destination = this.destination;
            authString = this.authString;
            profile = this.profile;
            usages = this.usages;
            timeoutInSeconds = this.timeoutInSeconds;
            cond.signal();
        } finally {
            lock.unlock();
        }
        log.info("Sending play request");
        // clear active tracks
        activeTracks.clear();
        CloudTalkJsonClient jsonClient = null;
        // An empty relayServerURL skips the relay client, so no outgoing keys are fetched and
        // outgoing tracks are later skipped as keyless.
        if(!relayServerURL.equals("")){
            try {
            	log.debug("Relay server: " + relayServerURL);
                jsonClient = new CloudTalkJsonClient(new URI(relayServerURL));
            } catch (URISyntaxException e) {
                // A malformed URL leaves jsonClient null, which skips addRelay and delRelay.
                e.printStackTrace();
            }
            gl_jsonClient = jsonClient;
        }
        HashMap<String, String> outgoingTrackKeys = new HashMap<>(tracks.size());
        gl_outgoingTrackKeys = new HashMap<>(tracks.size());
        CloudRelayTrack track;
        try {
        	
            // get outgoing keys only if the relay server is set
            List<String> outgoingTracks = new ArrayList<>();
            // Gathers outgoing track names as stored, so the talk track is registered with its
            // time suffix.
            for(Map.Entry<String, CloudRelayTrack> entry : tracks.entrySet()){
                String trackName = entry.getKey();
                if(entry.getValue().isOutgoing())outgoingTracks.add(trackName);
            }
            // addRelay runs only when there is a relay client and at least one outgoing track.
            if(jsonClient != null && outgoingTracks.size() > 0){
                String uri = "/v1/addRelay";
                JSONObject data = new JSONObject();
                ArrayList<String> mediaNames = new ArrayList<>();
            	log.debug("Relay server token set: " + (relayToken != null));
            	log.debug("Relay server auid: " + auid);
            	log.debug("Relay server cuid: " + cuid);
                try {
                    data.put("type", "android");
                    data.put("token", relayToken);
                    data.put("auid", auid);
                    data.put("cuid", cuid);
                    for(String name : outgoingTracks){
                        mediaNames.add(name);
                    }
                    data.put("media", new JSONArray(mediaNames));
                } catch (JSONException e) {
                    throw new CloudTalkException("Failed to prepare request.", e);
                }
                // The reply's relay array maps each media name to a key. For entries video/k1 then
                // talk123/k2, both names get keys and the key field ends as k2.
                JSONObject res = jsonClient.execute("POST", uri, data, timeoutInSeconds * 1000);
                JSONArray jsaRel = res.getJSONArray("relay");
                
                for (int i = 0; i < jsaRel.length(); i++) {
                    JSONObject jActual = jsaRel.getJSONObject(i);
                    outgoingTrackKeys.put(jActual.getString("media"), jActual.getString("key"));
                	gl_outgoingTrackKeys.put(jActual.getString("media"), jActual.getString("key"));
                	key = jActual.getString("key");
             			
                }
                
            }
            // create tracks array
            JSONArray tracks = new JSONArray();
            // Builds the handshake's track list. A name containing "talk" is sent as plain "talk".
            // Each listed track is also put into activeTracks under its stored name.
            for (Map.Entry<String, CloudRelayTrack> entry : this.tracks.entrySet()) {
                String trackName = entry.getKey();
                track = entry.getValue();
                JSONObject cons = new JSONObject();
                if(trackName.contains("talk"))
                   cons.put("name", "talk");
                else
                cons.put("name", trackName);
                // Outgoing tracks carry the relay server name and their key. One without a key is
                // left out of the request and never becomes active.
                if(track.isOutgoing()){
                    String trackKey = outgoingTrackKeys.get(trackName);
                    if(trackKey == null){
                        log.warn("No key for outgoing track: " + trackName);
                        continue;
                    }
                    cons.put("server", relayServerName );
                    cons.put("key", trackKey);
                }
                tracks.put(cons);
                activeTracks.put(trackName, track);
            }
            // create message
            JSONObject message = new JSONObject();
            // Carries the client identifier, the optional profile and usages, and the track list.
            message.put("client", identifier);
            if (profile != null) {
                message.put("profile", profile);
            }
            if (usages != null) {
                JSONArray usagesArray = new JSONArray();
                for (String usage : usages) {
                    usagesArray.put(usage);
                }
                message.put("usages", usagesArray);
            }
            message.put("tracks", tracks);
            // send request synchronously
            CloudTalkResponse res;
            // The lock is held from clearing the result fields until await releases it. A handler
            // that fires quickly therefore blocks until the worker is waiting, so its signal
            // cannot be lost.
            responseLock.lock();
            try {
                log.warn("Starting media handshake.");
                // The results are cleared before the request, because a leftover value from an
                // earlier handshake would otherwise end the wait below at once.
                response = null;
                responseError = null;
                
                if(client == null){
                	log.error("client == null");
                }
                if (messagingUrl == null) {
                	log.error("messagingUrl == null");
                } else {
                	log.debug("relay: messagingUrl: " + messagingUrl.toString());
                }
                if (destination == null) {
                	log.error("destination == null");
                } else {
                	log.debug("relay: destination: " + destination);
                }
            	
                // Replies and errors reach ResponseHandler, which fills response or responseError.
                client.request(messagingUrl, destination, new CloudTalkRequest("media", 1, "startRelay", authString, message, timeoutInSeconds), new ResponseHandler());
                // The loop rechecks both fields, so a spurious wakeup goes back to waiting.
                while (response == null && responseError == null) {
                    log.info("Awaiting for handshake response...");
                    responseCond.await();
                }
                if (responseError != null) {
                    // A transport error is rethrown into the catch below, which reports the
                    // session as failed.
                    throw responseError;
                }
                res = response;
            } finally {
                responseLock.unlock();
            }
            // process play response
            JSONObject rejson = res.getMessage();
            // An error object in the reply becomes a CloudMediaHandshakeException carrying its
            // code, reason and optional details.
            JSONObject error = rejson.optJSONObject("error");
            if (error != null) {
                throw new CloudMediaHandshakeException(error.getInt("code"), error.getString("reason"), error.optString("details"));
            }             
            // The server's profile, or null, replaces the requested one and is passed to
            // onSessionStarted.
            profile = rejson.optString("profile", null);
            String serverurl = rejson.optString("server", null);
            // The server URL is optional; incoming tracks fall back to messagingUrl when it is
            // absent.
            URI serverUrl = serverurl == null ? null : new URI(serverurl);
            
            tracks = rejson.getJSONArray("tracks");
            ArrayList<String> trackKeys = new ArrayList<String>(tracks.length());
            // Starts as a copy of the active tracks; each track the reply accepts is removed, and
            // whatever is left is closed after the loop.
            LinkedHashMap<String, CloudRelayTrack> unusedTracks = new LinkedHashMap<String, CloudRelayTrack>(activeTracks);
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject trackInfo = tracks.getJSONObject(i);
                String trackName = trackInfo.getString("name");
                // The reply names the talk track "talk", so it is mapped back to its time-suffixed
                // key.
                if(trackName.equals("talk")) 	track = this.tracks.get(trackName + time);
                else track = this.tracks.get(trackName);
                if (track == null) {
                    log.warn("No such track: " + trackName);
                    continue;
                }
                String mimeType = trackInfo.getString("codec");
                // A codec the registry has no type for is skipped, so its track stays unused and
                // is closed below.
                CloudMediaRegistry.Type mediaType = registry.getType(mimeType);
                Set<String> jmimeTypes = registry.getMimeTypes(mimeType);
                if (mediaType == null) {
                    log.warn("Unsupported format: " + mimeType);
                    continue;
                }
                CloudMediaTrackInfo trackInformation = new CloudMediaTrackInfo();
                // Audio gets a clock of 8000, and video gets a clock of 90000 plus its size and
                // frame rate. Any other type keeps the plain track info.
                switch (mediaType) {
                    case AUDIO: {
                        CloudMediaAudioTrackInfo audioTrackInfo = new CloudMediaAudioTrackInfo();
                        audioTrackInfo.setClock(8000);
                        trackInformation = audioTrackInfo;
                        break;
                    }
                    case VIDEO: {
                        CloudMediaVideoTrackInfo videoTrackInfo = new CloudMediaVideoTrackInfo();
                        videoTrackInfo.setClock(90000);
                        // A size such as "640x480" becomes width 640 and height 480.
                        videoTrackInfo.setSize(convertToDimention(trackInfo.getString("size")));
                        // An integer fps such as 30 becomes the fraction 30/1.
                        videoTrackInfo.setFrameRate(new CloudMediaVideoTrackInfo.Fraction(trackInfo.getInt("fps"), 1));
                        trackInformation = videoTrackInfo;
                        break;
                    }
                    default:
                        break;
                }
                trackInformation.setFormat(mimeType);
                trackInformation.setKiloBitsPerSeconds(trackInfo.optInt("bitrate", 0));
                trackInformation.setConfig(trackInfo.optString("cfg", null));
                trackInformation.setTimeout(trackInfo.optInt("timeout", 0));
                track.setTrackInfo(trackInformation);
                // The factory sizes the track's buffer from the filled-in track info, so this must
                // follow the setters above.
                ByteBuffer trackBuffer = this.factory.allocate(trackInformation);
                if(!track.isOutgoing()){    
                    // Incoming tracks read the key the reply gives them; these keys are collected
                    // for the stop request.
                    String trackKey = trackInfo.getString("key");
                    // open track
                    track.open(serverUrl == null ? messagingUrl : serverUrl, jmimeTypes,
                            registry.getAnnotator(mimeType), auid, cuid,
                            relayToken, trackKey, timeoutInSeconds, 2, 10, trackBuffer);
                    trackKeys.add(trackKey);
                }
                else { // outgoing track is sent through the relay server
                    URI DataURI;
                    // Outgoing tracks connect to the relay server's /v1/relay with the encrypted
                    // token and the media name addRelay registered: the talk track's is
                    // time-suffixed. They pass no auid, token or key to open().
                    UrlQueryBuilder builder = UrlQueryBuilder.create()
                            .add("token", new String(CloudDataEncrypt.EncryptSonix(relayToken.getBytes())))
                            .add("media", trackName.equals("talk") ? trackName + time : trackName);
                    String uri = "/v1/relay";
                    // Joins the relay server's base URL with /v1/relay and the query built above.
                    DataURI = HttpHelper.createURL(new URI(relayServerURL), builder.build(uri));
                    track.open(DataURI, jmimeTypes, registry.getAnnotator(mimeType), null, cuid,
                            null, null, timeoutInSeconds, 2, 10,
                            trackBuffer);
                }
                // accepted by the server, so not unused
                if(trackName.equals("talk"))unusedTracks.remove(trackName + time);
                else unusedTracks.remove(trackName);
                // init track
                log.info("Setting up track: " + trackName);
                // Setup follows open. gl_track is overwritten on every pass, so it ends as the
                // last track set up.
                track.setup();
                gl_track = track;
            }
            // remove unused tracks
            for (Map.Entry<String, CloudRelayTrack> entry : unusedTracks.entrySet()) {
                log.warn("Closing track not supported: " + entry.getKey());
                // Each unaccepted track is closed and taken out of activeTracks before the empty
                // check.
                entry.getValue().close();
                activeTracks.remove(entry.getKey());
            }
            // Zero accepted tracks fails the session through CloudMediaException.
            if (activeTracks.size() == 0) {
                log.error("No active track.");
                throw new CloudMediaException("No track was supported by server.");
            }
            // notify start of session
            lock.lock();
            try {
                if (callback != null) {
                    log.info("Dispatching session started: " + callback);
                    // Dispatched under the lock, so setSessionCallback() cannot swap the callback
                    // during the call.
                    callback.onSessionStarted(this, null, profile);
                }
            } finally {
                lock.unlock();
            }
            // wait for stop
            lock.lock();
            try {
                while (started) {
                    // Polls every second and wakes early on the signal from stop() or
                    // setDisconnect().
                    cond.await(1L, TimeUnit.SECONDS);
                }
            } finally {
                lock.unlock();
            }
            // notify stop of session
            if (callback != null) {
                log.info("Dispatching session stopped: " + callback);
                // Dispatched only on this success path; failures get onSessionFailed instead.
                callback.onSessionStopped(this);
            }
            // The stop request lists only incoming tracks' keys; the relay keeps outgoing tracks,
            // and delRelay below removes it.
            JSONArray keys = new JSONArray();
            for (String trackKey : trackKeys) {
                keys.put(trackKey);
            }
            log.info("Preparing stop request...");
            // The local copy is used by this thread's teardown, and gl_stopRequest by later stop()
            // or setDisconnect() calls.
            stopRequest = new JSONObject();
            stopRequest.put("client", identifier);
            stopRequest.put("keys", keys);
            gl_stopRequest = new JSONObject();
            gl_stopRequest.put("client", identifier);
            gl_stopRequest.put("keys", keys);
        } catch (Throwable t) {
            // Any failure, including a handshake error or a malformed track entry, lands here.
            log.error("Failed to play.", t);
            // notify failure
            lock.lock();
            try {
                // Clearing started ends play()'s wait and makes send() return false.
                started = false;
                if (callback != null) {
                    log.info("Dispatching session failed: " + callback);
                    callback.onSessionFailed(this, t);
                }
            } finally {
                lock.unlock();
            }
        } finally {
            // close active tracks
            log.warn("Closing all active tracks.");
            // This runs on both success and failure. stop() may have closed and cleared the tracks
            // first, so every opened track is closed exactly once.
            synchronized (activeTracks) {
                for (Map.Entry<String, CloudRelayTrack> entry : activeTracks.entrySet()) {
                    log.warn("Closing track: " + entry.getKey());
                    track = entry.getValue();
                    try {
                        track.close();
                    } catch (IOException ex) {
                        log.error("Failed to close active track: " + entry.getKey(), ex);
                    }
                }
                activeTracks.clear();
            }
            // send stop
            log.info("Sending stop request...");
            // stopRequest is still null after any failure, so a failed session sends no stopRelay
            // from here.
            if (stopRequest != null) {
                client.request(messagingUrl, destination, new CloudTalkRequest("media", 1, "stopRelay", authString, stopRequest, timeoutInSeconds), new ResponseHandler());
            } else log.debug("stopRequest is null");
            // delete relay
            if(jsonClient != null && outgoingTrackKeys.size() > 0){
            String uri = "/v1/delRelay";
            JSONObject data = new JSONObject();
            try {
                data.put("token", relayToken);
                data.put("key", key);
            } catch (JSONException e) {
                try {
                    throw new CloudTalkException("Failed to prepare request.", e);
                } catch (CloudTalkException e1) {
                    e1.printStackTrace();
                }
            }
            try {
                jsonClient.execute("POST", uri, data, timeoutInSeconds * 1000);
            } catch (CloudTalkException e) {
                log.error("Failed to delete relay.", e);
            }
            }
        }
    }

    // parses a size given as "WIDTHxHEIGHT"
    private CloudMediaVideoTrackInfo.Dimension convertToDimention(String input) throws ProtocolException {
        // StringTokenizer skips empty tokens, so "640xx480" still parses as 640 by 480, while
        // "640" throws ProtocolException. A non-numeric part throws NumberFormatException, and
        // runPlayer's catch takes both.
        StringTokenizer tokenizer = new StringTokenizer(input, "x");
        if (tokenizer.countTokens() != 2) {
            throw new ProtocolException("Invalid size format: " + input);
        }
        return new CloudMediaVideoTrackInfo.Dimension(
                Integer.parseInt(tokenizer.nextToken()),
                Integer.parseInt(tokenizer.nextToken())
        );
    }

    /**
     * Runs runPlayer() on the thread play() starts.
     */
    private class PlayerRunnable implements Runnable {

        @Override
        public void run() {
            runPlayer();
        }
    }

    /**
     * Shared by the handshake and all stopRelay requests. Only a handshake's result is stored in
     * the response fields and wakes the waiting thread.
     */
    private class ResponseHandler implements CloudTalkCallback {

        /**
         * Stores the handshake reply and wakes the worker parked on responseCond.
         */
        @Override
        public void onResponse(CloudTalkRequest req, CloudTalkResponse res)
        {
            // Only the handshake waits for a result; a late stopRelay reply must not stand in for it.
            if (!req.getCommand().equals("startRelay")) return;
            responseLock.lock();
            try {
                log.warn("Signaling for response.");
                // A non-null response ends the worker's wait loop even when the reply carries an
                // error object; that object is checked after the wait.
                response = res;
                responseCond.signal();
            } finally {
                responseLock.unlock();
            }
        }

        @Override
        public void onError(CloudTalkRequest req, Throwable thrwbl)
        {
            // Errors on stopRelay requests are dropped here, so they never reach the worker.
            if (!req.getCommand().equals("startRelay")) return;
            responseLock.lock();
            try {
                log.warn("Signaling for response error." + thrwbl);
                // A non-null error ends the worker's wait, and the worker then rethrows it.
                responseError = thrwbl;
                responseCond.signal();
            } finally {
                responseLock.unlock();
            }
        }
    }
}
