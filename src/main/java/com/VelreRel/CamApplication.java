/*
 * Application startup and process-wide state. onCreate loads the default shared preferences,
 * creates the temp and snapshot directories, builds the analytics client agent from an options map
 * and then initializes the crash handler. Static fields hold the live activity list kept by
 * BaseActivity and app-wide flags. saveSnapshot registers an existing JPEG file with the media
 * store.
 */
package com.VelreRel;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.VelreRel.sys.CrashHandler;
import com.nordetra.analytics.ClientAgent;
import com.me.renvidex.utility.DeviceUtils;
import com.renvidex.Const;
import com.renvidex.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CamApplication extends Application {
	
	private SharedPreferences mPrefs;
		
	private boolean CamApplicationExit = false;
	

	private ClientAgent clientAgent;
	public static boolean isCancelAsyn = false;
	public static boolean isAppUpdate = false;

	@Override
	public void onCreate() {
		super.onCreate();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	
		// A directory setup failure is only printed; startup continues.
		try {
			initcachedir();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		final CrashHandler crashHandler = CrashHandler.getInstance();
		Map<String, Object> options = new HashMap<String, Object>();
		
		// pingUrl comes from a system property when set, else from the built-in default.
		options.put("clientID", DeviceUtils.getMobileImei(this));
		options.put("sessionID", "123");
		options.put("pingUrl", System.getProperty("renvidex.ping", "http://127.0.0.1:18080"));
		options.put("channelID", Const.KSchannel);
		clientAgent = ClientAgent.getInstance(this, options);
		crashHandler.init(this);
	}

	public SharedPreferences getmPrefs() {
		return mPrefs;
	}

	public void setmPrefs(SharedPreferences mPrefs) {
		this.mPrefs = mPrefs;
	}
	
	public boolean isCamApplicationExit() {
		return CamApplicationExit;
	}

	public void setCamApplicationExit(boolean isCamApplicationExit) {
		CamApplicationExit = isCamApplicationExit;
	}
	public ClientAgent getClientAgent() {
		return clientAgent;
	}
	
	public static String Password;
	
	/**
	 * Filled and emptied by BaseActivity's onCreate and onDestroy, so it lists the activities that
	 * are currently created.
	 */
	public static ArrayList<Activity> listActivity = new ArrayList<Activity>();


	
	public String getVersionString(Context ctx)
	{
		try
		{
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			// String.valueOf turns a null versionName into the text "null"; a missing own package
			// is rethrown unchecked.
			return String.valueOf(pi.versionName);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	private File SDcacheDir;
	private File Snapshot;
	private File mcacheDir;

	public void initcachedir() throws IOException {
		mcacheDir = this.getFilesDir();
		// With external storage mounted, temp files go under the external cache dir and snapshots
		// go to the public Pictures directory; otherwise both use the same temp folder under
		// internal files.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			SDcacheDir = new File(this.getExternalCacheDir() + "/temp");
			Snapshot = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else {
			SDcacheDir = new File(mcacheDir + "/temp");
			Snapshot = new File(mcacheDir + "/temp");
		}

		if (!SDcacheDir.exists()) {
			SDcacheDir.mkdirs();
		}

		if (!Snapshot.exists()) {
			Snapshot.mkdirs();
		}
	}

	public File getSDcacheDir() {
		return SDcacheDir;
	}

	public File getSnapshot() {
		return Snapshot;
	}

	public void saveSnapshot(String filePath) {
		ContentValues values = new ContentValues(7);
		String displayname = Uri.parse(filePath).getLastPathSegment();
		// Strips only a lowercase .jpg or .jpeg suffix: "img_01.jpg" becomes "img_01", while
		// "img_01.JPG" is kept whole.
		if (displayname.endsWith(".jpeg") || displayname.endsWith(".jpg")) {
			displayname = displayname.substring(0, displayname.lastIndexOf("."));
		}
		values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
		values.put(MediaStore.Images.Media.DISPLAY_NAME, displayname);
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		// DATA points the media entry at the given file path.
		values.put(MediaStore.Images.Media.DATA, filePath);

		ContentResolver resolver = getContentResolver();
		resolver.insert(Const.STORAGE_URI, values);
		// notifyChange lets observers of the storage URI refresh after the insert.
		getContentResolver().notifyChange(Const.STORAGE_URI, null);
	}
}
