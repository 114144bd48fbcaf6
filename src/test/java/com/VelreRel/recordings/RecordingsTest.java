package com.VelreRel.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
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
import com.android.VideoCodec.H264Decoder;
import com.android.player.PlayerActivity;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import com.renvidex.AppRun;
import com.renvidex.Const;
import com.renvidex.R;

import cloudstub.CameraRecordings;
import cloudstub.CloudStub;

/**
 * C8: a camera's recordings on its SD card by day and hour, played back on VideoActivity; the phone's
 * recordings of a camera, played in PlayerActivity. Both open from RecordDialog (nothing in the app
 * shows it yet: the tests show it as its code does).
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
		AtomicInteger decoded = decoder();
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

	/** Real bitmaps: the player copies RGB565 frames, which Robolectric's legacy bitmaps refuse. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void thePhonesRecordingsListNewestFirstAndOnePlays() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), Const.LOCAL_FILE_DIRECTORY + "/" + uid);
		clip(new File(folder, "2024-03-05-09-30-00.avi"), 2);
		File newest = clip(new File(folder, "2024-03-05-10-15-00.avi"), 3);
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
		assertEquals(newest.getPath(), play.getStringExtra("playFile"));
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
		assertEquals("00:00:03", ((TextView) player.findViewById(R.id.total_time)).getText().toString());
		TextView now = player.findViewById(R.id.now_time);
		assertTrue("not playing", AppRun.runUntil(() -> !now.getText().toString().equals("00:00:00"), 5000));
		player.findViewById(R.id.Ib_return_add).performClick();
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
		String account = "rec" + next.get() + "@example.com";
		cloud.addAccount(account, "secret1");
		cloud.addCamera(account, uid, "Garage", true);
		assertNotNull("no sign-in", AppRun.signIn(account, "secret1"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putInt("pref_rtp_min_port", 43000 + next.get() * 20).commit();
		service = Robolectric.buildService(CloudTalkService.class).create().startCommand(0, 1);
		assertTrue("the cloud service did not come online", AppRun.runUntil(() -> service.get().isOnline(), 15000));
		JSONArray cameras = new CloudTalkUserClient(new URI(cloud.url()), "/v1", 5000)
				.cameras_list(prefs.getString("pref_app_token", ""), prefs.getString("pref_app_sid", ""))
				.getJSONArray("cameras");
		JSONObject json = cameras.getJSONObject(0);
		Device device = new Device();
		device.setUid(json.getString("uid"));
		device.setName(json.getString("title"));
		device.setState(Device.State.ONLINE);
		JSONObject messaging = json.getJSONObject("messaging");
		device.setMsgServer(messaging.getString("server"));
		device.setMsgUrl(messaging.getString("url"));
		device.setMsgToken(messaging.getString("mtoken"));
		return device;
	}

	/** An H.264 decoder (Robolectric's MediaCodec) counting the units queued into it. */
	private static AtomicInteger decoder() {
		AtomicInteger units = new AtomicInteger();
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
				(ByteBuffer in, ByteBuffer out) -> {
					if (in.remaining() > 4 && in.get(in.position()) == 0 && in.get(in.position() + 3) == 1)
						units.incrementAndGet();
					in.position(in.limit());
				}));
		return units;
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
		int i = dayPosition(grid, day.get(Calendar.DAY_OF_MONTH));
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

	/** The grid position of a day of the month the grid shows. */
	private static int dayPosition(GridView grid, int d) {
		boolean inMonth = false;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			int cell = Integer.parseInt(((String) grid.getAdapter().getItem(i)).split("\\.")[0]);
			inMonth = inMonth || cell == 1;
			if (inMonth && cell == d)
				return i;
		}
		throw new AssertionError("no day " + d);
	}

	private static Calendar daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -n);
		return c;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Seconds of a 64x48 clip as the live view records one: 15 frames and 8000 samples a second. */
	private static File clip(File f, int seconds) {
		f.getParentFile().mkdirs();
		H264Decoder.initRecoder(f.getPath(), 64, 48, 30);
		for (int i = 0; i < seconds * 15; i++) {
			H264Decoder.recordVideo(new byte[] { 0, 0, 0, 1, (byte) (i == 0 ? 0x67 : 0x41), (byte) i, 7, 9 }, 8);
			H264Decoder.recordAudio(new byte[1066], 1066);
		}
		H264Decoder.closeRecoder();
		return f;
	}
}
