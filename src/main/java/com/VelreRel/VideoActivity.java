package com.VelreRel;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.android.Constants;
import com.VelreRel.android.Device;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.quarotec.cloudmedia.CloudMediaBufferFactory;
import com.quarotec.cloudmedia.CloudMediaHandshakeException;
import com.quarotec.cloudmedia.CloudMediaPayload;
import com.quarotec.cloudmedia.CloudMediaPlayer;
import com.quarotec.cloudmedia.CloudMediaRegistry;
import com.quarotec.cloudmedia.CloudMediaSessionCallback;
import com.quarotec.cloudmedia.CloudMediaTrackCallback;
import com.quarotec.cloudmedia.CloudMediaTrackInfo;
import com.quarotec.cloudmedia.codec.MediaDecoder;
import com.quarotec.cloudmedia.codec.MediaDecoderCallback;
import com.quarotec.cloudmedia.codec.MediaDecoderFactory;
import com.quarotec.cloudmedia.h264.CloudMediaAvcAnnotator;
import com.quarotec.cloudmedia.util.MediaRenderer;
import com.quarotec.cloudmedia.util.MediaSynchronizer;
import com.quarotec.cloudmedia.util.MediaTrackPlayer;
import com.quarotec.cloudpush.CloudPushPlayer;
import com.quarotec.cloudrelay.CloudRelayPlayer;
import com.quarotec.cloudstream.CloudPacketBufferFactory;
import com.quarotec.cloudstream.CloudStreamDepacketizer;
import com.quarotec.cloudstream.CloudStreamPacketizationFactory;
import com.quarotec.cloudstream.CloudStreamPacketizer;
import com.quarotec.cloudstream.CloudStreamPlayer;
import com.quarotec.cloudstream.CloudStreamPool;
import com.quarotec.cloudstream.codec.CloudStreamNoopDepacketizer;
import com.quarotec.cloudstream.codec.CloudStreamNoopPacketizer;
import com.quarotec.cloudstream.h264.CloudStreamAvcDepacketizer;
import com.quarotec.cloudtalk.CloudHostnameResolver;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.client.CloudTalkJsonClient;
import com.renvidex.Const;
import com.renvidex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Live view of one camera, or playback of one file of its SD card when "FileName" is given.
 * EXTRA_MEDIA_TRANSPORT picks the player: 1 P2P UDP (CloudStreamPlayer with public-port lookup),
 * 2 relay (CloudRelayPlayer), 3 direct HTTP to device.getUrl() (CloudPushPlayer), 4 UDP without
 * public-port lookup (sent when a side has NAT type 0 or 1, so its local ports are reachable);
 * 0 or none means P2P. Video is H.264 decoded by MediaCodec onto the TextureView; audio is G.711
 * played by an AudioTrack; both go through one MediaSynchronizer. Holding the speak button sends
 * the microphone as G.711 on the "talk" track. Snapshots (.jpeg) go to the gallery folder
 * LOCAL_FILE_DIRECTORY/yyyy-MM-dd/, recordings (.avi, through Record) to the camera's own
 * LOCAL_FILE_DIRECTORY/<uid>/, both named yyyy-MM-dd-HH-mm-ss.
 */
public class VideoActivity extends Activity implements CloudMediaSessionCallback {
	private static final String TAG = "VideoActivity";
	private static final int AUDIO_RATE = 8000;

	private SharedPreferences prefs;
	private Device device;
	private int transport;
	private String fileName;
	private int fileType;
	private final BroadcastReceiverChannel channel = new BroadcastReceiverChannel();
	private CloudTalkClient client;
	private CloudMediaPlayer player;
	private final MediaSynchronizer synchronizer = new MediaSynchronizer();

	private TextureView textureView;
	private View loadingView, noVideoView, speakView, recordView;
	private TextView tvSpeed, tvRecordTime, tvState;
	private final Handler handler = new Handler();

	private Surface videoSurface;
	private MediaCodec videoCodec;
	private int videoWidth = 1280, videoHeight = 720;
	private AudioTrack audioTrack;
	private volatile String talkFormat = "pcma";
	private volatile long receivedBytes = 0;
	private volatile boolean talking = false;
	private Record recorder;
	private long recordStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		device = (Device) getIntent().getSerializableExtra(Constants.EXTRA_DEVICE);
		transport = getIntent().getIntExtra(Constants.EXTRA_MEDIA_TRANSPORT, Constants.MEDIA_TRANSPORT_ADAPTIVE);
		fileName = getIntent().getStringExtra("FileName");
		fileType = getIntent().getIntExtra("FileType", 0);
		initView();
		if (device == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.common_title_text)).setText(fileName != null ? fileName : device.getName());
		registerReceiver(channel, new IntentFilter("CTALK_CLOUD_MESSAGE"));
		startSession();
		handler.postDelayed(ticker, 1000);
	}

	private void initView() {
		textureView = (TextureView) findViewById(R.id.video_texture);
		loadingView = findViewById(R.id.Rl_float_loading_replay);
		noVideoView = findViewById(R.id.Rl_float_no_video);
		tvSpeed = (TextView) findViewById(R.id.TV_Network_Speed);
		tvRecordTime = (TextView) findViewById(R.id.TV_recording_time);
		tvState = (TextView) findViewById(R.id.TV_video_state);
		speakView = findViewById(R.id.Rl_speak);
		recordView = findViewById(R.id.Rl_record);
		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
				videoSurface = new Surface(surface);
			}
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
			}
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				videoSurface = null;
				return true;
			}
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});
		findViewById(R.id.Ib_return_video).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.Rl_photograph).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takeSnapshot();
			}
		});
		recordView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (recorder == null) {
					startRecord();
				} else {
					stopRecord();
				}
			}
		});
		speakView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startTalk();
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					talking = false;
				}
				return true;
			}
		});
		// Talk-back needs a live session; a recording on the SD card has nobody to talk to.
		speakView.setVisibility(fileName == null ? View.VISIBLE : View.GONE);
	}

	private void startSession() {
		loadingView.setVisibility(View.VISIBLE);
		noVideoView.setVisibility(View.GONE);
		try {
			synchronizer.start();
			MediaTrackPlayer<Integer> video = new MediaTrackPlayer<Integer>(new VideoDecoderFactory(), synchronizer);
			video.setRenderer(new MediaRenderer<Integer>() {
				public void render(Integer index) {
					MediaCodec codec = videoCodec;
					if (codec != null) {
						try {
							codec.releaseOutputBuffer(index, videoSurface != null);
						} catch (IllegalStateException e) {
							// The codec was closed after this frame was queued.
						}
					}
				}
			});
			MediaTrackPlayer<short[]> audio = new MediaTrackPlayer<short[]>(new AudioDecoderFactory(), synchronizer);
			audio.setRenderer(new MediaRenderer<short[]>() {
				public void render(short[] pcm) {
					AudioTrack track = audioTrack;
					if (track != null) {
						track.write(pcm, 0, pcm.length);
					}
				}
			});
			TalkCallback talk = new TalkCallback();

			String msgToken = prefs.getString(Constants.PREF_APP_MESSAGING_TOKEN, null);
			String auid = prefs.getString(Constants.PREF_APP_DEVICE_UID, null);
			String identifier = Constants.APP_NAME + "-" + auid;
			client = new CloudTalkClient(channel, msgToken, device.getMsgToken(),
					prefs.getString(Constants.PREF_APP_MESSAGING_SERVER, ""), auid);
			client.start();
			CloudMediaRegistry registry = new CloudMediaRegistry();
			registry.register("h264", CloudMediaRegistry.Type.VIDEO, new CloudMediaAvcAnnotator(), "video/h264");
			registry.register("pcma", CloudMediaRegistry.Type.AUDIO, "audio/pcma");
			registry.register("pcmu", CloudMediaRegistry.Type.AUDIO, "audio/pcmu");
			CloudHostnameResolver resolver = new CloudHostnameResolver(Executors.newCachedThreadPool());

			String profile = getIntent().getStringExtra(Constants.EXTRA_MEDIA_PROFILE);
			if (profile == null) {
				profile = Constants.DEFAULT_MEDIA_PROFILE;
			}
			int timeout = prefs.getInt(Constants.PREF_MEDIA_REQUEST_TIMEOUT, Constants.PREF_MEDIA_REQUEST_TIMEOUT_DEFAULT);
			String type = fileName == null ? "" : String.valueOf(fileType);

			if (transport == Constants.MEDIA_TRANSPORT_HTTP_PUSH && device.getUrl() != null) {
				CloudPushPlayer push = new CloudPushPlayer(identifier, registry, resolver,
						new CloudTalkJsonClient(device.getUrl()), new MediaBufferFactory());
				push.addTrack("video", video, false);
				push.addTrack("audio", audio, false);
				push.addTrack("talk", talk, true);
				player = push;
				player.setSessionCallback(this);
				// The handshake goes to the camera's own command path, DeviceController's "/cloudtalk".
				push.play(localAddresses(), device.getUrl(), "/cloudtalk", profile, null, null, timeout, type, fileName);
			} else if (transport == Constants.MEDIA_TRANSPORT_RELAY) {
				// The relay token is the login token (the sign-in screens store it under both names);
				// with no relay of its own set, the relay is the camera's messaging server.
				CloudRelayPlayer relay = new CloudRelayPlayer(identifier, registry, resolver, null, auid, null,
						device.getUid(), prefs.getString(Constants.PREF_APP_RELAY_TOKEN, prefs.getString("pref_app_token", null)),
						prefs.getString(Constants.PREF_APP_RELAY_SERVER, device.getMsgServer()),
						prefs.getString(Constants.PREF_APP_RELAY_URL, device.getMsgUrl()), client, new MediaBufferFactory());
				relay.addTrack("video", video, false);
				relay.addTrack("audio", audio, false);
				relay.addTrack("talk", talk, true);
				player = relay;
				player.setSessionCallback(this);
				relay.play(localAddresses(), new URI(device.getMsgUrl()), device.getUid(), profile, null, null, timeout, type, fileName);
			} else {
				CloudStreamPool pool = new CloudStreamPool(
						prefs.getInt(Constants.PREF_RTP_MIN_PORT, Constants.PREF_RTP_MIN_PORT_DEFAULT),
						prefs.getInt(Constants.PREF_RTP_NUM_PORT, Constants.PREF_RTP_NUM_PORT_DEFAULT));
				CloudStreamPlayer stream = new CloudStreamPlayer(
						prefs.getString(Constants.PREF_P2P_SERVER_URL, Constants.DEFAULT_PREF_P2P_SERVER_URL),
						identifier, client, pool, new PacketBufferFactory(), new PacketizationFactory(),
						transport == 4);
				stream.addTrack("video", Constants.PREF_VIDEO_TIMEOUT_DEFAULT, Constants.PREF_VIDEO_PACKET_BUFFER_MIN_DEFAULT,
						Constants.PREF_VIDEO_PACKET_BUFFER_DURATION_DEFAULT, video);
				stream.addTrack("audio", Constants.PREF_AUDIO_TIMEOUT_DEFAULT, Constants.PREF_AUDIO_PACKET_BUFFER_MIN_DEFAULT,
						Constants.PREF_AUDIO_PACKET_BUFFER_DURATION_DEFAULT, audio);
				stream.addTrack("talk", Constants.PREF_AUDIO_TIMEOUT_DEFAULT, Constants.PREF_AUDIO_PACKET_BUFFER_MIN_DEFAULT,
						Constants.PREF_AUDIO_PACKET_BUFFER_DURATION_DEFAULT, talk);
				player = stream;
				player.setSessionCallback(this);
				stream.play(localAddresses(), new URI(device.getMsgUrl()), device.getUid(), profile, null, null, timeout, type, fileName);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to start the media session.", e);
			onSessionFailed(player, e);
		}
	}

	/**
	 * The phone's IPv4 addresses offered to the camera; loopback only when there is nothing else.
	 */
	private List<InetAddress> localAddresses() {
		List<InetAddress> list = new ArrayList<InetAddress>();
		InetAddress loopback = null;
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						if (address.isLoopbackAddress()) {
							loopback = address;
						} else {
							list.add(address);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Cannot list the network interfaces.", e);
		}
		if (list.isEmpty() && loopback != null) {
			list.add(loopback);
		}
		return list;
	}

	@Override
	public void onSessionStarted(CloudMediaPlayer player, String sessionDescription, String keySalt) {
		runOnUiThread(new Runnable() {
			public void run() {
				loadingView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onSessionStopped(CloudMediaPlayer player) {
	}

	@Override
	public void onSessionFailed(CloudMediaPlayer player, final Throwable exception) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A camera that refuses tells why; one that never answers is offline.
				String message = getString(R.string.video_connect_failed);
				if (exception instanceof CloudMediaHandshakeException) {
					message = getString(R.string.video_play_refused, ((CloudMediaHandshakeException) exception).getReason());
				} else if (exception instanceof SocketTimeoutException) {
					message = getString(R.string.kc_camera_offline);
				}
				loadingView.setVisibility(View.GONE);
				noVideoView.setVisibility(View.VISIBLE);
				tvState.setText(message);
				Toast.makeText(VideoActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Shows the received rate and the recording time once a second. */
	private final Runnable ticker = new Runnable() {
		public void run() {
			tvSpeed.setText((receivedBytes / 1024) + "KB/s");
			receivedBytes = 0;
			if (recorder != null) {
				long s = (System.currentTimeMillis() - recordStart) / 1000;
				tvRecordTime.setText(String.format("%02d:%02d", s / 60, s % 60));
			}
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * A yyyy-MM-dd-HH-mm-ss name in the gallery's yyyy-MM-dd folder, or for a recording in the camera's
	 * folder, which RecordDialog lists (FoundFragment shows each folder). Its thumbnail, the picture on
	 * screen scaled, goes where the gallery reads it.
	 */
	private File galleryFile(String extension, Bitmap picture) {
		Date now = new Date();
		File dir = new File(Environment.getExternalStorageDirectory() + "/" + Const.LOCAL_FILE_DIRECTORY + "/"
				+ (extension.equals(".avi") ? device.getUid() : new SimpleDateFormat("yyyy-MM-dd").format(now)));
		dir.mkdirs();
		File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(now) + extension);
		if (picture != null) {
			File thumb = new File((file.getPath().split("\\.")[0] + "_thrumb.jpeg").replace("RenviDex", "RenviDexThrumb"));
			thumb.getParentFile().mkdirs();
			save(ThumbnailUtils.extractThumbnail(picture, 320, 180), thumb);
		}
		return file;
	}

	private boolean save(Bitmap bitmap, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG,
					prefs.getInt(Constants.PREF_SNAPSHOT_QUALITY, Constants.PREF_SNAPSHOT_QUALITY_DEFAULT), out);
			out.close();
			return saved;
		} catch (Exception e) {
			Log.e(TAG, "Failed to save " + file, e);
			return false;
		}
	}

	private void takeSnapshot() {
		Bitmap bitmap = textureView.getBitmap();
		boolean saved = bitmap != null && save(bitmap, galleryFile(".jpeg", bitmap));
		Toast.makeText(this, getString(saved ? R.string.video_snapshot_saved : R.string.video_snapshot_failed), Toast.LENGTH_SHORT).show();
	}

	private synchronized void startRecord() {
		try {
			Record r = new Record();
			r.init(galleryFile(".avi", textureView.getBitmap()).getPath(), videoWidth, videoHeight, 30);
			recordStart = System.currentTimeMillis();
			recorder = r;
			recordView.setSelected(true);
			tvRecordTime.setVisibility(View.VISIBLE);
		} catch (Throwable e) {
			Log.e(TAG, "Failed to start recording.", e);
			Toast.makeText(this, getString(R.string.video_record_failed), Toast.LENGTH_SHORT).show();
		}
	}

	private synchronized void stopRecord() {
		if (recorder != null) {
			recorder.close();
			recorder = null;
		}
		recordView.setSelected(false);
		tvRecordTime.setVisibility(View.GONE);
	}

	private synchronized void recordVideo(byte[] frame, long ms) {
		if (recorder != null) {
			// Record rewrites bytes of the frame it is given; the decoder gets the original.
			recorder.recordVideo(frame.clone(), ms);
		}
	}

	private synchronized void recordAudio(byte[] pcm) {
		if (recorder != null) {
			recorder.recordAudio(pcm);
		}
	}

	/** Microphone to the "talk" track while the speak button is held. */
	private void startTalk() {
		if (talking || player == null) {
			return;
		}
		talking = true;
		new Thread(new Runnable() {
			public void run() {
				AudioRecord mic = null;
				try {
					int min = AudioRecord.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
					mic = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_RATE, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 3200));
					mic.startRecording();
					short[] pcm = new short[320];
					long sequence = 0;
					while (talking) {
						int n = mic.read(pcm, 0, pcm.length);
						if (n <= 0) {
							break;
						}
						byte[] encoded = new byte[n];
						for (int i = 0; i < n; i++) {
							encoded[i] = "pcmu".equals(talkFormat) ? linearToUlaw(pcm[i]) : linearToAlaw(pcm[i]);
						}
						player.send("talk", System.currentTimeMillis(), sequence++, false, true, ByteBuffer.wrap(encoded));
					}
				} catch (Exception e) {
					Log.e(TAG, "Talk-back failed.", e);
				} finally {
					talking = false;
					if (mic != null) {
						mic.release();
					}
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(ticker);
		if (device == null) {
			return;
		}
		talking = false;
		stopRecord();
		unregisterReceiver(channel);
		// setDisconnect() ends every player's session (the relay one also sends stopRelay and
		// delRelay itself), so it runs off the UI thread. The session worker notices within its
		// 1 s wait and sends its stop through the client, which is stopped after that.
		final CloudMediaPlayer closing = player;
		new Thread(new Runnable() {
			public void run() {
				if (closing != null) {
					closing.setDisconnect();
				}
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
				synchronizer.stop();
				if (client != null) {
					client.stop();
				}
			}
		}).start();
	}

	/** Maps an RTP timestamp of one track to wall-clock milliseconds from its first packet. */
	private static class Clock {
		private final int rate;
		private long first = -1;
		private long base;

		Clock(int rate) {
			this.rate = rate;
		}

		long toMillis(long timestamp) {
			if (first < 0) {
				first = timestamp;
				base = System.currentTimeMillis();
			}
			return base + (timestamp - first) * 1000 / rate;
		}
	}

	private class VideoDecoderFactory implements MediaDecoderFactory<Integer> {
		public MediaDecoder<Integer> create(String trackName, CloudMediaTrackInfo trackInfo) {
			return "h264".equals(trackInfo.getFormat()) ? new AvcDecoder() : null;
		}
	}

	/** H.264 Annex-B frames into MediaCodec; the output buffer index is the decoded media. */
	private class AvcDecoder implements MediaDecoder<Integer> {
		private MediaDecoderCallback<Integer> callback;
		private final Clock clock = new Clock(90000);
		private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		public void setCallback(MediaDecoderCallback<Integer> callback) {
			this.callback = callback;
		}

		public void open() {
			try {
				MediaCodec codec = MediaCodec.createDecoderByType("video/avc");
				codec.configure(MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight), videoSurface, null, 0);
				codec.start();
				videoCodec = codec;
			} catch (Exception e) {
				Log.e(TAG, "No H.264 decoder.", e);
			}
		}

		public void decode(CloudMediaPayload media) {
			ByteBuffer data = media.getData();
			byte[] frame = new byte[data.remaining()];
			data.duplicate().get(frame);
			receivedBytes += frame.length;
			long ms = clock.toMillis(media.getTimestamp());
			recordVideo(frame, ms);
			MediaCodec codec = videoCodec;
			if (codec == null) {
				return;
			}
			try {
				int in = codec.dequeueInputBuffer(10000);
				if (in >= 0) {
					ByteBuffer input = codec.getInputBuffer(in);
					input.clear();
					input.put(frame);
					codec.queueInputBuffer(in, 0, frame.length, ms * 1000,
							media.isMetadata() ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
				}
				int out;
				while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
					if (out >= 0) {
						callback.onDecodedMedia(info.presentationTimeUs / 1000, out);
					} else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						MediaFormat format = codec.getOutputFormat();
						videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
						videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
					}
				}
			} catch (IllegalStateException e) {
				Log.w(TAG, "Decoder not ready.", e);
			}
		}

		public void close() {
			MediaCodec codec = videoCodec;
			videoCodec = null;
			if (codec != null) {
				try {
					codec.stop();
				} catch (IllegalStateException e) {
				}
				codec.release();
			}
		}
	}

	private class AudioDecoderFactory implements MediaDecoderFactory<short[]> {
		public MediaDecoder<short[]> create(String trackName, CloudMediaTrackInfo trackInfo) {
			String format = trackInfo.getFormat();
			return "pcma".equals(format) || "pcmu".equals(format) ? new G711Decoder("pcmu".equals(format)) : null;
		}
	}

	/** G.711 A-law or u-law at 8 kHz to 16-bit PCM. */
	private class G711Decoder implements MediaDecoder<short[]> {
		private final boolean ulaw;
		private final Clock clock = new Clock(AUDIO_RATE);
		private MediaDecoderCallback<short[]> callback;

		G711Decoder(boolean ulaw) {
			this.ulaw = ulaw;
		}

		public void setCallback(MediaDecoderCallback<short[]> callback) {
			this.callback = callback;
		}

		public void open() {
			try {
				int min = AudioTrack.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096),
						AudioTrack.MODE_STREAM);
				track.play();
				audioTrack = track;
			} catch (Exception e) {
				Log.e(TAG, "No audio output.", e);
			}
		}

		public void decode(CloudMediaPayload media) {
			ByteBuffer data = media.getData();
			short[] pcm = new short[data.remaining()];
			byte[] bytes = new byte[pcm.length * 2];
			for (int i = 0; i < pcm.length; i++) {
				int b = data.get(data.position() + i);
				pcm[i] = ulaw ? ulawToLinear(b) : alawToLinear(b);
				bytes[2 * i] = (byte) pcm[i];
				bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
			}
			receivedBytes += pcm.length;
			recordAudio(bytes);
			callback.onDecodedMedia(clock.toMillis(media.getTimestamp()), pcm);
		}

		public void close() {
			AudioTrack track = audioTrack;
			audioTrack = null;
			if (track != null) {
				track.release();
			}
		}
	}

	/** The outgoing talk track only tells which G.711 law the camera expects. */
	private class TalkCallback implements CloudMediaTrackCallback {
		public void onTrackSetup(String uri, CloudMediaTrackInfo trackInfo) {
			if (trackInfo != null && trackInfo.getFormat() != null) {
				talkFormat = trackInfo.getFormat();
			}
		}
		public void onTrackTearDown(String uri) {
		}
		public void onTrackBuffering(String uri, int timeout, int buffering) {
		}
		public void onTrackConnected(String uri, java.net.InetSocketAddress socketAddress, boolean isUDP) {
		}
		public void onTrackPacket(String uri, long packetsReceived, long packetsLost, int previousSequence, int sequence) {
		}
		public void onMedia(CloudMediaPayload payload) {
		}
	}

	/** RTP payloads: H.264 reassembled with 4-byte start codes; audio passed through; talk sent as is. */
	private static class PacketizationFactory implements CloudStreamPacketizationFactory {
		public CloudStreamDepacketizer createDepacketizer(CloudMediaTrackInfo trackInfo) {
			if ("h264".equals(trackInfo.getFormat())) {
				return new CloudStreamAvcDepacketizer(90000, ByteBuffer.allocate(1024 * 1024), new byte[] {0, 0, 0, 1});
			}
			return new CloudStreamNoopDepacketizer(AUDIO_RATE);
		}

		public CloudStreamPacketizer createPacketizer(CloudMediaTrackInfo trackInfo) {
			if ("h264".equals(trackInfo.getFormat())) {
				return null;
			}
			return new CloudStreamNoopPacketizer(trackInfo.getPayloadType(), AUDIO_RATE,
					(int) System.nanoTime(), ByteBuffer.allocate(2048));
		}
	}

	private static class PacketBufferFactory implements CloudPacketBufferFactory {
		public ByteBuffer allocate(int minimumSize) {
			return ByteBuffer.allocate(minimumSize);
		}

		public void release(ByteBuffer buf) {
		}
	}

	private static class MediaBufferFactory implements CloudMediaBufferFactory {
		public ByteBuffer allocate(CloudMediaTrackInfo cloudTrackInfo) {
			return ByteBuffer.allocate(1024 * 1024);
		}

		public void release(ByteBuffer buffer) {
		}
	}

	private static short alawToLinear(int a) {
		a ^= 0x55;
		int t = (a & 0x0f) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0) {
			t += 8;
		} else {
			t = (t + 0x108) << (seg - 1);
		}
		return (short) ((a & 0x80) != 0 ? t : -t);
	}

	private static short ulawToLinear(int u) {
		u = ~u;
		int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
		return (short) ((u & 0x80) != 0 ? (0x84 - t) : (t - 0x84));
	}

	private static byte linearToAlaw(short pcm) {
		int v = pcm >> 3;
		int mask = 0xd5;
		if (v < 0) {
			mask = 0x55;
			v = -v - 1;
		}
		int seg = 0;
		while (seg < 8 && v > (0x20 << seg) - 1) {
			seg++;
		}
		if (seg >= 8) {
			return (byte) (0x7f ^ mask);
		}
		int a = seg << 4 | ((seg < 2 ? v >> 1 : v >> seg) & 0x0f);
		return (byte) (a ^ mask);
	}

	private static byte linearToUlaw(short pcm) {
		int v = pcm >> 2;
		int mask = 0xff;
		if (v < 0) {
			v = -v;
			mask = 0x7f;
		}
		v = Math.min(v, 8159) + 0x21;
		int seg = 0;
		while (seg < 8 && v > (0x40 << seg) - 1) {
			seg++;
		}
		if (seg >= 8) {
			return (byte) (0x7f ^ mask);
		}
		return (byte) (((seg << 4) | ((v >> (seg + 1)) & 0x0f)) ^ mask);
	}
}
