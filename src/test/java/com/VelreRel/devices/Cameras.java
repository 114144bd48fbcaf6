package com.VelreRel.devices;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.android.controller.ServiceController;

import com.VelreRel.MainActivity;
import com.VelreRel.ManagementActivity;
import com.VelreRel.SettingItemActivity;
import com.VelreRel.android.service.CloudTalkService;
import com.VelreRel.drawer.Drawer;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.Camera;
import cloudstub.CloudStub;

/**
 * What the camera screen tests share: a signed-in account with one camera "Hall" on the cloud stand-in,
 * the cloud service MainActivity starts, and the camera's screens opened from the rows the app shows.
 */
final class Cameras {

	private static final AtomicInteger next = new AtomicInteger();

	final CloudStub cloud = AppRun.cloud();
	final String uid = "VRCAM" + String.format("%05d", next.incrementAndGet());
	/** The camera's record in the cloud. */
	final Camera record;
	private final String account = AppRun.newAccount("secret1");
	private MainActivity main;
	private ServiceController<CloudTalkService> service;

	/** Adds the camera to a new account. */
	Cameras(boolean online) {
		record = cloud.addCamera(account, uid, "Hall", online);
	}

	/** Signs in to the camera tab, and starts the cloud service as MainActivity does. */
	void start() {
		main = AppRun.openMain(account, "secret1");
		service = AppRun.startCloudService();
	}

	void stop() {
		if (service != null)
			service.destroy();
	}

	/** The camera's settings, opened from its row on the camera tab. */
	ManagementActivity management() {
		return AppRun.openFrom(main, AppRun.cameraRow(main, "Hall").findViewById(R.id.Ll_management),
				ManagementActivity.class);
	}

	/**
	 * SettingItemActivity, opened from the drawer row's Settings; the first time the drawer is reached from
	 * the start (the camera tab, the camera's History, then Back).
	 */
	static SettingItemActivity settings(Drawer d) {
		if (d.activity == null) {
			d.signIn();
			d.openFromStart("Hall");
		}
		d.await("Hall | Online");
		return AppRun.openFrom(d.activity, d.expand(0).findViewById(R.id.btn_setting), SettingItemActivity.class);
	}
}
