package com.VelreRel.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.CameraHistoryActivity;
import com.VelreRel.DeviceListActivity;
import com.VelreRel.MainActivity;
import com.VelreRel.PullToRefreshListView;
import com.VelreRel.data.Event;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.CloudStub;
import cloudstub.MessagesApi;

/** One camera's alarm history, opened from its row in the camera list. */
@RunWith(RobolectricTestRunner.class)
public class CameraHistoryTest {

	/** The history of the signed-in account's camera, opened from its row's History button in the camera tab. */
	private static CameraHistoryActivity open(MainActivity main, String name) {
		return AppRun.openFrom(main, AppRun.cameraRow(main, name).findViewById(R.id.Ll_back), CameraHistoryActivity.class);
	}

	private static Event row(PullToRefreshListView list, int i) {
		return (Event) list.getAdapter().getItem(list.getHeaderViewsCount() + i);
	}

	private static int count(PullToRefreshListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Shows a row as a scroll would: the list lays out again at once. */
	private static void scrollTo(PullToRefreshListView list, int position) {
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	@Test
	public void pagesNewestFirstRefreshesOnPullAndLoadsMoreAtTheBottom() throws Exception {
		CloudStub cloud = AppRun.cloud();
		cloud.addAccount("13900007001", "pw123456");
		cloud.addCamera("13900007001", "HIST0001", "Hall", true);
		for (int i = 0; i < 20; i++)
			MessagesApi.addMotion(cloud, "HIST0001", 1700000000L + i * 60, AppRun.jpeg());
		CameraHistoryActivity a = open(AppRun.openMain("13900007001", "pw123456"), "Hall");
		PullToRefreshListView list = a.findViewById(R.id.message_list);
		assertTrue(AppRun.runUntil(() -> count(list) == 15, 10000));
		assertEquals(1700000000L + 19 * 60, row(list, 0).getCreatetime());
		assertEquals(1700000000L + 5 * 60, row(list, 14).getCreatetime());

		// A new alarm, then a pull down from the top: the list starts again from the newest.
		MessagesApi.addMotion(cloud, "HIST0001", 1800000000L, AppRun.jpeg());
		AppRun.drag(list, 10, 10, 600, 30);
		assertTrue(AppRun.runUntil(() -> row(list, 0).getCreatetime() == 1800000000L, 10000));
		assertEquals(15, count(list));

		// Scrolled to the last row: the next page is appended below.
		scrollTo(list, list.getAdapter().getCount() - 2);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(AppRun.runUntil(() -> count(list) == 21, 10000));
		assertEquals(1700000000L, row(list, 20).getCreatetime());
	}

	@Test
	public void tapShowsThePictureAndRemoveAllEmptiesTheHistory() throws Exception {
		CloudStub cloud = AppRun.cloud();
		cloud.addAccount("13900007002", "pw123456");
		cloud.addCamera("13900007002", "HIST0002", "Door", true);
		for (int i = 0; i < 3; i++)
			MessagesApi.addMotion(cloud, "HIST0002", 1700000000L + i, AppRun.jpeg());
		CameraHistoryActivity a = open(AppRun.openMain("13900007002", "pw123456"), "Door");
		PullToRefreshListView list = a.findViewById(R.id.message_list);
		assertTrue(AppRun.runUntil(() -> count(list) == 3, 10000));
		View first = list.getAdapter().getView(1, null, list);
		assertEquals(a.getString(R.string.motion_detected), ((TextView) first.findViewById(R.id.detect)).getText());

		list.performItemClick(first, 1, 0);
		assertTrue(AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		ImageView pic = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.motion_img);
		assertEquals(64, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
		assertTrue(cloud.received().stream().anyMatch(l -> l.startsWith("POST /v1/app/motion_photo")
				&& l.contains("\"ts\":1700000002")));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		a.findViewById(R.id.btn_right).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.do_you_want_to_remove_all_motion),
				shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppRun.runUntil(() -> count(list) == 0, 10000));
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());

		// Back leads to the drawer screen, as the code sends it.
		a.onBackPressed();
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPictureTappedJustBeforeLeavingDoesNotOpenOverTheClosedScreen() throws Exception {
		CloudStub cloud = AppRun.cloud();
		cloud.addAccount("13900007004", "pw123456");
		cloud.addCamera("13900007004", "HIST0004", "Attic", true);
		MessagesApi.addMotion(cloud, "HIST0004", 1700000000L, AppRun.jpeg());
		CameraHistoryActivity a = open(AppRun.openMain("13900007004", "pw123456"), "Attic");
		PullToRefreshListView list = a.findViewById(R.id.message_list);
		assertTrue(AppRun.runUntil(() -> count(list) == 1, 10000));

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		a.onBackPressed();
		assertFalse(AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
	}

	@Test
	public void aSignInTheCloudNoLongerKnowsShowsTheCommunicationError() {
		CloudStub cloud = AppRun.cloud();
		cloud.addAccount("13900007003", "pw123456");
		cloud.addCamera("13900007003", "HIST0003", "Yard", true);
		MessagesApi.addMotion(cloud, "HIST0003", 1700000000L, null);
		MainActivity main = AppRun.openMain("13900007003", "pw123456");
		AppRun.cameraRow(main, "Yard");
		AppRun.forgetSignIn();

		CameraHistoryActivity a = open(main, "Yard");
		assertTrue(AppRun.runUntil(() -> a.getString(R.string.abnormal_communication).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(0, count(a.findViewById(R.id.message_list)));
	}
}
