package com.VelreRel.liveview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.URI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.VideoActivity;
import com.VelreRel.android.Device;
import com.renvidex.AppRun;
import com.renvidex.R;

/** C2: live view of a camera over P2P, relay and direct; talk-back, snapshot, record; cameras that can't play. */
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
	public void p2pPlaysTalksBackRecordsAndStopsOnClose() throws Exception {
		live = new LiveView(true);
		VideoActivity a = live.open(AppRun.device(live.uid), 1);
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

		// The display hands the video view its surface (Robolectric has no renderer to do it).
		((TextureView) a.findViewById(R.id.video_texture)).setSurfaceTexture(new SurfaceTexture(false));
		a.findViewById(R.id.Rl_photograph).performClick();
		assertEquals(a.getString(R.string.video_snapshot_saved), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.Rl_record).performClick();
		AppRun.runUntil(() -> false, 1500);
		a.findViewById(R.id.Rl_record).performClick();
		File day = new File(Environment.getExternalStorageDirectory(), "RenviDex").listFiles()[0];
		assertEquals(1, day.listFiles((d, n) -> n.endsWith(".jpeg")).length);
		File avi = day.listFiles((d, n) -> n.endsWith(".avi"))[0];
		assertTrue("nothing recorded: " + avi.length(), avi.length() > 4096);

		live.close();
		assertTrue("the camera kept streaming", AppRun.runUntil(() -> live.camera().sessionsStopped() == 1
				&& live.camera().sessions() == 0, 10000));
	}

	@Test
	public void relayPlays() throws Exception {
		live = new LiveView(true);
		VideoActivity a = live.open(AppRun.device(live.uid), 2);
		assertTrue("no frames reached the decoder", AppRun.runUntil(() -> live.decoderInput.get() > 20 && playing(a), 20000));
	}

	@Test
	public void directPlays() throws Exception {
		live = new LiveView(true);
		Device device = AppRun.device(live.uid);
		// The camera's address on the LAN, as LAN discovery sets it.
		device.setUrl(URI.create(live.camera().url()));
		VideoActivity a = live.open(device, 3);
		assertTrue("no frames reached the decoder", AppRun.runUntil(() -> live.decoderInput.get() > 20 && playing(a), 20000));
	}

	@Test
	public void offlineCameraShowsOffline() throws Exception {
		live = new LiveView(false);
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putInt("pref_media_request_timeout", 2).commit();
		VideoActivity a = live.open(AppRun.device(live.uid), 1);
		assertTrue(AppRun.runUntil(() -> a.findViewById(R.id.Rl_float_no_video).getVisibility() == View.VISIBLE, 15000));
		assertEquals(a.getString(R.string.kc_camera_offline), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraRefusingPlayShowsWhy() throws Exception {
		live = new LiveView(true);
		live.cloud.device(live.uid).cameraOn = 0;
		VideoActivity a = live.open(AppRun.device(live.uid), 1);
		assertTrue(AppRun.runUntil(() -> a.findViewById(R.id.Rl_float_no_video).getVisibility() == View.VISIBLE, 15000));
		assertEquals("The camera refused to play: The camera is switched off",
				((TextView) a.findViewById(R.id.TV_video_state)).getText().toString());
	}
}
