package com.VelreRel.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.CancelShareActivity;
import com.VelreRel.ShareDialog;
import com.VelreRel.android.Device;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import com.renvidex.AppRun;
import com.renvidex.Const;
import com.renvidex.R;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.StandInWXAPI;

import cloudstub.CloudStub;

/** C9: sharing a camera (ShareDialog) and cancelling its shares (CancelShareActivity). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static CloudTalkUserClient client() throws Exception {
		return new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", 15000);
	}

	/** Signs in and returns {token, sid}. */
	private static String[] signIn(String account) {
		assertNotNull(AppRun.signIn(account, "pw123456"));
		return new String[] { prefs().getString("pref_app_token", ""), prefs().getString("pref_app_sid", "") };
	}

	private static void pick(int position) {
		GridView grid = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sharegridview);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** Idles the main looper without pause while the screen's own threads run (they post to it). */
	private static boolean idleUntil(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean())
				return true;
		}
		return false;
	}

	@Test
	public void sharesTheIdThroughWeChatAndTheLinkByMail() throws Exception {
		CloudStub cloud = AppRun.cloud();
		cloud.addAccount("13900008001", "pw123456");
		cloud.addCamera("13900008001", "SHAR0001", "Garden", true);
		String[] owner = signIn("13900008001");
		String shareId = client().getShareID(owner[0], "SHAR0001");
		assertNotNull(shareId);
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
		String link = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertEquals(Const.SHARE_URL + "?share_id=" + shareId, link);

		// The link opens the cloud's page of that share: the camera and its share id.
		HttpURLConnection page = (HttpURLConnection) new URL(link).openConnection();
		assertEquals(200, page.getResponseCode());
		try (InputStream in = page.getInputStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html.contains("Garden") && html.contains(shareId));
		}
	}

	@Test
	public void listsWhoTheCameraIsSharedWithAndCancelsOneThenAll() throws Exception {
		CloudStub cloud = AppRun.cloud();
		cloud.addAccount("13900008002", "pw123456");
		cloud.addAccount("13900008003", "pw123456");
		cloud.addAccount("13900008004", "pw123456");
		cloud.addCamera("13900008002", "SHAR0002", "Porch", true);
		String[] friend = signIn("13900008003");
		client().doShare2(friend[0], friend[1], cloud.shareId("13900008002", "SHAR0002"));
		String[] other = signIn("13900008004");
		client().doShare2(other[0], other[1], cloud.shareId("13900008002", "SHAR0002"));
		signIn("13900008002");

		Device device = new Device();
		device.setUid("SHAR0002");
		device.setName("Porch");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CancelShareActivity.class);
		intent.putExtra("Device", device);
		CancelShareActivity a = Robolectric.buildActivity(CancelShareActivity.class, intent).setup().get();
		ListView list = a.findViewById(R.id.list_share_account);
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2));
		assertEquals("Porch " + a.getString(R.string.share_account_list),
				((TextView) a.findViewById(R.id.common_title_text)).getText().toString());

		list.getAdapter().getView(0, null, list).findViewById(R.id.txt_cancel_share).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.positive_btn).performClick();
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1
				&& cloud.sharedWith("SHAR0002").equals(Arrays.asList("13900008004"))));
		assertEquals("13900008004", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.txt_acc_name)).getText().toString());
		// The friend's camera list no longer has the camera.
		JSONObject cameras = client().cameras_list(friend[0], friend[1]);
		assertEquals(0, cameras.getJSONArray("cameras_of_others").length());

		a.findViewById(R.id.btn_remove_all_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		assertTrue(idleUntil(() -> a.isFinishing() && cloud.sharedWith("SHAR0002").isEmpty()));
	}

	@Test
	public void aCameraThatIsNotTheUsersShowsTheListFailure() {
		CloudStub cloud = AppRun.cloud();
		cloud.addAccount("13900008005", "pw123456");
		cloud.addAccount("13900008006", "pw123456");
		cloud.addCamera("13900008006", "SHAR0003", "Shed", true);
		signIn("13900008005");

		Device device = new Device();
		device.setUid("SHAR0003");
		device.setName("Shed");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CancelShareActivity.class);
		intent.putExtra("Device", device);
		CancelShareActivity a = Robolectric.buildActivity(CancelShareActivity.class, intent).setup().get();
		assertTrue(idleUntil(() -> a.getString(R.string.get_share_list_fail).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, ((ListView) a.findViewById(R.id.list_share_account)).getAdapter().getCount());
	}
}
