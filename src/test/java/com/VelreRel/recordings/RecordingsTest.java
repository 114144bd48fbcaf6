package com.VelreRel.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.FileManagerActivity;
import com.VelreRel.SDRecordListActivity;
import com.VelreRel.TimeListActivity;
import com.VelreRel.VideoActivity;
import com.VelreRel.android.Device;
import com.VelreRel.drawer.Drawer;
import com.android.player.PlayerActivity;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.CameraRecordings;

/**
 * A camera's recordings, from its drawer row's Recordings (RecordDialog): those on its SD card by
 * day and hour, played back on VideoActivity; those its live view recorded on the phone, played in
 * PlayerActivity.
 * Real bitmaps: the player copies RGB565 frames, which Robolectric's legacy bitmaps refuse (and the
 * native libraries load once a run, so every test draws alike).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsTest {

	private static final AtomicInteger next = new AtomicInteger();

	private final Drawer d = new Drawer();
	private final String uid = d.uid(1);
	private final AtomicInteger decoded = AppRun.countingH264Decoder();
	private ActivityController<VideoActivity> video;
	/** The camera's action row in the drawer. */
	private View row;

	@Before
	public void signInAndOpenTheDrawer() {
		d.cloud.addCamera(d.account, uid, "Garage", true);
		d.signIn();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("pref_rtp_min_port", 43000 + next.incrementAndGet() * 20).commit();
		d.openFromStart("Garage");
		d.await("Garage | Online");
		row = d.expand(0);
	}

	@After
	public void stop() {
		if (video != null)
			video.pause().stop().destroy();
		ShadowMediaCodec.clearCodecs();
		d.cloudService.destroy();
	}

	@Test
	public void sdCardDaysListTheirHoursAFilePlaysBackAndADayWithoutSaysSo() throws Exception {
		Calendar day = daysAgo(2);
		Intent sd = recordings(1);
		assertEquals(SDRecordListActivity.class.getName(), sd.getComponent().getClassName());
		TimeListActivity list = timeList(pick(sd, day));
		ListView hours = list.findViewById(R.id.listViewTime);
		assertTrue("no hours", AppRun.runUntil(() -> hours.getAdapter().getCount() == 2 && hours.getChildCount() == 2, 15000));
		assertEquals(View.GONE, list.findViewById(R.id.bar_loading).getVisibility());
		assertEquals("08", text(hours.getChildAt(0), R.id.textDate));
		assertEquals("19", text(hours.getChildAt(1), R.id.textDate));
		GridView files = hours.getChildAt(0).findViewById(R.id.gridViewList);
		assertTrue(AppRun.runUntil(() -> files.getChildCount() == 2, 5000));
		assertEquals("08:00:05", text(files.getChildAt(0), R.id.textTime));
		assertEquals("08:42:10", text(files.getChildAt(1), R.id.textTime));

		files.performItemClick(files.getChildAt(1), 1, 1);
		Intent play = shadowOf(list).getNextStartedActivity();
		String name = String.format("%04d_%02d_%02d_08_42_10.mp4", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
				day.get(Calendar.DAY_OF_MONTH));
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(name, play.getStringExtra("FileName"));
		assertEquals(0, play.getIntExtra("FileType", -1));
		assertEquals(300, play.getIntExtra("FileLength", -1));
		assertEquals(uid, ((Device) play.getSerializableExtra("VelreRel.intent.EXTRA_DEVICE")).getUid());

		video = Robolectric.buildActivity(VideoActivity.class, play).setup();
		assertTrue("the camera was not asked to play the file",
				AppRun.runUntil(() -> CameraRecordings.of(d.cloud, uid).played().contains(name), 15000));
		assertTrue("no frames reached the decoder", AppRun.runUntil(() -> decoded.get() > 20, 20000));
		assertEquals(name, ((TextView) video.get().findViewById(R.id.common_title_text)).getText().toString());

		TimeListActivity none = timeList(pick(sd, daysAgo(10)));
		View empty = none.findViewById(R.id.empty_view);
		assertTrue("no empty state", AppRun.runUntil(() -> empty.getVisibility() == View.VISIBLE, 15000));
		assertEquals(0, ((ListView) none.findViewById(R.id.listViewTime)).getAdapter().getCount());
		assertEquals(View.GONE, none.findViewById(R.id.bar_loading).getVisibility());

		// The messaging server can't be reached: the loading bar stops and says so.
		Intent unreachable = pick(sd, day);
		Device camera = (Device) unreachable.getSerializableExtra("Device");
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		camera.setMsgUrl("http://127.0.0.1:" + gone.getLocalPort());
		unreachable.putExtra("Device", camera);
		TimeListActivity failed = timeList(unreachable);
		assertTrue(AppRun.runUntil(() -> failed.findViewById(R.id.bar_loading).getVisibility() == View.GONE, 15000));
		assertEquals(failed.getString(R.string.error_connect_to_server), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theLiveViewsRecordingIsAmongThePhonesAndPlays() {
		assertNull("opened with no recordings", recordings(0));
		assertEquals(d.activity.getString(R.string.device_list_no_app_file), ShadowToast.getTextOfLatestToast());

		d.tapRow(0);
		AppRun.snapshotAndRecord(AppRun.nextStarted(d.activity, 5000), decoded, 2);

		FileManagerActivity manager = Robolectric.buildActivity(FileManagerActivity.class, recordings(0)).setup().get();
		ListView files = manager.findViewById(R.id.file_list);
		assertEquals(1, files.getAdapter().getCount());
		assertTrue(((String) files.getAdapter().getItem(0)).endsWith(".avi"));
		files.performItemClick(files.getChildAt(0), 0, 0);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(manager).getNextStartedActivity())
				.setup().get();
		TextView now = player.findViewById(R.id.now_time);
		assertFalse("00:00:00".equals(((TextView) player.findViewById(R.id.total_time)).getText().toString()));
		assertTrue("it does not play", AppRun.runUntil(() -> !now.getText().toString().equals("00:00:00"), 5000));
	}

	// ---- helpers

	/** Taps the row's Recordings, then a source in its dialog (0 the phone, 1 the SD card); returns what opens. */
	private Intent recordings(int source) {
		row.findViewById(R.id.viewFile).performClick();
		((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.sharegridview)).performItemClick(null, source, source);
		return AppRun.nextStarted(d.activity, 2000);
	}

	/** Picks a day in SDRecordListActivity's calendar (this month or the one before); returns what it opens. */
	private static Intent pick(Intent sd, Calendar day) {
		SDRecordListActivity picker = Robolectric.buildActivity(SDRecordListActivity.class, sd).setup().get();
		if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH))
			picker.findViewById(R.id.prevMonth).performClick();
		ViewFlipper flipper = picker.findViewById(R.id.flipper);
		// Robolectric's ViewAnimator does not wrap setDisplayedChild past the last child as Android
		// does, so the month's grid stays hidden: show it as the device would.
		flipper.setDisplayedChild(flipper.getChildCount() - 1);
		GridView grid = (GridView) flipper.getChildAt(flipper.getChildCount() - 1);
		int i = AppRun.dayPosition(grid, day.get(Calendar.DAY_OF_MONTH));
		assertTrue(AppRun.runUntil(() -> grid.getChildCount() > i, 5000));
		grid.performItemClick(grid.getChildAt(i), i, i);
		Intent next = shadowOf(picker).getNextStartedActivity();
		assertEquals(TimeListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(day.get(Calendar.DAY_OF_MONTH) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.YEAR),
				next.getStringExtra("date"));
		return next;
	}

	private static TimeListActivity timeList(Intent open) {
		return Robolectric.buildActivity(TimeListActivity.class, open).setup().get();
	}

	private static Calendar daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -n);
		return c;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
