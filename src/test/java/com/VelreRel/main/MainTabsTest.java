package com.VelreRel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.VelreRel.CamApplication;
import com.VelreRel.CameraHistoryActivity;
import com.VelreRel.CameraPreview;
import com.VelreRel.MainActivity;
import com.VelreRel.ManagementActivity;
import com.VelreRel.QRScanActivity;
import com.VelreRel.VideoActivity;
import com.VelreRel.android.Device;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.me.renvidex.TApplication;
import com.me.renvidex.fragment.CameraFragment;
import com.me.renvidex.utility.CameraInfoDBHelper;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.CameraListApi;
import cloudstub.CloudStub;

/** MainActivity's camera tab (the camera list, accepting a shared camera), its tab bar and its back key. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	private static final String PW = "secret99";

	private CloudStub cloud;

	@Before
	public void setUp() throws IOException {
		cloud = AppRun.cloud();
		// A phone with its storage mounted, where the app keeps the list's covers in the external cache.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((CamApplication) RuntimeEnvironment.getApplication()).initcachedir();
		// A new process opens on the camera tab, with the gallery not in edit mode.
		TApplication.tag = 0;
		com.me.renvidex.fragment.FoundFragment.is_underedit = false;
		com.me.renvidex.fragment.FoundFragment.is_allselected = false;
	}

	@Test
	public void listShowsOwnAndSharedCamerasWithCoverAndOpensTheirScreens() throws Exception {
		String me = AppRun.newAccount(PW), friend = AppRun.newAccount(PW);
		String own = "OWN" + me, shared = "SHR" + me;
		cloud.addCamera(me, own, "Hall", true);
		cloud.addCamera(friend, shared, "Garden", false);
		CameraListApi.share(cloud, shared, me);
		CameraListApi.setCover(cloud, own, AppRun.jpeg());
		MainActivity main = AppRun.openMain(me, PW);
		ListView list = main.findViewById(R.id.listview_Camera);
		File cover = new File(main.getExternalCacheDir() + "/temp", own + ".jpg");
		assertTrue(AppRun.runUntil(() -> rows(list).size() == 2 && cover.exists(), 15000));
		AppRun.runUntil(() -> false, 300);

		View hall = rows(list).get(0), garden = rows(list).get(1);
		assertEquals("Hall", text(hall, R.id.TV_Camera_Place));
		assertEquals(main.getString(R.string.device_state_online), text(hall, R.id.TV_Camera_State));
		assertTrue(((ImageView) hall.findViewById(R.id.Iv_camera)).getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, hall.findViewById(R.id.Ll_management).getVisibility());
		assertEquals("Garden", text(garden, R.id.TV_Camera_Place));
		assertEquals(main.getString(R.string.device_state_offline), text(garden, R.id.TV_Camera_State));
		assertEquals(View.GONE, garden.findViewById(R.id.Ll_share).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.notingbac).getVisibility());
		assertEquals(Arrays.asList(own + "=Hall", shared + "=Garden"), storedCameras(main));

		ShadowActivity shadow = shadowOf(main);
		hall.findViewById(R.id.Iv_camera).performClick();
		Intent live = shadow.getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), live.getComponent().getClassName());
		assertEquals(own, ((Device) live.getSerializableExtra("VelreRel.intent.EXTRA_DEVICE")).getUid());
		hall.findViewById(R.id.Ll_management).performClick();
		assertEquals(ManagementActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		garden.findViewById(R.id.Iv_camera).performClick();
		assertEquals(null, shadow.getNextStartedActivity());
		assertEquals(main.getString(R.string.kc_camera_offline), ShadowToast.getTextOfLatestToast());
		garden.findViewById(R.id.Ll_back).performClick();
		Intent history = shadow.getNextStartedActivity();
		assertEquals(CameraHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(shared, history.getStringExtra("uid"));
	}

	@Test
	public void pullDownAndStateBroadcastReloadTheList() {
		String me = AppRun.newAccount(PW);
		cloud.addCamera(me, "A" + me, "Door", false);
		MainActivity main = AppRun.openMain(me, PW);
		ListView list = main.findViewById(R.id.listview_Camera);
		assertTrue(AppRun.runUntil(() -> rows(list).size() == 1, 15000));

		cloud.addCamera(me, "B" + me, "Yard", true);
		// A drag from the list's top down by far more than its header.
		AppRun.drag(list, list.getWidth() / 2f, 10, 600, 10);
		assertTrue(AppRun.runUntil(() -> rows(list).size() == 2, 15000));
		assertEquals("Yard", text(rows(list).get(1), R.id.TV_Camera_Place));
		assertEquals(main.getString(R.string.refresh_done), ((TextView) list.findViewById(R.id.tip)).getText().toString());

		cloud.push().online("A" + me, true);
		main.sendBroadcast(new Intent("CLOUD2ME_CAMERA_STATE_CHANGE"));
		String online = main.getString(R.string.device_state_online);
		assertTrue(AppRun.runUntil(() -> online.equals(text(rows(list).get(0), R.id.TV_Camera_State)), 15000));
	}

	@Test
	public void noCameraShowsTheEmptyState() {
		MainActivity main = AppRun.openMain(AppRun.newAccount(PW), PW);
		assertTrue(AppRun.runUntil(() -> main.findViewById(R.id.notingbac).getVisibility() == View.VISIBLE, 15000));
		assertTrue(cloud.received().stream().anyMatch(r -> r.startsWith("POST /v1/app/cameras")));
		assertEquals(0, rows(main.findViewById(R.id.listview_Camera)).size());
	}

	@Test
	public void scanningAShareCodeAddsTheCamera() {
		String owner = AppRun.newAccount(PW), me = AppRun.newAccount(PW);
		String uid = "S" + owner;
		cloud.addCamera(owner, uid, "Porch", true);
		MainActivity main = AppRun.openMain(me, PW);
		ListView list = main.findViewById(R.id.listview_Camera);
		assertTrue(AppRun.runUntil(() -> main.findViewById(R.id.notingbac).getVisibility() == View.VISIBLE, 15000));

		scan(main, cloud.shareId(owner, uid));
		assertTrue(AppRun.runUntil(() -> rows(list).size() == 1, 15000));
		assertEquals("Porch", text(rows(list).get(0), R.id.TV_Camera_Place));
		assertEquals(Arrays.asList(me), cloud.sharedWith(uid));
	}

	@Test
	public void scanningAnUnknownShareCodeShowsItIsInvalid() {
		MainActivity main = AppRun.openMain(AppRun.newAccount(PW), PW);
		scan(main, "0000000000000000");
		String invalid = main.getString(R.string.share_id_invalid);
		assertTrue(AppRun.runUntil(() -> invalid.equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertEquals(0, rows(main.findViewById(R.id.listview_Camera)).size());
	}

	@Test
	public void scanningTheCodeOfOnesOwnCameraSaysSo() {
		String me = AppRun.newAccount(PW);
		String uid = "O" + me;
		cloud.addCamera(me, uid, "Attic", true);
		MainActivity main = AppRun.openMain(me, PW);
		scan(main, cloud.shareId(me, uid));
		String myself = main.getString(R.string.share_myself);
		assertTrue(AppRun.runUntil(() -> myself.equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertEquals(0, cloud.sharedWith(uid).size());
	}

	@Test
	public void tabBarSwitchesTabsAndBackTwiceLeaves() {
		MainActivity main = AppRun.openMain(AppRun.newAccount(PW), PW);
		int[] tabs = { R.id.Tab_Message, R.id.Tab_Found, R.id.Tab_Personal_Center, R.id.Tab_Camera };
		int[] labels = { R.id.Tv_Message, R.id.Tv_Found, R.id.Tv_Center, R.id.Tv_Camera };
		int bright = main.getResources().getColor(R.color.bottom_Icon_text_bright);
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			AppRun.runUntil(() -> false, 500);
			assertEquals(bright, ((TextView) main.findViewById(labels[i])).getCurrentTextColor());
			int shown = 0;
			for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
				shown += f.isVisible() ? 1 : 0;
			assertEquals(1, shown);
		}
		assertEquals(0, TApplication.tag);

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void aRecreatedMainScreenHoldsOneCameraTab() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				AppRun.signIn(AppRun.newAccount(PW), PW)).setup();
		// Android builds the screen anew, e.g. on a rotation, and restores the fragments it had.
		main.recreate();
		int cameraTabs = 0;
		for (android.support.v4.app.Fragment f : main.get().getSupportFragmentManager().getFragments())
			cameraTabs += f instanceof CameraFragment ? 1 : 0;
		assertEquals(1, cameraTabs);
	}

	// ---- helpers

	/** The camera rows the list shows now. */
	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.TV_Camera_Place) != null)
				rows.add(list.getChildAt(i));
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<String> storedCameras(Activity a) {
		CameraInfoDBHelper db = new CameraInfoDBHelper(a, "CameraInfoDataBase", null, 1);
		List<String> rows = new ArrayList<String>();
		Cursor c = db.query("select _uid, _name from CameraMSG", null);
		while (c.moveToNext())
			rows.add(c.getString(0) + "=" + c.getString(1));
		c.close();
		return rows;
	}

	/**
	 * Taps the scan button, lets the scanner's camera (Robolectric's) see a QR code of text, and hands
	 * the scanner's result back to the camera tab as Android does.
	 */
	private static void scan(MainActivity main, String text) {
		main.findViewById(R.id.ImgBut_scanning).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(QRScanActivity.class.getName(), request.intent.getComponent().getClassName());

		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class, request.intent).setup().get();
		ViewGroup frame = scanner.findViewById(R.id.cameraPreview);
		CameraPreview preview = (CameraPreview) frame.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(preview))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			cb.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, 480, 800);
		Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// ZXing misses the finder patterns of a few codes seen straight on; the camera keeps sending
		// frames, and in the next one the phone has turned.
		shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height, false));
		if (!scanner.isFinishing())
			shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height, true));
		assertTrue(scanner.isFinishing());
		shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	/** A camera preview frame (NV21) showing a QR code of text on white, upright or turned a quarter. */
	private static byte[] frame(String text, int width, int height, boolean turned) {
		try {
			int side = Math.min(width, height) * 3 / 4;
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			byte[] nv21 = new byte[width * height * 3 / 2];
			Arrays.fill(nv21, (byte) 128);
			int left = (width - side) / 2, top = (height - side) / 2;
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					boolean dark = x >= left && x < left + side && y >= top && y < top + side && (turned ? m.get(y - top, side - 1 - (x - left)) : m.get(x - left, y - top));
					nv21[y * width + x] = dark ? (byte) 16 : (byte) 235;
				}
			return nv21;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
