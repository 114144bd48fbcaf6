package com.VelreRel.devices;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.VelreRel.android.service.CloudTalkService;
import com.renvidex.AppRun;

import cloudstub.Camera;
import cloudstub.CloudStub;

/**
 * What the camera screen tests share: a signed-in account with one camera on the cloud stand-in,
 * the cloud service MainActivity starts, and the camera as the camera list hands it to its row
 * actions (the "Device" extra).
 */
final class Cameras {

	private static final AtomicInteger next = new AtomicInteger();

	final CloudStub cloud = AppRun.cloud();
	final String uid = "VRCAM" + String.format("%05d", next.incrementAndGet());
	/** The camera's record in the cloud. */
	final Camera record;
	private ServiceController<CloudTalkService> service;

	/** Adds the camera to a new account, and signs the app in as that account. */
	Cameras(boolean online) {
		String account = AppRun.newAccount("secret1");
		record = cloud.addCamera(account, uid, "Hall", online);
		AppRun.signIn(account, "secret1");
	}

	void startService() {
		service = AppRun.startCloudService();
	}

	void stopService() {
		if (service != null)
			service.destroy();
	}

	/** A camera screen opened as a row action of the camera list opens it. */
	<T extends Activity> T open(Class<T> screen) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("Device", AppRun.device(uid));
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
