/*
 * Runs one media play session at a time on its own worker thread. play() stores the session
 * settings and starts the worker. The worker opens UDP ports for each registered track, sends a
 * "play" request through the messaging client, sets up the tracks from the reply, and then waits
 * until stop() or setDisconnect() clears started. The main lock with cond guards started, running,
 * the settings and the callback, while responseLock hands the asynchronous handshake reply to the
 * waiting worker. When the worker ends it closes the active tracks, sends "stop" if the session
 * got set up, and clears running so a later play() can go ahead.
 */
package com.quarotec.cloudstream;

import com.quarotec.cloudmedia.CloudMediaAudioTrackInfo;
import com.quarotec.cloudmedia.CloudMediaException;
import com.quarotec.cloudmedia.CloudMediaHandshakeException;
import com.quarotec.cloudmedia.CloudMediaPlayer;
import com.quarotec.cloudmedia.CloudMediaSessionCallback;
import com.quarotec.cloudmedia.CloudMediaTrackCallback;
import com.quarotec.cloudmedia.CloudMediaTrackInfo;
import com.quarotec.cloudmedia.CloudMediaVideoTrackInfo;
import com.quarotec.cloudtalk.CloudTalkCallback;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.CloudTalkResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudStreamPlayer implements CloudMediaPlayer {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Guards started, running, the copied session settings, the callback and tracks. cond is
     * signaled when the worker has started, when a stop is requested and when the worker ends.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition cond = lock.newCondition();
    /**
     * True from the moment the worker copies the settings until stop(), setDisconnect() or a
     * failure clears it. The worker holds the session open while it stays true.
     */
    private boolean started = false;
    /**
     * True from the time play() starts a worker until that worker's final block runs, so a new
     * play() waits for the old worker to finish closing tracks.
     */
    private boolean running = false;
    /**
     * Set when play() receives a non-empty type. It makes video and audio be announced to the
     * server as pb_video and pb_audio.
     */
    private boolean isPlayBack = false;
    /**
     * Chooses openForLanMode over open when ports are opened, and announces the local ports as the
     * public ports.
     */
    private boolean isLanMode = false;

    private final List<InetAddress> addresses = new ArrayList<InetAddress>();
    private URI messagingUrl;
    private String destination;
    private String profile;
    private Set<String> usages;
    private String authString;
    private String type;
    private int timeoutInSeconds;
    private final String identifier;
    private final CloudTalkClient client;
    private final CloudStreamPool pool;
    private final CloudPacketBufferFactory packetBufferFactory;
    private final CloudStreamPacketizationFactory packetizationFactory;
    /**
     * Every registered track by name, in insertion order. Only the ones opened for the current
     * session also go into activeTracks.
     */
    private final LinkedHashMap<String, CloudStreamTrack> tracks =
            new LinkedHashMap<String, CloudStreamTrack>();
    /**
     * Tracks opened for the current session, keyed by their plain names (video, audio, talk) even
     * in playback. send() looks tracks up here.
     */
    private final LinkedHashMap<String, CloudStreamTrack> activeTracks =
            new LinkedHashMap<String, CloudStreamTrack>();
    /**
     * response and responseError are written by ResponseHandler on the client's thread and read by
     * the worker, both under this lock.
     */
    private final Lock responseLock = new ReentrantLock();
    private final Condition responseCond = responseLock.newCondition();
    private CloudTalkResponse response;
    private Throwable responseError;
    private String fileName;
    private CloudMediaSessionCallback callback;
    private String msgServer;

    /**
     * Only stores its arguments; no thread or socket exists until play() is called.
     */
    public CloudStreamPlayer(
            final String msgSvr, final String identifier, final CloudTalkClient client,
            final CloudStreamPool pool, final CloudPacketBufferFactory packetBufferFactory,
            final CloudStreamPacketizationFactory packetizationFactory,
            boolean lanMode) {
        this.msgServer = msgSvr;
        this.identifier = identifier;
        this.client = client;
        this.pool = pool;
        this.packetBufferFactory = packetBufferFactory;
        this.packetizationFactory = packetizationFactory;
        this.isLanMode = lanMode;
    }

    @Override
    public CloudMediaSessionCallback getSessionCallback() {
        lock.lock();
        try {
            return callback;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The worker reads the callback under the same lock when it dispatches session events, so a
     * new callback takes effect for events that come later.
     */
    @Override
    public void setSessionCallback(final CloudMediaSessionCallback callback) {
        lock.lock();
        try {
            this.callback = callback;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false and keeps the existing track when the name is already registered. The name
     * also picks the port offset at play time: names containing video, audio or talk each get
     * their own offset.
     */
    public boolean addTrack(
            final String name, final int sndTimeoutInSeconds,
            final int minBufferingLevel, final int bufferingDurationInMillis,
            final CloudMediaTrackCallback handler) {
        lock.lock();
        try {
            log.info("Adding track: " + name);
            if (tracks.containsKey(name)) {
                return false;
            }
            final CloudStreamTrack track = new CloudStreamTrack(
                    msgServer, name, pool, packetBufferFactory, getClass().getSimpleName(),
                    sndTimeoutInSeconds, minBufferingLevel, bufferingDurationInMillis, handler);
            tracks.put(name, track);
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Returns true only if a track of that name was registered. It neither closes the track nor
     * touches activeTracks.
     */
    public boolean removeTrack(final String name) {
        lock.lock();
        try {
            log.info("Removing track: " + name);
            return tracks.remove(name) != null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Empties the registry only; tracks already opened for a session stay in activeTracks until
     * the worker closes them.
     */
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
     * Live play with a profile: no usages, an empty type (so not playback) and no file name.
     */
    @Override
    public void play(
            final List<InetAddress> addresses, final URI messagingUrl,
            final String destination, final String profile, final String authString,
            final int timeoutInSeconds) {
        play(addresses, messagingUrl, destination, profile, null, authString,
                timeoutInSeconds, "", null);
    }

    /**
     * Live play by usages instead of a profile. The profile stays null, so the request carries no
     * profile key.
     */
    @Override
    public void play(
            List<InetAddress> addresses, URI messagingUrl,
            String destination, Set<String> usages, String authString,
            int timeoutInSeconds) {

        play(addresses, messagingUrl, destination, null, usages, authString,
                timeoutInSeconds, "", null);
    }

    /**
     * The type must be non-null, since equals is called on it; an empty string selects live mode.
     * The filename is only sent in playback.
     */
    @Override
    public void play(
            final List<InetAddress> addresses,
            final URI messagingUrl, final String destination,
            final String profile, final Set<String> usages,
            final String authString, final int timeoutInSeconds,
            String type, final String filename) {
        log.info("Playing: " + profile);
        lock.lock();
        try {
            // A session that is still up must be stopped first, whereas a worker that is only
            // shutting down is waited for below.
            if (started) {
                throw new IllegalStateException("Already started.");
            }
            // Waits for the previous worker to finish closing its tracks.
            while (running) {
                cond.await();
            }
            this.addresses.clear();
            this.addresses.addAll(addresses);
            this.messagingUrl = messagingUrl;
            this.destination = destination;
            this.profile = profile;
            this.usages = usages;
            this.authString = authString;
            this.timeoutInSeconds = timeoutInSeconds;
            // For example, "" keeps live mode, while any other value such as a recording type
            // turns on playback and is sent as the message's type.
            if (type.equals("")) {
                isPlayBack = false;
            } else {
                isPlayBack = true;
                this.type = type;
            }
            fileName = filename;
            log.info("Starting client");
            final Thread thread = new Thread(new PlayerRunnable());
            thread.setName(getClass().getName());
            // Set before the thread starts, so a play() after stop() blocks in the loop above
            // until this worker's final block clears it again.
            running = true;
            thread.start();
            // await releases the lock so the worker can set started and signal. The timed wait
            // re-checks, so play() returns only after the worker has copied the settings, or once
            // the worker is gone, as it is when the session failed before play() woke.
            while (!started && thread.isAlive()) {
                log.info("Awaiting for thread to start...");
                cond.await(500, TimeUnit.MILLISECONDS);
            }
        } catch (final InterruptedException cause) {
            throw new RuntimeException("Interrupted.", cause);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        log.info("Stopping.");
        lock.lock();
        try {
            // Covers never-played sessions and ones whose worker already failed, since a failure
            // clears started too.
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

    @Override
    public boolean getConnectState() {
        return started;
    }

    @Override
    public boolean setDisconnect() {
        log.info("Stopping.");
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

    @Override
    public boolean send(
            final String trackName, final long timestamp,
            final long sequence, final boolean keyFrame, final boolean config,
            final ByteBuffer data) {
        lock.lock();
        try {
            if (!started) {
                log.warn("Not started.");
                return false;
            }
            final CloudStreamTrack track = activeTracks.get(trackName);
            if (track == null) {
                log.error("No such track or not active track: " + trackName);
                return false;
            }
            if (log.isTraceEnabled()) {
                log.trace("Sending " + data.remaining()
                        + " bytes data to track: " + trackName);
            }
            return track.send(timestamp, sequence, keyFrame, config, data);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Per-session JSON arrays that runPlayer rebuilds and the port-opening code fills. addr
     * gathers getAddress() of each track whose name contains video.
     */
    JSONArray addr = null;
    /**
     * Holds the track entries to announce until the reply arrives, then runPlayer replaces it with
     * the reply's tracks array.
     */
    JSONArray jsonTracks = null;

    /**
     * Opens the track on its default ports and records its announcement in jsonTracks and
     * activeTracks. Any exception is discarded, so a track that fails to open is simply left out
     * of both.
     */
    public void getPort(final Entry<String, CloudStreamTrack> entry) {
        try {
            String trackName = entry.getKey();
            final CloudStreamTrack track = entry.getValue();
            // The array holds the local RTP/RTCP pair in slots 0 and 1 and the public pair in
            // slots 2 and 3, which is how the two JSON arrays below are built.
            final int[] ports = isLanMode ? track.openForLanMode()
                    : track.open(); // Openning sockets - UDP ports.

            if (trackName.contains("video")) {
            	addr.put(track.getAddress());
            }

            final JSONArray jsonPorts = new JSONArray();
            jsonPorts.put(ports[0]);
            jsonPorts.put(ports[1]);

            final JSONArray jsonPublicPorts = new JSONArray();
            jsonPublicPorts.put(ports[2]);
            jsonPublicPorts.put(ports[3]);

            final JSONObject jsonTrack = new JSONObject();
            // For example, in playback "video" is announced as "pb_video", while "talk" keeps its
            // name.
            if (isPlayBack) {
                if (trackName.equals("video")) {
                    trackName = "pb_video";
                }
                if (trackName.equals("audio")) {
                    trackName = "pb_audio";
                }
            }
            jsonTrack.put("name", trackName);
            jsonTrack.put("ports", jsonPorts);
            if (isLanMode) {
                jsonTrack.put("publicports", jsonPorts);
            } else {
                jsonTrack.put("publicports", jsonPublicPorts);
            }
            jsonTrack.put("timeout", track.getTimeoutInSeconds());
            jsonTracks.put(jsonTrack);
            // In playback only video, audio and talk are recorded; a track with another name is
            // announced to the server but not kept in activeTracks.
            if (isPlayBack) {
                if (trackName.equals("pb_video")) {
                    activeTracks.put("video", track);
                }
                if (trackName.equals("pb_audio")) {
                    activeTracks.put("audio", track);
                }
                if (trackName.equals("talk")) {
                    activeTracks.put("talk", track);
                }
            } else {
                activeTracks.put(trackName, track);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns at once; the caller learns of completion only by watching jsonTracks grow.
     */
    public void getPortThread(final Entry<String, CloudStreamTrack> entry) {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                getPort(entry);
            }
        });
        t.start();
    }

    /**
     * Body of the worker thread. It hands its start back to play(), opens the tracks, does the
     * play handshake, sets up the accepted tracks, waits for a stop, and then cleans up whatever
     * the outcome.
     */
    protected void runPlayer() {
        final String destination;
        final String authString;
        String profile;
        final Set<String> usages;
        final int timeoutInSeconds;
        final String pbType;
        final String filename;
        // Start time of the worker, which bounds the wait for the port-opening threads to 5
        // seconds.
        long time = System.currentTimeMillis();
        lock.lock();
        try {
            // Setting started and signaling lets play() return. The settings are copied under the
            // lock so the whole session uses one consistent set.
            started = true;
            destination = this.destination;
            authString = this.authString;
            profile = this.profile;
            usages = this.usages;
            timeoutInSeconds = this.timeoutInSeconds;
            pbType = this.type;
            filename = this.fileName;
            cond.signal();
        } finally {
            lock.unlock();
        }
        try {
            log.info("Sending play request");
            JSONObject message;
            // Emptied before the port threads refill it for this session.
            activeTracks.clear();
            JSONObject pendingStop = null;
            try {
                final JSONArray jsonAddresses = new JSONArray();
                for (final InetAddress address : addresses) {
                    jsonAddresses.put(address.getHostAddress());
                }
                addr = new JSONArray();
                // Prepare tracks array.
                jsonTracks = new JSONArray();
                // Each data track opens its ports on its own thread.
                CloudStreamTrack videoTrack = null;
                CloudStreamTrack audioTrack = null;
                CloudStreamTrack talkTrack = null;
                // Port offsets come from the name: with getCurrentPort() at 5000, video opens at
                // 5000, audio at 5002 and talk at 5004. The thread for a name matching none of the
                // three does nothing. If several names match, the last one seen is kept for the
                // fallback below.
                Iterator<Entry<String, CloudStreamTrack>> itList = tracks.entrySet().iterator();
                while (itList.hasNext()) {
                    final Entry<String, CloudStreamTrack> entry = itList.next();
                    if (entry.getKey().contains("video")) {
                        videoTrack = entry.getValue();
                    }else if(entry.getKey().contains("audio")){
                        audioTrack = entry.getValue();
                    }else if(entry.getKey().contains("talk")){
                        talkTrack = entry.getValue();
                    }
                    // A track whose thread fails only has its stack trace printed; it stays absent
                    // from jsonTracks, and the fallback after 5 seconds opens it again.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                log.info("devtest: " + entry.getKey() + " (" + pool.getCurrentPort() + ")");
                                if (entry.getKey().contains("video")) {
                                    command(entry.getKey(), entry.getValue(), pool.getCurrentPort());
                                } else if (entry.getKey().contains("audio")) {
                                    command(entry.getKey(), entry.getValue(), pool.getCurrentPort() + 2);
                                } else if (entry.getKey().contains("talk")) {
                                    command(entry.getKey(), entry.getValue(), pool.getCurrentPort() + 4);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    t.start();
                }
                // wait for get data tracks
                boolean run = true;
                // Ends once three entries are announced, or 5 seconds after the worker started.
                // For example, with only video and audio registered, the count stays at two, so
                // the loop runs the full 5 seconds, the fallback finds both present and adds
                // nothing, and the next pass exits.
                while (jsonTracks.length() < 3 && run) {
                    log.debug("data tracks length = " + jsonTracks.length());
                    if (System.currentTimeMillis() - time > 5 * 1000) {
                        log.debug("get data tracks over 5s.");
                        run = false;
                        // add missing data tracks
                        if(videoTrack != null && !jsonTracks.toString().contains("video")) {
                            log.debug("add data tracks - video.");
                            addCommand("video", videoTrack, pool.getCurrentPort());
                        }
                        if(audioTrack != null && !jsonTracks.toString().contains("audio")) {
                            log.debug("add data tracks - audio.");
                            addCommand("audio", audioTrack, pool.getCurrentPort() + 2);
                        }
                        if(talkTrack != null && !jsonTracks.toString().contains("talk")) {
                            log.debug("add data tracks - talk.");
                            if(talkTrack == null) log.debug("talk null.");
                            addCommand("talk", talkTrack, pool.getCurrentPort() + 4);
                        }
                    }
                    try {
                        // Polls every 10 ms; an interrupt here is ignored and the loop simply goes
                        // on.
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
                log.info("Get Public Port finish.");
                // Prepare play message.
                message = new JSONObject();
                // The play message carries the client identifier, type and filename (playback
                // only), profile, usages, the local addresses and the announced tracks.
                message.put("client", identifier);
                if(isPlayBack){
                    if(type != null) 
                        message.put("type", pbType);
                    if(filename != null)
                        message.put("filename", filename);
                }
                if (profile != null) {
                    message.put("profile", profile);
                }
                if(usages != null) {
                    JSONArray array = new JSONArray();
                    for (String usage : usages) {
                        array.put(usage);
                    }
                message.put("usages", array);
                }
                message.put("addresses", jsonAddresses);
                message.put("tracks", jsonTracks);
                // The lock is taken before the request goes out. If the reply arrives early, the
                // handler blocks on this lock until await releases it, so its signal cannot be
                // lost.
                responseLock.lock();
                final CloudTalkResponse res;
                try {
                    log.warn("Starting media handshake.");
                    // Both fields are cleared before each request, so a value left over from an
                    // earlier reply cannot end this wait at once.
                    response = null;
                    responseError = null;
                    client.request(messagingUrl, destination,
                            new CloudTalkRequest("media", 1, "play",
                                    authString, message, timeoutInSeconds),
                            new ResponseHandler());
                    while (response == null && responseError == null) {
                        log.info("Awaiting for handshake response...");
                        responseCond.await();
                    }
                    // A transport error from the handler is rethrown here and ends in the catch
                    // below as onSessionFailed.
                    if (responseError != null) {
                        throw responseError;
                    }
                    res = response;
                } finally {
                    responseLock.unlock();
                }
                // Handle media response
                final JSONObject reply = res.getMessage();
                // An error object in the reply fails the session with its code, reason and
                // optional details.
                final JSONObject jsonError = reply.optJSONObject("error");
                if (jsonError != null) {
                    throw new CloudMediaHandshakeException(
                            jsonError.getInt("code"), jsonError.getString("reason"),
                            jsonError.optString("details"));
                }
                final String session;
                {
                    // The server's profile replaces the requested one; it is null when the reply
                    // omits it.
                    profile = reply.optString("profile", null);
                    session = reply.getString("session");
                    final JSONArray declaredJsonAddresses = reply.getJSONArray("addresses");
                    jsonTracks = reply.getJSONArray("tracks");
                    final List<InetAddress> remoteAddresses = new ArrayList<InetAddress>();
                    final List<InetAddress> declaredAddresses = new ArrayList<InetAddress>();
                    log.warn("Detected address: " + res.getSourceAddress());
                    log.warn("Outgoing address: " + res.getOutgoingAddress());
                    // The remote list holds the reply's source address first, then each declared
                    // address in order. The declared ones are also kept apart for
                    // setDeclaredAddresses.
                    remoteAddresses.add(res.getSourceAddress());
                    for (int i = 0; i < declaredJsonAddresses.length(); i++) {
                        final String string = declaredJsonAddresses.getString(i);
                        log.info("Declared address: " + string);
                        final InetAddress declaredAddress = InetAddress.getByName(string);
                        remoteAddresses.add(declaredAddress);
                        declaredAddresses.add(declaredAddress);
                    }
                    // Validate tracks.
                    final LinkedHashMap<String, CloudStreamTrack> rejectedTracks =
                            new LinkedHashMap<String, CloudStreamTrack>(activeTracks);
                    // Reply entries are looked up by name in tracks. Unknown names and
                    // unsupported codecs are skipped, which leaves the matching opened track to be
                    // closed as rejected.
                    for (int i = 0; i < jsonTracks.length(); i++) {
                        final JSONObject jsonTrack = jsonTracks.getJSONObject(i);
                        // Playback tracks are announced as pb_video/pb_audio but kept as video/audio.
                        final String trackName = jsonTrack.getString("name").replaceFirst("^pb_", "");
                        final CloudStreamTrack track = tracks.get(trackName);
                        if (track == null) {
                            log.warn("No such track: " + trackName);
                            continue;
                        }
                        final String format = jsonTrack.getString("codec");
                        final CloudMediaTrackInfo info;
                        // Video uses a 90000 Hz clock, a "WxH" size and fps as the fraction fps/1,
                        // for example "1280x720" at 15 giving 15/1. The audio codecs below use
                        // 8000 Hz.
                        if (format.equals("h264") || format.equals("mjpeg")) {
                            final CloudMediaVideoTrackInfo videoInfo =
                                    new CloudMediaVideoTrackInfo();
                            videoInfo.setClock(90000);
                            videoInfo.setSize(convertToDimention(jsonTrack.getString("size")));
                            videoInfo.setFrameRate(new CloudMediaVideoTrackInfo.Fraction(jsonTrack.getInt("fps"), 1));
                            info = videoInfo;
                        } else if (format.equals("pcma") || format.equals("pcmu")
                                || format.equals("speex") || format.startsWith("g729")) {
                            final CloudMediaAudioTrackInfo audioInfo =
                                    new CloudMediaAudioTrackInfo();
                            audioInfo.setClock(8000);
                            info = audioInfo;
                        } else {
                            log.warn("Format not supported: " + format);
                            continue;
                        }
                        final JSONArray jsonPorts = jsonTrack.getJSONArray("ports");
                        // Exactly two ports are required, otherwise the whole session fails.
                        // publicports is optional and falls back to the ports.
                        if (jsonPorts.length() != 2) {
                            throw new CloudMediaException(
                                    "Unepxected number of of track ports.");
                        }
                        JSONArray jsonPublicPorts = jsonPorts;
                        if (jsonTrack.has("publicports")) {
                            jsonPublicPorts = jsonTrack.getJSONArray("publicports");
                        }
                        info.setFormat(format);
                        info.setPayloadType(jsonTrack.getInt("pt"));
                        info.setKiloBitsPerSeconds(jsonTrack.optInt("bitrate", 0));
                        info.setConfig(jsonTrack.optString("cfg", null));
                        info.setTimeout(jsonTrack.getInt("timeout"));
                        track.setAddresses(remoteAddresses);
                        track.setPorts(new int[] {
                                jsonPorts.getInt(0), jsonPorts.getInt(1) });
                        track.setPublicPorts(new int[] {
                                jsonPublicPorts.getInt(0), jsonPublicPorts.getInt(1) });
                        track.setTrackInfo(info);
                        track.setDeclaredAddresses(declaredAddresses);
                        log.info("Setting up track: " + trackName);
                        // The packetizer and depacketizer are built from this track's info, and
                        // only a true result from setup keeps the track.
                        if (track.setup(
                                packetizationFactory.createPacketizer(info),
                                packetizationFactory.createDepacketizer(info))) {
                            rejectedTracks.remove(trackName);
                        }
                    }
                    // Close rejected tracks.
                    for (Entry<String, CloudStreamTrack> entry : rejectedTracks.entrySet()) {
                        log.warn("Closing track not supported: " + entry.getKey());
                        entry.getValue().close();
                        activeTracks.remove(entry.getKey());
                    }
                    // For example, if the server answers only with codecs not handled above,
                    // nothing stays active, the session fails, and no stop request is sent,
                    // because pendingStop is still null.
                    if (activeTracks.size() == 0) {
                        log.error("No active track.");
                        throw new CloudMediaException("No track was supported by server.");
                    }
                    // Wait until we're stopped...
                    lock.lock();
                    try {
                        if (callback != null) {
                            log.info("Dispatching session started: " + callback);
                            callback.onSessionStarted(this, session, profile);
                        }
                    } finally {
                        lock.unlock();
                    }
                    lock.lock();
                    try {
                        // A timed wait that checks started again every second, on top of the
                        // signal sent by stop and setDisconnect.
                        while (started) {
                            cond.await(1, TimeUnit.SECONDS);
                        }
                    } finally {
                        lock.unlock();
                    }
                    // Fired after started is cleared and before the tracks close and the stop
                    // request goes out.
                    if (callback != null) {
                        log.info("Dispatching session stopped: " + callback);
                        callback.onSessionStopped(this);
                    }
                    // Prepare STOP command(s).
                    log.info("Preparing stop request...");
                    // Reached only after a normal stop, so failed sessions skip the stop request
                    // in the finally.
                    pendingStop = new JSONObject();
                    pendingStop.put("session", session);
                }

            } catch (final Throwable cause) {
                log.error("Failed to play.", cause);
                lock.lock();
                try {
                    started = false;
                    if (callback != null) {
                        log.info("Dispatching session failed: " + callback);
                        callback.onSessionFailed(this, cause);
                    }
                } finally {
                    lock.unlock();
                }
            } finally {
                // Every opened track is closed whatever the outcome. Errors are logged per track,
                // so one failing close does not keep the others open.
                log.warn("Closing all active tracks.");
                for (Entry<String, CloudStreamTrack> entry : activeTracks.entrySet()) {
                    log.warn("Closing track: " + entry.getKey());
                    final CloudStreamTrack value = entry.getValue();
                    try {
                        value.close();
                    } catch (IOException ex) {
                        log.error("Failed to close active track: " + entry.getKey(), ex);
                    }
                }
                activeTracks.clear();
                if (pendingStop != null) {
                    log.info("Sending stop request...");
                    // Sent without waiting; the worker goes on to clear running while the reply,
                    // or any error, is only logged.
                    client.request(messagingUrl, destination, new CloudTalkRequest(
                            "media", 1, "stop", authString, pendingStop, timeoutInSeconds),
                            new CloudTalkCallback() {
                                @Override
                                public void onResponse(final CloudTalkRequest request,
                                        final CloudTalkResponse res) {
                                    log.info("Stop response received.");
                                }

                                @Override
                                public void onError(final CloudTalkRequest request,
                                        final Throwable cause) {
                                    log.warn("Stop request failed.", cause);
                                }
                            });
                }
            }
        } catch (final Throwable cause) {
            // rethrow lets any Throwable, checked ones included, leave run() unchanged.
            throw rethrow(cause);
        } finally {
            // Cleared last, so a play() waiting on running starts only after tracks are closed and
            // the stop request is sent.
            lock.lock();
            try {
                running = false;
                cond.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Splits "WxH" on 'x', so "640x480" gives 640 by 480. Any token count other than two throws
     * ProtocolException, and non-digits throw NumberFormatException. StringTokenizer skips empty
     * tokens, so "640xx480" is also read as 640 by 480.
     */
    private CloudMediaVideoTrackInfo.Dimension convertToDimention(final String string)
            throws ProtocolException {
        final StringTokenizer st = new StringTokenizer(string, "x");
        if (st.countTokens() != 2) {
            throw new ProtocolException("Invalid size format: " + string);
        }
        return new CloudMediaVideoTrackInfo.Dimension(
                Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable cause) throws T {
        throw (T) cause;
    }

    /**
     * The worker thread's task; it only runs runPlayer.
     */
    private class PlayerRunnable implements Runnable {
        @Override
        public void run() {
            runPlayer();
        }
    }

    /**
     * Receives the handshake outcome on the client's thread. It stores the reply or the error
     * under responseLock and wakes the worker waiting in runPlayer.
     */
    private class ResponseHandler implements CloudTalkCallback {
        @Override
        public void onResponse(final CloudTalkRequest request, final CloudTalkResponse res) {
            responseLock.lock();
            try {
                log.warn("Signaling for response.");
                response = res;
                responseCond.signal();
            } finally {
                responseLock.unlock();
            }
        }

        @Override
        public void onError(final CloudTalkRequest request, final Throwable cause) {
            responseLock.lock();
            try {
                log.warn("Signaling for response error.");
                responseError = cause;
                responseCond.signal();
            } finally {
                responseLock.unlock();
            }
        }
    }

    /**
     * Opens the track at the given base port, in LAN or normal mode, and announces it. Several of
     * these calls run at once on their own threads, one per track.
     */
    private void command(String trackName, final CloudStreamTrack track, final int currentPort) throws JSONException, Exception {
		final int[] ports = isLanMode ? track.openForLanMode(currentPort)
		        : track.open(currentPort); // Openning sockets - UDP ports.

		if (trackName.contains("video")) {
			addr.put(track.getAddress());
		}

		final JSONArray jsonPorts = new JSONArray();
		jsonPorts.put(ports[0]);
		jsonPorts.put(ports[1]);

		final JSONArray jsonPublicPorts = new JSONArray();
		jsonPublicPorts.put(ports[2]);
		jsonPublicPorts.put(ports[3]);

		final JSONObject jsonTrack = new JSONObject();
		if (isPlayBack) {
		    if (trackName.equals("video")) {
		        trackName = "pb_video";
		    }
		    if (trackName.equals("audio")) {
		        trackName = "pb_audio";
		    }
		}
		jsonTrack.put("name", trackName);
		jsonTrack.put("ports", jsonPorts);
		if (isLanMode) {
		    jsonTrack.put("publicports", jsonPorts);
		} else {
		    jsonTrack.put("publicports", jsonPublicPorts);
		}
		jsonTrack.put("timeout", track.getTimeoutInSeconds());
		// The tracks open on threads of their own, so their entries are added one at a time.
		synchronized (activeTracks) {
		jsonTracks.put(jsonTrack);
		if (isPlayBack) {
		    if (trackName.equals("pb_video")) {
		        activeTracks.put("video", track);
		    }
		    if (trackName.equals("pb_audio")) {
		        activeTracks.put("audio", track);
		    }
		    if (trackName.equals("talk")) {
		        activeTracks.put("talk", track);
		    }
		} else {
		    activeTracks.put(trackName, track);
		}
		}
	}
	
	/**
	 * Fallback for tracks still missing after 5 seconds, run on the worker thread itself. Unlike
	 * command, it always opens with openForLanMode and announces the local ports as public ports,
	 * whatever isLanMode is.
	 */
	private void addCommand(String trackName, final CloudStreamTrack track, final int currentPort) throws JSONException, Exception {
		final int[] ports = track.openForLanMode(currentPort); // Openning sockets - UDP ports.

		if (trackName.contains("video")) {
			addr.put(track.getAddress());
		}

		final JSONArray jsonPorts = new JSONArray();
		jsonPorts.put(ports[0]);
		jsonPorts.put(ports[1]);

		final JSONArray jsonPublicPorts = new JSONArray();
		jsonPublicPorts.put(ports[2]);
		jsonPublicPorts.put(ports[3]);

		final JSONObject jsonTrack = new JSONObject();
		if (isPlayBack) {
		    if (trackName.equals("video")) {
		        trackName = "pb_video";
		    }
		    if (trackName.equals("audio")) {
		        trackName = "pb_audio";
		    }
		}
		jsonTrack.put("name", trackName);
		jsonTrack.put("ports", jsonPorts);
		jsonTrack.put("publicports", jsonPorts);
		jsonTrack.put("timeout", track.getTimeoutInSeconds());
		// The tracks open on threads of their own, so their entries are added one at a time.
		synchronized (activeTracks) {
		jsonTracks.put(jsonTrack);
		if (isPlayBack) {
		    if (trackName.equals("pb_video")) {
		        activeTracks.put("video", track);
		    }
		    if (trackName.equals("pb_audio")) {
		        activeTracks.put("audio", track);
		    }
		    if (trackName.equals("talk")) {
		        activeTracks.put("talk", track);
		    }
		} else {
		    activeTracks.put(trackName, track);
		}
		}
	}
}
