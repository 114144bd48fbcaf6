package com.VelreRel.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.CancelShareActivity;
import com.VelreRel.ShareDialog;
import com.VelreRel.android.Device;
import com.renvidex.AppRun;
import com.renvidex.Const;
import com.renvidex.R;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.StandInWXAPI;

import cloudstub.CameraListApi;
import cloudstub.CloudStub;

/** C9: sharing a camera (ShareDialog) and cancelling its shares (CancelShareActivity). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** The share list of a camera, opened as its row in the camera list opens it. */
	private static CancelShareActivity cancelShare(String uid, String name) {
		Device device = new Device();
		device.setUid(uid);
		device.setName(name);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CancelShareActivity.class);
		intent.putExtra("Device", device);
		return Robolectric.buildActivity(CancelShareActivity.class, intent).setup().get();
	}

	private static void pick(int position) {
		GridView grid = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sharegridview);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	@Test
	public void sharesTheIdThroughWeChatAndTheLinkByMail() throws Exception {
		CloudStub cloud = AppRun.cloud();
		cloud.addAccount("13900008001", "pw123456");
		cloud.addCamera("13900008001", "SHAR0001", "Garden", true);
		String shareId = cloud.shareId("13900008001", "SHAR0001");
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ShareDialog share = new ShareDialog();
		share.init(host, shareId);
		share.openDialog();
		pick(0);
		SendMessageToWX.Req sent = (SendMessageToWX.Req) StandInWXAPI.sentReqs.get(StandInWXAPI.sentReqs.size() - 1);
		assertEquals(shareId, sent.message.description);
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);

		share.openDialog();
		pick(1);
		Intent mail = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Const.SHARE_URL + "?share_id=" + shareId, mail.getStringExtra(Intent.EXTRA_TEXT));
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
		AppRun.signIn("13900008002", "pw123456");

		CancelShareActivity a = cancelShare("SHAR0002", "Porch");
		ListView list = a.findViewById(R.id.list_share_account);
		assertTrue(AppRun.runUntil(() -> list.getAdapter().getCount() == 2, 10000));
		assertEquals("Porch " + a.getString(R.string.share_account_list),
				((TextView) a.findViewById(R.id.common_title_text)).getText().toString());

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
	public void aCameraThatIsNotTheUsersShowsTheListFailure() {
		CloudStub cloud = AppRun.cloud();
		cloud.addAccount("13900008005", "pw123456");
		cloud.addAccount("13900008006", "pw123456");
		cloud.addCamera("13900008006", "SHAR0003", "Shed", true);
		AppRun.signIn("13900008005", "pw123456");

		CancelShareActivity a = cancelShare("SHAR0003", "Shed");
		assertTrue(AppRun.runUntil(() -> a.getString(R.string.get_share_list_fail).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(0, ((ListView) a.findViewById(R.id.list_share_account)).getAdapter().getCount());
	}
}
