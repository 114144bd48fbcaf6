/*
 * Scans barcodes from the live camera preview with ZBar and returns the first decoded text to the
 * calling activity. onCreate picks a camera, sets up the scanner and hands previewCb and
 * autoFocusCB to a CameraPreview view. Each preview frame goes to previewCb, which on a hit stops
 * the preview, beeps and finishes with the result. autoFocusCB and doAutoFocus refocus once a
 * second while the shared previewing flag is true, and onPause releases the camera and closes the
 * screen.
 */
package com.VelreRel;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.renvidex.R;

import java.util.Iterator;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRScanActivity extends Activity {
	static {
		System.loadLibrary("iconv");
	}

	private Camera mCamera;

	private Handler autoFocusHandler;

	private CameraPreview mPreview;
	ImageScanner scanner;

	private boolean barcodeScanned = false;
	/**
	 * Gates the refocus loop: it is cleared when a code is read or the camera is released, so
	 * doAutoFocus stops calling autoFocus.
	 */
	private boolean previewing = true;

	private SoundPool soundPool;
	private int beepSound;

	final private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			// Wraps the raw preview bytes as a Y800 (8-bit greyscale) image sized to the current
			// preview.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = scanner.scanImage(barcode);

			if (result != 0) {
				// The callback and preview are stopped first, so no later frame is scanned while
				// this one is being returned.
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();

				// Only the first decoded symbol is returned
				Iterator<Symbol> iterator = syms.iterator();
				if (iterator.hasNext()) {
					Symbol sym = iterator.next();

					beep();

					Intent intent = new Intent();
					intent.putExtra("EXTRA_QRCODE", sym.getData());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	};

	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Whatever the focus outcome, another attempt is queued 1000 ms later on the handler
			// created in onCreate.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.scanner);

		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		beepSound = soundPool.load(this, R.raw.beep, 0);

		autoFocusHandler = new Handler();

		// -1 means the device reports no camera; then no camera, scanner or preview is set up.
		int nCameraId = this.getCameraId();
		if (nCameraId != -1) {
			mCamera = QRScanActivity.getCameraInstance(nCameraId);

			scanner = new ImageScanner();
			// Symbology 0 applies the setting to all symbol types; density 3 makes ZBar scan every
			// third pixel line in each direction.
			scanner.setConfig(0, Config.X_DENSITY, 3);
			scanner.setConfig(0, Config.Y_DENSITY, 3);

			mPreview = new CameraPreview(this, mCamera, previewCb,
					autoFocusCB);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mPreview.setLayoutParams(layoutParams);

			RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.cameraPreview);
			relativeLayout.addView(mPreview);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
		// Leaving the screen ends the scan; unless a code was already returned, the caller gets
		// the default RESULT_CANCELED.
		finish();
	}

	/**
	 * Returns the highest index facing back, else 0 if any camera exists, else -1. Example: front
	 * at 0 and back at 1 gives 1; a single front camera gives 0.
	 */
	public int getCameraId() {
		int cameraId = -1;
		int numberOfCameras = Camera.getNumberOfCameras();
		if (numberOfCameras > 0) {

			Camera.CameraInfo info = new Camera.CameraInfo();

			for (int i = 0; i < numberOfCameras; i++) {

				Camera.getCameraInfo(i, info);

				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					cameraId = i;
				}
			}
			if (cameraId == -1) {
				cameraId = 0;
			}
		}
		return cameraId;
	}

	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return c;
	}

	/**
	 * Any failure from Camera.open, such as the camera being held elsewhere, yields null.
	 */
	public static Camera getCameraInstance(int cameraId) {
		Camera c = null;
		try {

			c = Camera.open(cameraId);

		} catch (Exception e) {
		}

		return c;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			// The callback is detached before release, so no frame reaches previewCb after the
			// camera is gone.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	private void beep() {
		soundPool
				.play(beepSound, 0.5f, 0.5f, 0, 0, 1.0f);
	}
}
