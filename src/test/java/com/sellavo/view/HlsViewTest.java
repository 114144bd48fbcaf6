package com.sellavo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sellavo.MiGuPlayer;
import com.sellavo.playerlib.R;

import cloudstub.HlsServer;

/**
 * The HLS view, and its example: a MiGuVideoView with its internal UI is given the playlist of the HLS stand-in
 * (stubs/cloud HlsServer) on loopback; it prepares, shows the duration, plays, pauses and seeks through its
 * own play button and seek bar, and plays to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsViewTest {

	private volatile int state;

	@Test
	public void preparesAndPlaysAServedPlaylist() throws Exception {
		HlsServer server = HlsServer.start(0);
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			AttributeSet attrs = Robolectric.buildAttributeSet()
					.addAttribute(R.attr.use_internal_ui, "true").build();
			MiGuVideoView view = new MiGuVideoView(activity, attrs);
			activity.setContentView(view);
			view.addListener(new MiGuPlayerDemo.Listener() {
				public void onStateChanged(boolean playWhenReady, int playbackState) {
					state = playbackState;
				}
				public void onError(Exception e) {
				}
				public void onVideoSizeChanged(int width, int height, float ratio) {
				}
			});
			ImageView play = view.findViewById(R.id.player_overlay_play);
			SeekBar seekBar = view.findViewById(R.id.player_overlay_seekbar);
			TextView time = view.findViewById(R.id.player_overlay_time);
			TextView duration = view.findViewById(R.id.player_overlay_duration);

			// Prepare: the playlist is fetched and parsed (4 segments of 4 s), the first media loaded.
			view.setDataSource(server.url());
			view.prepare();
			assertTrue("not ready", runUntil(() -> state == MiGuPlayer.STATE_READY, 10000));
			assertEquals(HlsServer.DURATION_MS, view.getDuration());
			assertEquals(1, server.requestCount("/hls/index.m3u8"));
			assertEquals(1, server.requestCount("/hls/seg0.ts"));
			idle(1000);
			assertEquals("00:16", duration.getText().toString());
			assertEquals(16000, seekBar.getMax());

			// Play for 3 s with the play button.
			assertFalse(view.isPlaying());
			play.performClick();
			assertTrue(view.isPlaying());
			assertEquals(R.drawable.ic_pause_circle, shadowOf(play.getDrawable()).getCreatedFromResId());
			idle(3000);
			assertEquals(3000, view.getCurrentPosition());

			// Pause: the position stays.
			play.performClick();
			assertFalse(view.isPlaying());
			assertEquals(R.drawable.ic_play_circle, shadowOf(play.getDrawable()).getCreatedFromResId());
			idle(2000);
			assertEquals(3000, view.getCurrentPosition());
			assertEquals("00:03", time.getText().toString());

			// Seek with the seek bar to 10 s, then play on from there to the end.
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 10000, true);
			assertEquals(10000, view.getCurrentPosition());
			assertEquals("00:10", time.getText().toString());
			play.performClick();
			idle(2000);
			assertEquals(12000, view.getCurrentPosition());
			idle(5000);
			assertTrue("not ended", runUntil(() -> state == MiGuPlayer.STATE_ENDED, 10000));
			assertEquals(16000, view.getCurrentPosition());
			assertTrue(server.requestCount("/hls/seg2.ts") >= 1);
			assertTrue(server.requestCount("/hls/seg3.ts") >= 1);

			// A 16:9 video on a tall screen takes its ratio's height.
			view.onVideoSizeChanged(1280, 720, 1f);
			view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			assertEquals(1080, view.getMeasuredWidth());
			assertEquals(607, view.getMeasuredHeight());

			// Released, the view leaves nothing running on the main thread.
			view.release();
			idle(2000);
			assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		} finally {
			server.stop();
		}
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper (its clock still) until done, up to timeoutMs of real time. */
	private static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

}
