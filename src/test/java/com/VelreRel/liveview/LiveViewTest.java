package com.VelreRel.liveview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.VideoActivity;
import com.quarotec.cloudstream.CloudReportStream;
import com.quarotec.cloudstream.CloudStreamCallback;
import com.quarotec.cloudstream.CloudStreamPool;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.CameraLan;

/** Live view of a camera over P2P, relay and direct; talk-back; cameras that can't play. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

	private LiveView live;

	@After
	public void stop() {
		if (live != null)
			live.stop();
		ShadowAudioRecord.clearSource();
	}

	/** The screen's state: loading, or the stream's rate once it plays. */
	private static boolean playing(VideoActivity a) {
		return a.findViewById(R.id.Rl_float_loading_replay).getVisibility() == View.GONE
				&& a.findViewById(R.id.Rl_float_no_video).getVisibility() == View.GONE
				&& !((TextView) a.findViewById(R.id.TV_Network_Speed)).getText().toString().matches("|0KB/s");
	}

	@Test
	public void p2pPlaysTalksBackAndStopsOnClose() throws Exception {
		live = new LiveView(true);
		// The camera tab opens the live view with no transport: P2P.
		VideoActivity a = live.fromCameraTab();
		assertTrue("no frames reached the decoder", AppRun.runUntil(() -> live.decoderInput.get() > 20 && playing(a), 20000));

		// Holding the speak button sends the microphone (a tone here) to the camera.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				SystemClock.sleep(40);
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (6000 * Math.sin(i / 3.0));
				return size;
			}
		});
		View speak = a.findViewById(R.id.Rl_speak);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue("the camera heard nothing", AppRun.runUntil(() -> live.camera().talkPeak() > 1000, 10000));
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

		live.close();
		assertTrue("the camera kept streaming", AppRun.runUntil(() -> live.camera().sessionsStopped() == 1
				&& live.camera().sessions() == 0, 10000));
	}

	@Test
	public void relayPlays() throws Exception {
		// The drawer picks the relay for NAT types 4 and 4: the camera reports 4, and the phone's NAT check
		// finds 4, its datagrams reaching the P2P server from loopback, not its own address, port kept.
		live = new LiveView(true);
		live.drawer.cloud.device(live.uid).camera.nat = 4;
		live.drawer("Porch | Online").tapRow(0);
		VideoActivity a = live.open(live.drawer.activity);
		assertEquals(2, a.getIntent().getIntExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", -1));
		assertTrue("no frames reached the decoder", AppRun.runUntil(() -> live.decoderInput.get() > 20 && playing(a), 20000));
	}

	@Test
	public void directPlaysFromTheLan() throws Exception {
		live = new LiveView(true);
		CameraLan lan = CameraLan.start(live.drawer.cloud);
		try {
			lan.plugIn(live.uid);
			// The drawer shows where LAN discovery found the camera; its LAN view plays from there.
			String address = "127.0.0.1:" + live.drawer.cloud.device(live.uid).camera.httpPort;
			live.drawer("Porch | Online | " + address).expand(0).findViewById(R.id.btn_lan).performClick();
			VideoActivity a = live.open(live.drawer.activity);
			assertEquals(3, a.getIntent().getIntExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", -1));
			assertTrue("no frames reached the decoder", AppRun.runUntil(() -> live.decoderInput.get() > 20 && playing(a), 20000));
		} finally {
			lan.close();
		}
	}

	@Test
	public void offlineCameraShowsOffline() throws Exception {
		live = new LiveView(false);
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putInt("pref_media_request_timeout", 2).commit();
		// The drawer opens the live view of an offline camera too.
		live.drawer("Porch | Offline").tapRow(0);
		VideoActivity a = live.open(live.drawer.activity);
		assertTrue(AppRun.runUntil(() -> a.findViewById(R.id.Rl_float_no_video).getVisibility() == View.VISIBLE, 15000));
		assertEquals(a.getString(R.string.kc_camera_offline), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraRefusingPlayShowsWhy() throws Exception {
		live = new LiveView(true);
		live.drawer.cloud.device(live.uid).cameraOn = 0;
		VideoActivity a = live.fromCameraTab();
		assertTrue(AppRun.runUntil(() -> a.findViewById(R.id.Rl_float_no_video).getVisibility() == View.VISIBLE, 15000));
		assertEquals("The camera refused to play: The camera is switched off",
				((TextView) a.findViewById(R.id.TV_video_state)).getText().toString());
	}

	@Test(timeout = 15000)
	public void reportStreamTakesMoreReportsThanItHasBuffers() throws Exception {
		DatagramChannel camera = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		DatagramChannel app = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		CloudReportStream reports = new CloudReportStream(app);
		reports.addBuffer(ByteBuffer.allocate(256));
		reports.addBuffer(ByteBuffer.allocate(256));
		reports.setPayloadType(200);
		reports.addAddress((InetSocketAddress) camera.getLocalAddress());
		AtomicInteger taken = new AtomicInteger();
		reports.setCallback(new CloudStreamCallback() {
			public void onPacket(long sequence, long timestamp, int receivedSize, int length) {
				taken.incrementAndGet();
			}
			public void onBuffering(int bufferingSize, int maximumSize) {
			}
			public void onConnected(InetSocketAddress address) {
			}
		});
		reports.start();
		// Five sender reports (version 2, type 200, 28 bytes), one at a time.
		byte[] report = new byte[28];
		report[0] = (byte) 0x80;
		report[1] = (byte) 200;
		for (int i = 1; i <= 5; i++) {
			camera.send(ByteBuffer.wrap(report), app.getLocalAddress());
			final int sent = i;
			assertTrue("report " + i + " was not taken", AppRun.runUntil(() -> taken.get() == sent, 2000));
		}
		reports.stop();
		camera.close();
	}

	@Test(timeout = 15000)
	public void streamPoolGivesUpAtTheTopOfThePortRange() {
		// No P2P server answers on 127.0.0.2, and past 65535 no port can be bound: the pool must give up.
		IOException e = assertThrows(IOException.class, () -> new CloudStreamPool(65530, 6).openStreams("127.0.0.2", 65530));
		assertEquals("Stream exhausted.", e.getMessage());
	}
}
