package com.VelreRel.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.FileManagerActivity;
import com.VelreRel.RecordDialog;
import com.VelreRel.SDRecordListActivity;
import com.VelreRel.TimeListActivity;
import com.VelreRel.VideoActivity;
import com.VelreRel.android.Device;
import com.VelreRel.android.service.CloudTalkService;
import com.android.player.PlayerActivity;
import com.renvidex.AppRun;
import com.renvidex.Const;
import com.renvidex.R;

import cloudstub.CameraRecordings;
import cloudstub.CloudStub;

/**
 * C8: a camera's recordings on its SD card by day and hour, played back on VideoActivity; the phone's
 * recordings of a camera, played in PlayerActivity. Both open from RecordDialog, which the drawer's
 * camera rows show (DrawerTest); here it is shown as their code does.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

	private static final AtomicInteger next = new AtomicInteger();

	private final CloudStub cloud = AppRun.cloud();
	private final String uid = "VRREC" + String.format("%05d", next.incrementAndGet());
	private ServiceController<CloudTalkService> service;
	private ActivityController<VideoActivity> video;

	@After
	public void stop() {
		if (video != null)
			video.pause().stop().destroy();
		ShadowMediaCodec.clearCodecs();
		if (service != null)
			service.destroy();
	}

	@Test
	public void aDayWithRecordingsListsItsHoursAndAFilePlaysBack() throws Exception {
		AtomicInteger decoded = AppRun.countingH264Decoder();
		Device device = signedInWithCamera();
		Calendar day = daysAgo(2);

		Intent sd = choose(device, 1);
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
		// nattype 0: a side whose local ports are reachable, so UDP without the public-port lookup
		assertEquals(4, play.getIntExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", -1));

		video = Robolectric.buildActivity(VideoActivity.class, play).setup();
		assertTrue("the camera was not asked to play the file",
				AppRun.runUntil(() -> CameraRecordings.of(cloud, uid).played().contains(name), 15000));
		assertTrue("no frames reached the decoder", AppRun.runUntil(() -> decoded.get() > 20, 20000));
		assertEquals(name, ((TextView) video.get().findViewById(R.id.common_title_text)).getText().toString());
	}

	@Test
	public void aDayWithoutRecordingsShowsTheEmptyState() throws Exception {
		Device device = signedInWithCamera();
		// As RecordDialog opens the day picker.
		Intent sd = new Intent(RuntimeEnvironment.getApplication(), SDRecordListActivity.class)
				.putExtra("Device", device).putExtra("nattype", 0);

		TimeListActivity list = timeList(pick(sd, daysAgo(10)));
		View empty = list.findViewById(R.id.empty_view);
		assertTrue("no empty state", AppRun.runUntil(() -> empty.getVisibility() == View.VISIBLE, 15000));
		assertEquals(0, ((ListView) list.findViewById(R.id.listViewTime)).getAdapter().getCount());
		assertEquals(View.GONE, list.findViewById(R.id.bar_loading).getVisibility());
	}

	/** The player itself is MediaTest's: from the list, it is opened on the file. */
	@Test
	public void thePhonesRecordingsListNewestFirstAndOnePlays() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), Const.LOCAL_FILE_DIRECTORY + "/" + uid);
		AppRun.recordClip(new File(folder, "2024-03-05-09-30-00.avi"), 2);
		File newest = AppRun.recordClip(new File(folder, "2024-03-05-10-15-00.avi"), 3);
		Device device = new Device();
		device.setUid(uid);

		Intent open = choose(device, 0);
		assertEquals(folder.getPath(), open.getStringExtra("searchFile"));
		FileManagerActivity manager = Robolectric.buildActivity(FileManagerActivity.class, open).setup().get();
		ListView files = manager.findViewById(R.id.file_list);
		assertEquals(2, files.getAdapter().getCount());
		assertEquals(newest.getName(), files.getAdapter().getItem(0));
		assertEquals(View.GONE, manager.findViewById(R.id.empty_view).getVisibility());

		files.performItemClick(files.getChildAt(0), 0, 0);
		Intent play = shadowOf(manager).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(newest.getPath(), play.getStringExtra("playFile"));
	}

	@Test
	public void noRecordingsOnThePhoneSaysSoAndOpensNothing() {
		Device device = new Device();
		device.setUid(uid);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();

		tap(show(host, device), 0);

		assertEquals(host.getString(R.string.device_list_no_app_file), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	// ---- helpers

	/** A signed-in account with an online camera, the cloud service up, and the camera as the camera list has it. */
	private Device signedInWithCamera() throws Exception {
		String account = AppRun.newAccount("secret1");
		cloud.addCamera(account, uid, "Garage", true);
		AppRun.signIn(account, "secret1");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("pref_rtp_min_port", 43000 + next.get() * 20).commit();
		service = AppRun.startCloudService();
		return AppRun.device(uid);
	}

	/** RecordDialog for the camera, as its code shows it (nat type 0). */
	private static Dialog show(Activity host, Device device) {
		RecordDialog dialog = new RecordDialog();
		dialog.init(host, device, 0);
		dialog.openDialog();
		return ShadowDialog.getLatestDialog();
	}

	private static void tap(Dialog dialog, int position) {
		GridView sources = dialog.findViewById(R.id.sharegridview);
		assertTrue(AppRun.runUntil(() -> sources.getChildCount() == 2, 5000));
		sources.performItemClick(sources.getChildAt(position), position, position);
	}

	/** Taps a source in RecordDialog (0 the phone, 1 the SD card) and returns what it opens. */
	private static Intent choose(Device device, int position) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		tap(show(host, device), position);
		Intent next = shadowOf(host).getNextStartedActivity();
		assertNotNull("nothing opened", next);
		return next;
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
