package com.VelreRel.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.CancelShareActivity;
import com.VelreRel.MainActivity;
import com.VelreRel.drawer.Drawer;
import com.renvidex.AppRun;
import com.renvidex.R;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.StandInWXAPI;

import cloudstub.CameraListApi;
import cloudstub.CloudStub;

/** Sharing a camera (ShareDialog) and cancelling its shares (CancelShareActivity). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** The share list of the signed-in account's camera, opened from its row's Share button in the camera tab. */
	private static CancelShareActivity cancelShare(MainActivity main, String name) {
		return AppRun.openFrom(main, AppRun.cameraRow(main, name).findViewById(R.id.Ll_share), CancelShareActivity.class);
	}

	private static void pick(int position) {
		GridView grid = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sharegridview);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	@Test
	public void sharesTheIdThroughWeChatFromTheDrawerRow() {
		Drawer d = new Drawer();
		d.cloud.addCamera(d.account, d.uid(1), "Garden", true);
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
		d.signIn();
		d.openFromStart("Garden");
		d.await("Garden | Online");

		Dialog before = ShadowDialog.getLatestDialog();
		d.expand(0).findViewById(R.id.btn_share).performClick();
		assertTrue(AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != before, 10000));
		pick(0);
		SendMessageToWX.Req sent = (SendMessageToWX.Req) StandInWXAPI.sentReqs.get(StandInWXAPI.sentReqs.size() - 1);
		assertTrue(d.cloud.received().stream().anyMatch(l -> l.contains("/v1/app/share_do") && l.contains(d.uid(1))));
		assertTrue(sent.message.description, sent.message.description.matches("[0-9a-f]{16}"));
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
		d.cloudService.destroy();
	}

	@Test
	public void listsWhoTheCameraIsSharedWithAndCancelsOneThenAll() throws Exception {
		CloudStub cloud = AppRun.cloud();
		cloud.addAccount("13900008002", "pw123456");
		cloud.addAccount("13900008003", "pw123456");
		cloud.addAccount("13900008004", "pw123456");
		cloud.addCamera("13900008002", "SHAR0002", "Porch", true);
		CameraListApi.share(cloud, "SHAR0002", "13900008003");
		CameraListApi.share(cloud, "SHAR0002", "13900008004");
		CancelShareActivity a = cancelShare(AppRun.openMain("13900008002", "pw123456"), "Porch");
		ListView list = a.findViewById(R.id.list_share_account);
		assertTrue(AppRun.runUntil(() -> list.getAdapter().getCount() == 2, 10000));
		assertEquals("Porch " + a.getString(R.string.share_account_list),
				((TextView) a.findViewById(R.id.common_title_text)).getText().toString());
		// Retry tapped twice quickly: the two loads still list each account once.
		a.findViewById(R.id.txt_click_to_retry).performClick();
		a.findViewById(R.id.txt_click_to_retry).performClick();
		assertTrue(AppRun.runUntil(() -> cloud.received().stream().filter(l -> l.contains("/v1/app/share_list")
				&& l.contains("SHAR0002")).count() == 3, 10000));
		AppRun.runUntil(() -> false, 1500);
		assertEquals(2, list.getAdapter().getCount());

		list.getAdapter().getView(0, null, list).findViewById(R.id.txt_cancel_share).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.positive_btn).performClick();
		assertTrue(AppRun.runUntil(() -> list.getAdapter().getCount() == 1
				&& cloud.sharedWith("SHAR0002").equals(Arrays.asList("13900008004")), 10000));
		assertEquals("13900008004", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.txt_acc_name)).getText().toString());

		a.findViewById(R.id.btn_remove_all_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		assertTrue(AppRun.runUntil(() -> a.isFinishing() && cloud.sharedWith("SHAR0002").isEmpty(), 10000));
	}

	@Test
	public void aSignInTheCloudNoLongerKnowsShowsTheListFailure() {
		CloudStub cloud = AppRun.cloud();
		cloud.addAccount("13900008005", "pw123456");
		cloud.addCamera("13900008005", "SHAR0003", "Shed", true);
		MainActivity main = AppRun.openMain("13900008005", "pw123456");
		AppRun.cameraRow(main, "Shed");
		AppRun.forgetSignIn();

		CancelShareActivity a = cancelShare(main, "Shed");
		assertTrue(AppRun.runUntil(() -> a.getString(R.string.get_share_list_fail).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(0, ((ListView) a.findViewById(R.id.list_share_account)).getAdapter().getCount());
	}
}
