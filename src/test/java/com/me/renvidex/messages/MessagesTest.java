package com.me.renvidex.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.VelreRel.MainActivity;
import com.me.renvidex.TApplication;
import com.me.renvidex.fragment.MessageFragment;
import com.me.renvidex.utility.CameraInfoDBHelper;
import com.renvidex.AppRun;
import com.renvidex.Const;
import com.renvidex.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CloudStub;
import cloudstub.MessagesApi;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private static final String PW = "secret1";
	private static final SimpleDateFormat SHOWN = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

	private MainActivity main;

	@Before
	public void freshProcess() {
		// A new process of the app opens on the camera tab (the tab index is a static of the app).
		TApplication.tag = 0;
	}

	/** An account with the two cameras "Door" (uid <name>A) and "Yard" (uid <name>B). */
	private static String account(String name) {
		CloudStub cloud = AppRun.cloud();
		cloud.addAccount(name, PW);
		cloud.addCamera(name, name + "A", "Door", true);
		cloud.addCamera(name, name + "B", "Yard", true);
		return name;
	}

	private static long motion(String uid, long ts) {
		MessagesApi.addMotion(AppRun.cloud(), uid, ts, AppRun.jpeg());
		return ts;
	}

	/** Signs in, lets the camera tab record the camera names, and switches to the message tab as the tab bar does. */
	private RefreshListView_ openMessages(String account) {
		main = AppRun.openMain(account, PW);
		assertTrue("the camera tab recorded no camera names", AppRun.runUntil(() -> cameraNames() >= 2, 15000));
		main.findViewById(R.id.Tab_Message).performClick();
		AppRun.runUntil(() -> tab() != null, 5000);
		return new RefreshListView_((ListView) tab().findViewById(R.id.listview_Camera));
	}

	/** The message tab's view (the camera tab has views of the same ids). */
	private View tab() {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof MessageFragment)
				return f.getView();
		return null;
	}

	private int cameraNames() {
		Cursor c = new CameraInfoDBHelper(main, "CameraInfoDataBase", null, 1).query("select * from CameraMSG", null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The message list as the screen shows it. */
	private static final class RefreshListView_ {
		final ListView list;

		RefreshListView_(ListView list) {
			this.list = list;
		}

		/** Rows the list holds (without its header and footer). */
		int count() {
			return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
		}

		/** The rows on screen as "name time". */
		List<String> shown() {
			List<String> rows = new ArrayList<String>();
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				TextView place = (TextView) row.findViewById(R.id.Tv_place);
				if (place != null)
					rows.add(place.getText() + " " + ((TextView) row.findViewById(R.id.tv_time)).getText());
			}
			return rows;
		}

		View row(int i) {
			return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
		}
	}

	private static String shown(String name, long ts) {
		return name + " " + SHOWN.format(new Date(ts * 1000));
	}

	/** A quick horizontal swipe over the view. */
	private static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX * 2 + toX) / 3, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX * 2) / 3, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static File cached(long ts, String uid) {
		return new File(Environment.getExternalStorageDirectory(), Const.PIC_CACHE_DIRECTORY + "/" + ts + "_" + uid + ".jpg");
	}

	@Test
	public void listsNewestMessagesWithPicturesAndPagesUpAndReloadsDown() {
		String a = account("msgs1@example.com");
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < 7; i++)
			motion(a + (i % 2 == 0 ? "A" : "B"), now - 3600 * (i + 1));
		RefreshListView_ list = openMessages(a);

		assertTrue(AppRun.runUntil(() -> list.count() == 5 && list.shown().size() >= 2, 15000));
		assertEquals(shown("Door", now - 3600), list.shown().get(0));
		assertEquals(shown("Yard", now - 7200), list.shown().get(1));
		// The first row's picture came from the cloud and was cached where the list looks first.
		assertTrue(AppRun.runUntil(() -> cached(now - 3600, a + "A").isFile(), 15000));
		assertNotNull(((ImageButton) list.row(0).findViewById(R.id.ib_info)).getDrawable());

		AppRun.drag(list.list, 100, list.list.getHeight() - 10, 10, 10);
		assertTrue("pulling up loaded no next page", AppRun.runUntil(() -> list.count() == 7, 15000));

		long newest = motion(a + "B", now - 60);
		// Back to the top, then pull the list down.
		AppRun.drag(list.list, 100, 10, list.list.getHeight() - 10, 10);
		AppRun.runUntil(() -> list.list.getFirstVisiblePosition() == 0, 5000);
		AppRun.drag(list.list, 100, 10, list.list.getHeight() - 10, 20);
		assertTrue("pulling down did not reload", AppRun.runUntil(() -> list.count() == 5 && list.shown().size() > 0
				&& list.shown().get(0).equals(shown("Yard", newest)), 15000));
	}

	@Test
	public void cameraFilterListsOwnCamerasAndShowsOnlyThePickedOnesMessages() {
		String a = account("msgs2@example.com");
		long now = System.currentTimeMillis() / 1000;
		motion(a + "A", now - 100);
		long yard = motion(a + "B", now - 200);
		RefreshListView_ list = openMessages(a);
		assertTrue(AppRun.runUntil(() -> list.count() == 2, 15000));

		tab().findViewById(R.id.Camera_list).performClick();
		ListView cameras = (ListView) popup().getContentView().findViewById(R.id.listview_cameralist);
		assertTrue(AppRun.runUntil(() -> cameras.getChildCount() == 3, 15000));
		assertEquals("Yard", ((TextView) cameras.getChildAt(2).findViewById(R.id.tv_camera_name)).getText().toString());
		cameras.performItemClick(cameras.getChildAt(2), 2, 2);

		assertFalse(popup().isShowing());
		assertTrue(AppRun.runUntil(() -> list.count() == 1 && list.shown().size() == 1, 15000));
		assertEquals(shown("Yard", yard), list.shown().get(0));
	}

	@Test
	public void pickingACameraWithoutMessagesEmptiesTheList() {
		String a = account("msgs7@example.com");
		motion(a + "A", System.currentTimeMillis() / 1000 - 100);
		RefreshListView_ list = openMessages(a);
		assertTrue(AppRun.runUntil(() -> list.count() == 1 && list.shown().size() == 1, 15000));

		tab().findViewById(R.id.Camera_list).performClick();
		ListView cameras = (ListView) popup().getContentView().findViewById(R.id.listview_cameralist);
		assertTrue(AppRun.runUntil(() -> cameras.getChildCount() == 3, 15000));
		cameras.performItemClick(cameras.getChildAt(2), 2, 2);

		// The rows are read before the count: the adapter sets the empty view when asked for it.
		assertTrue("Door's row stays", AppRun.runUntil(() -> list.shown().isEmpty(), 15000));
		assertEquals(View.VISIBLE, tab().findViewById(R.id.notingbac).getVisibility());
	}

	@Test
	public void calendarShowsAPastDaysMessagesAndReopensOnThePickedDate() {
		String a = account("msgs3@example.com");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.MONTH, -1);
		day.set(Calendar.DAY_OF_MONTH, 15);
		day.set(Calendar.HOUR_OF_DAY, 10);
		day.set(Calendar.MINUTE, 0);
		long morning = motion(a + "A", day.getTimeInMillis() / 1000);
		long afternoon = motion(a + "B", morning + 4 * 3600);
		motion(a + "A", morning - 24 * 3600);
		motion(a + "A", System.currentTimeMillis() / 1000 - 60);
		RefreshListView_ list = openMessages(a);
		assertTrue(AppRun.runUntil(() -> list.count() == 4, 15000));

		tab().findViewById(R.id.Calendar).performClick();
		View calendar = popup().getContentView();
		TextView month = (TextView) calendar.findViewById(R.id.currentMonth);
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月", month.getText().toString().trim());
		swipe(grid(calendar), 50, 280);
		assertEquals(day.get(Calendar.YEAR) + "年" + (day.get(Calendar.MONTH) + 1) + "月", month.getText().toString().trim());
		clickDay(grid(calendar), 15);

		assertTrue(AppRun.runUntil(() -> list.count() == 2 && list.shown().size() == 2, 15000));
		assertEquals(shown("Yard", afternoon), list.shown().get(0));
		assertEquals(shown("Door", morning), list.shown().get(1));

		tab().findViewById(R.id.Calendar).performClick();
		calendar = popup().getContentView();
		assertEquals(day.get(Calendar.YEAR) + "年" + (day.get(Calendar.MONTH) + 1) + "月",
				((TextView) calendar.findViewById(R.id.currentMonth)).getText().toString().trim());
		// Robolectric's ViewFlipper hides the first grid (its setDisplayedChild does not wrap), so the
		// picked day's cell is read from the grid's adapter.
		GridView grid = grid(calendar);
		TextView picked = (TextView) grid.getAdapter().getView(AppRun.dayPosition(grid, 15), null, grid).findViewById(R.id.tvtext);
		assertEquals("15", picked.getText().toString());
		assertEquals(Color.rgb(0xff, 0x98, 0x00), ((ColorDrawable) picked.getBackground()).getColor());
		// A month on from the picked date is this month again.
		calendar.findViewById(R.id.nextMonth).performClick();
		assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月",
				((TextView) calendar.findViewById(R.id.currentMonth)).getText().toString().trim());
	}

	@Test
	public void calendarRejectsAFutureDay() {
		String a = account("msgs4@example.com");
		motion(a + "A", System.currentTimeMillis() / 1000 - 60);
		RefreshListView_ list = openMessages(a);
		assertTrue(AppRun.runUntil(() -> list.count() == 1, 15000));

		tab().findViewById(R.id.Calendar).performClick();
		View calendar = popup().getContentView();
		calendar.findViewById(R.id.nextMonth).performClick();
		clickDay(grid(calendar), 1);

		assertEquals("不能选择未来日期", ShadowToast.getTextOfLatestToast());
		assertTrue(popup().isShowing());
		AppRun.runUntil(() -> false, 500);
		assertEquals(1, list.count());
		for (String r : AppRun.cloud().received())
			assertFalse(r, r.contains("msgs_by_date") && r.contains(tokenOf()));
	}

	@Test
	public void noMessagesShowsTheEmptyState() {
		String a = account("msgs5@example.com");
		RefreshListView_ list = openMessages(a);
		View empty = tab().findViewById(R.id.notingbac);
		assertTrue(AppRun.runUntil(() -> AppRun.cloud().received().stream().anyMatch(r -> r.startsWith("POST /v1/app/msgs ")
				&& r.contains(tokenOf())), 15000));
		AppRun.runUntil(() -> false, 500);
		assertEquals(0, list.count());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void messageWithoutPictureShowsGreyAndCachesNothing() {
		String a = account("msgs6@example.com");
		long ts = System.currentTimeMillis() / 1000 - 60;
		MessagesApi.addMotion(AppRun.cloud(), a + "A", ts, null);
		RefreshListView_ list = openMessages(a);
		assertTrue(AppRun.runUntil(() -> list.count() == 1 && list.shown().size() == 1, 15000));
		ImageButton picture = (ImageButton) list.row(0).findViewById(R.id.ib_info);
		assertTrue(AppRun.runUntil(() -> picture.getBackground() instanceof ColorDrawable, 15000));
		assertEquals(Color.rgb(220, 220, 220), ((ColorDrawable) picture.getBackground()).getColor());
		assertFalse(cached(ts, a + "A").exists());
	}

	private String tokenOf() {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(main).getString("pref_app_token", "?");
	}

	private static GridView grid(View calendar) {
		ViewGroup flipper = (ViewGroup) calendar.findViewById(R.id.flipper);
		return (GridView) flipper.getChildAt(flipper.getChildCount() - 1);
	}

	/** Taps a day of the month the grid shows. */
	private static void clickDay(GridView grid, int d) {
		int i = AppRun.dayPosition(grid, d);
		assertTrue(AppRun.runUntil(() -> grid.getChildCount() > i, 5000));
		grid.performItemClick(grid.getChildAt(i), i, i);
	}
}
