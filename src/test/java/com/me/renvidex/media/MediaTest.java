package com.me.renvidex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.VelreRel.FullScreenBrowserActivity;
import com.VelreRel.MainActivity;
import com.VelreRel.android.service.CloudTalkService;
import com.android.player.PlayerActivity;
import com.me.renvidex.entity.LocalImgVideo;
import com.me.renvidex.fragment.FoundFragment;
import com.renvidex.AppRun;
import com.renvidex.Const;
import com.renvidex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The media tab: the phone's pictures and videos by day, the full-screen pager, the player and
 * deleting. Files are laid out in day folders, as the live view keeps its snapshots.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	private static final String OLD_DAY = "2024-03-05";

	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	private File root;
	private File thumbs;

	@Before
	public void clearFolders() {
		File ext = Environment.getExternalStorageDirectory();
		root = new File(ext, Const.LOCAL_FILE_DIRECTORY);
		thumbs = new File(ext, "RenviDexThrumb");
		delete(root);
		delete(thumbs);
		root.mkdirs();
		// the tab's edit state is static, as in the app's process
		FoundFragment.is_underedit = false;
		FoundFragment.is_allselected = false;
	}

	@Test
	public void listsOneRowPerDayNewestFirstAndDropsEmptyDays() throws IOException {
		picture(today, "10-00-00");
		video(today, "11-00-00", 3);
		picture(OLD_DAY, "09-30-00");
		File emptyDay = new File(root, "2024-03-04");
		emptyDay.mkdirs();

		MainActivity main = openMediaTab();

		ListView days = main.findViewById(R.id.lv_main_found);
		assertEquals(2, days.getAdapter().getCount());
		assertEquals("今天", dayTitle(days, 0));
		assertEquals(2, grid(days, 0).getAdapter().getCount());
		assertEquals(OLD_DAY, dayTitle(days, 1));
		assertEquals(1, grid(days, 1).getAdapter().getCount());
		assertFalse(emptyDay.exists());
		assertEquals(View.GONE, main.findViewById(R.id.notingbac).getVisibility());
	}

	@Test
	public void noFilesShowsTheEmptyState() {
		MainActivity main = openMediaTab();

		assertEquals(0, ((ListView) main.findViewById(R.id.lv_main_found)).getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.notingbac).getVisibility());
	}

	/** From the start: what a camera's live view took shows with its pictures and opens; the recording plays. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theLiveViewsSnapshotAndRecordingShowWithTheirPicturesOpenAndPlay() {
		String account = AppRun.newAccount("media44");
		AppRun.cloud().addCamera(account, "VRMEDIA0001", "Porch", true);
		MainActivity main = AppRun.openMain(account, "media44");
		PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("pref_rtp_min_port", 44000).commit();
		AtomicInteger decoded = AppRun.countingH264Decoder();
		ServiceController<CloudTalkService> service = AppRun.startCloudService();
		AppRun.cameraRow(main, "Porch").findViewById(R.id.Iv_camera).performClick();
		AppRun.snapshotAndRecord(AppRun.nextStarted(main, 5000), decoded, 2);
		service.destroy();
		ShadowMediaCodec.clearCodecs();

		// Each folder is a group: the camera's recordings, then today's pictures.
		ListView days = album(main).findViewById(R.id.lv_main_found);
		assertEquals(2, days.getAdapter().getCount());
		assertEquals("VRMEDIA0001", dayTitle(days, 0));
		assertEquals("今天", dayTitle(days, 1));
		for (int row = 0; row < 2; row++) {
			ImageButton cell = grid(days, row).getChildAt(0).findViewById(R.id.iv_thumbnail);
			assertTrue("no picture", AppRun.runUntil(() -> cell.getHeight() > 0 && cell.getDrawable() != null, 5000));
		}

		grid(days, 1).getChildAt(0).findViewById(R.id.iv_thumbnail).performClick();
		assertEquals(FullScreenBrowserActivity.class.getName(), AppRun.nextStarted(main, 2000).getComponent().getClassName());
		grid(days, 0).getChildAt(0).findViewById(R.id.iv_thumbnail).performClick();
		FullScreenBrowserActivity pager = Robolectric.buildActivity(FullScreenBrowserActivity.class,
				AppRun.nextStarted(main, 2000)).setup().get();
		touch(videoPage(pager.findViewById(R.id.vp_browser)).findViewById(R.id.iv_full_screen));
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, AppRun.nextStarted(pager, 2000)).setup().get();
		TextView now = player.findViewById(R.id.now_time);
		assertTrue("it does not play", AppRun.runUntil(() -> !now.getText().toString().equals("00:00:00"), 5000));
	}

	@Test
	public void thumbnailOpensThePagerThereSwipeMovesOnAndDeleteRemoves() throws IOException {
		File clip = video(today, "11-00-00", 3);
		File older = picture(OLD_DAY, "09-30-00");
		MainActivity main = openMediaTab();

		grid(main.findViewById(R.id.lv_main_found), 1).getChildAt(0).findViewById(R.id.iv_thumbnail).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		FullScreenBrowserActivity pager = Robolectric.buildActivity(FullScreenBrowserActivity.class, open).setup().get();
		assertEquals(OLD_DAY + "   09:30", ((TextView) pager.findViewById(R.id.textView1)).getText().toString());

		ViewPager vp = pager.findViewById(R.id.vp_browser);
		swipe(vp, +1);
		assertEquals(0, vp.getCurrentItem());
		assertEquals("今天   11:00", ((TextView) pager.findViewById(R.id.textView1)).getText().toString());

		pager.dodelete(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_layout2).performClick();
		assertFalse(clip.exists());
		assertTrue(older.exists());
		assertEquals(1, vp.getAdapter().getCount());
		assertEquals(OLD_DAY + "   09:30", ((TextView) pager.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void selectedFilesAndThumbnailsAreDeletedThroughTheBin() throws IOException {
		File a = picture(today, "10-00-00");
		File b = video(today, "11-00-00", 3);
		File kept = picture(OLD_DAY, "09-30-00");
		MainActivity main = openMediaTab();
		ListView days = main.findViewById(R.id.lv_main_found);

		main.findViewById(R.id.click_wide).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.file_select).getVisibility());
		assertEquals(View.VISIBLE, shown(main, R.id.rl_bin).getVisibility());
		// both files of one day of two: that is not everything
		for (int i = 0; i < 2; i++) {
			grid(days, 0).getChildAt(i).findViewById(R.id.iv_thumbnail).performClick();
		}
		assertEquals("已选择2个文件", ((TextView) shown(main, R.id.Tv_choose)).getText().toString());
		assertFalse(FoundFragment.is_allselected);

		shown(main, R.id.delete).performClick();
		AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_layout2).performClick();
		AppRun.runUntil(() -> days.getAdapter().getCount() == 1, 5000);

		assertFalse(a.exists());
		assertFalse(b.exists());
		assertFalse(thumb(a).exists());
		assertFalse(thumb(b).exists());
		assertTrue(kept.exists());
		assertTrue(thumb(kept).exists());
		assertFalse(new File(root, today).exists());
		assertEquals(1, days.getAdapter().getCount());
		assertEquals(OLD_DAY, dayTitle(days, 0));
	}

	@Test
	public void selectingAfterTheScreenWasRecreatedCountsTheSelection() throws IOException {
		picture(today, "10-00-00");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
				AppRun.signIn(AppRun.newAccount("media44"), "media44")).setup();
		album(screen.get());
		// Android builds the screen anew, e.g. on a rotation, and restores the media tab.
		screen.recreate();
		MainActivity main = album(screen.get());
		main.findViewById(R.id.click_wide).performClick();
		grid(main.findViewById(R.id.lv_main_found), 0).getChildAt(0).findViewById(R.id.iv_thumbnail).performClick();
		assertEquals("已选择1个文件", ((TextView) shown(main, R.id.Tv_choose)).getText().toString());
	}

	@Test
	public void aSelectedFileAlreadyGoneDoesNotStopTheOthers() throws IOException {
		picture(today, "10-00-00");
		picture(today, "10-05-00");
		picture(OLD_DAY, "09-30-00");
		MainActivity main = openMediaTab();
		ListView days = main.findViewById(R.id.lv_main_found);
		main.findViewById(R.id.click_wide).performClick();
		for (int i = 0; i < 2; i++) {
			grid(days, 0).getChildAt(i).findViewById(R.id.iv_thumbnail).performClick();
		}
		// the delete goes from the last selected cell back: the last one's file is gone already
		File other = new File(((LocalImgVideo) grid(days, 0).getAdapter().getItem(0)).getPath());
		assertTrue(new File(((LocalImgVideo) grid(days, 0).getAdapter().getItem(1)).getPath()).delete());

		shown(main, R.id.delete).performClick();
		AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_layout2).performClick();
		AppRun.runUntil(() -> days.getAdapter().getCount() == 1, 5000);

		assertFalse(other.exists());
		assertEquals(1, days.getAdapter().getCount());
	}

	/** Real bitmaps: the player copies RGB565 frames, which Robolectric's legacy bitmaps refuse. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void playerPlaysPausesSeeksAndReturnsAtTheEnd() throws IOException {
		File clip = video(today, "11-00-00", 5);
		Intent play = new Intent().putExtra("playFile", clip.getPath())
				.putExtra("thrumb", thumb(clip).getPath()).putExtra("date", "今天   11:00");
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
		TextView now = player.findViewById(R.id.now_time);
		assertEquals("00:00:05", ((TextView) player.findViewById(R.id.total_time)).getText().toString());
		assertEquals("今天   11:00", ((TextView) player.findViewById(R.id.textView1)).getText().toString());
		assertTrue(AppRun.runUntil(() -> !now.getText().toString().equals("00:00:00"), 5000));

		player.findViewById(R.id.play_btn).performClick();
		AppRun.runUntil(() -> false, 300);
		String paused = now.getText().toString();
		AppRun.runUntil(() -> false, 1200);
		assertEquals(paused, now.getText().toString());

		seekTo(player.findViewById(R.id.seek), 0);
		assertTrue(AppRun.runUntil(() -> now.getText().toString().equals("00:00:00"), 3000));
		assertFalse(player.isFinishing());
		assertTrue(AppRun.runUntil(player::isFinishing, 10000));
		assertEquals(FullScreenBrowserActivity.BACK_LV1, FullScreenBrowserActivity.Ret_stat);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "land")
	public void playerStartedInLandscapeHasItsControls() throws IOException {
		File clip = video(today, "11-00-00", 2);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
				new Intent().putExtra("playFile", clip.getPath()).putExtra("date", "今天   11:00")).setup().get();

		assertEquals("今天   11:00", ((TextView) player.findViewById(R.id.textView1)).getText().toString());
		player.findViewById(R.id.Ib_return_add).performClick();
		assertTrue(player.isFinishing());
	}

	private MainActivity openMediaTab() {
		return album(AppRun.openMain(AppRun.newAccount("media44"), "media44"));
	}

	private static MainActivity album(MainActivity main) {
		main.findViewById(R.id.Tab_Found).performClick();
		AppRun.runUntil(() -> main.findViewById(R.id.lv_main_found) != null
				&& main.findViewById(R.id.lv_main_found).isShown(), 5000);
		return main;
	}

	private File picture(String day, String time) throws IOException {
		File f = new File(root, day + "/" + day + "-" + time + ".jpeg");
		write(f, new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		write(thumb(f), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		return f;
	}

	/** A clip of that many seconds and its thumbnail, in a day folder. */
	private File video(String day, String time, int seconds) throws IOException {
		File f = AppRun.recordClip(new File(root, day + "/" + day + "-" + time + ".avi"), seconds);
		write(thumb(f), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		return f;
	}

	private File thumb(File f) {
		return new File(thumbs, f.getParentFile().getName() + "/" + f.getName().split("\\.")[0] + "_thrumb.jpeg");
	}

	private static void write(File f, byte[] data) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	private static String dayTitle(ListView days, int row) {
		return ((TextView) days.getChildAt(row).findViewById(R.id.tv_date)).getText().toString();
	}

	private static GridView grid(ListView days, int row) {
		return days.getChildAt(row).findViewById(R.id.gv_list);
	}

	private static View videoPage(ViewPager vp) {
		for (int i = 0; i < vp.getChildCount(); i++) {
			View child = vp.getChildAt(i);
			if (child.findViewById(R.id.icon_play).getVisibility() == View.VISIBLE) {
				return child;
			}
		}
		throw new AssertionError("no video page");
	}

	/** Drags the pager by most of a page: +1 towards the previous page, -1 towards the next one. */
	private static void swipe(ViewPager vp, int direction) {
		vp.beginFakeDrag();
		for (int i = 0; i < 10; i++) {
			vp.fakeDragBy(direction * vp.getWidth() * 0.07f);
			AppRun.runUntil(() -> true, 0);
		}
		vp.endFakeDrag();
		AppRun.runUntil(() -> false, 1000);
	}

	/** The one view with that id the user sees (the bin bar and its views exist twice). */
	private static View shown(MainActivity main, int id) {
		View found = shown(main.getWindow().getDecorView(), id);
		assertNotNull(found);
		return found;
	}

	private static View shown(View v, int id) {
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = shown(((ViewGroup) v).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
	}

	/** Touches the seek bar where the given second lies and lets go. */
	private static void seekTo(View seekBar, int second) {
		SeekBar bar = (SeekBar) seekBar;
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
				* (second + 0.2f) / bar.getMax();
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
