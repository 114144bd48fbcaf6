package com.VelreRel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.MainActivity;
import com.VelreRel.PushServerChannel;
import com.renvidex.Const;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.CloudStub;

/** The push channel MainActivity opens, fed by the cloud stand-in's push server. */
@RunWith(RobolectricTestRunner.class)
public class PushAlarmTest {

	private ActivityController<MainActivity> main;
	private String account, uid;

	/** Signs in with a new account owning one online camera of that name and opens MainActivity. */
	private MainActivity open(CloudStub cloud, String name) {
		account = AppRun.newAccount("pw123456");
		uid = "PUSH" + account;
		cloud.addCamera(account, uid, name, true);
		main = Robolectric.buildActivity(MainActivity.class, AppRun.signIn(account, "pw123456")).setup();
		// The camera list names the camera (and fills CameraMSG, where the channel reads names).
		assertTrue(AppRun.runUntil(() -> state(name) != null, 15000));
		return main.get();
	}

	@After
	public void close() {
		if (main != null)
			main.pause().stop().destroy();
	}

	/** The state text of the camera list's row of that name, or null. */
	private String state(String name) {
		ListView list = main.get().findViewById(R.id.listview_Camera);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView title = row.findViewById(R.id.TV_Camera_Place);
			if (title != null && name.equals(title.getText().toString()))
				return ((TextView) row.findViewById(R.id.TV_Camera_State)).getText().toString();
		}
		return null;
	}

	private Notification notification(String title) {
		NotificationManager nm = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
				return n;
		return null;
	}

	@Test
	public void motionAlarmBecomesNotificationWithCameraName() {
		CloudStub cloud = AppRun.cloud();
		MainActivity activity = open(cloud, "Front door");
		cloud.push().motion(uid);
		assertTrue(AppRun.runUntil(() -> notification("Front door") != null, 15000));
		assertEquals(activity.getString(R.string.motion_detected),
				notification("Front door").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void cameraGoingOfflineShowsOfflineInTheList() {
		CloudStub cloud = AppRun.cloud();
		MainActivity activity = open(cloud, "Garage");
		assertEquals(activity.getString(R.string.device_state_online), state("Garage"));
		cloud.push().online(uid, false);
		String offline = activity.getString(R.string.device_state_offline);
		assertTrue(AppRun.runUntil(() -> offline.equals(state("Garage")), 15000));
	}

	@Test
	public void channelReconnectsAfterTheServerDropsIt() {
		CloudStub cloud = AppRun.cloud();
		open(cloud, "Porch");
		assertTrue(AppRun.runUntil(() -> cloud.push().pulls(account) == 1, 15000));
		cloud.push().drop(account);
		cloud.push().motion(uid);
		assertTrue(AppRun.runUntil(() -> notification("Porch") != null, 20000));
	}

	@Test(timeout = 30000)
	public void channelReconnectsWhenTheServerGoesSilent() throws Exception {
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		String host = Const.DATA_SERVER_DOMAIN;
		int port = Const.DATA_SERVER_PORT;
		Const.DATA_SERVER_DOMAIN = "127.0.0.1";
		Const.DATA_SERVER_PORT = silent.getLocalPort();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PushServerChannel channel = new PushServerChannel(activity, activity);
		try {
			// Half a second without data, then a new connection a second later.
			channel.connect(5000L, 500L, 1, 1, ByteBuffer.allocate(4096));
			silent.accept();
			silent.setSoTimeout(10000);
			silent.accept();
		} finally {
			channel.close(false);
			silent.close();
			Const.DATA_SERVER_DOMAIN = host;
			Const.DATA_SERVER_PORT = port;
		}
	}

	@Test
	public void aLongStreamOfNoticesReachesTheAppWhole() {
		CloudStub cloud = AppRun.cloud();
		open(cloud, "Shed");
		assertTrue(AppRun.runUntil(() -> cloud.push().pulls(account) == 1, 15000));
		int before = ShadowToast.shownToastCount();
		// About 200 bytes a notice: 50 of them run the channel's 4 KB header buffer over twice.
		for (int i = 0; i < 50; i++)
			cloud.push().online(uid, i % 2 == 1);
		AppRun.runUntil(() -> ShadowToast.shownToastCount() - before == 50, 15000);
		assertEquals(50, ShadowToast.shownToastCount() - before);
	}
}
