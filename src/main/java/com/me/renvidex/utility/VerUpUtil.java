/*
 * Checks a server for a newer build of the running app, and on request downloads and installs it.
 * checkVerison posts the signed current version and, if the reply names a higher version, shows an
 * update dialog. Choosing update sets apkpath and starts a background download thread. That thread
 * reports through mHandler, which updates the progress notification and calls startInstall when
 * the download ends. startInstall opens the system installer only if the downloaded archive has
 * the same package name and signing set as the installed app.
 */
package com.me.renvidex.utility;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.VelreRel.CamApplication;
import com.VelreRel.MainActivity;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renvidex.Const;
import com.renvidex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-instance download state (apkUrl, apkpath, notification objects) that the dialog, the
 * download thread and the handler share, so one instance should drive one update at a time.
 */
public class VerUpUtil {
	private Gson gson;
	/**
	 * Local target file for the download, set by creatFolder; it must be set before UpdateProgress
	 * runs or the output stream gets no path.
	 */
	private String apkpath;
	/**
	 * Download address taken from the server reply in checkVerison and read later by the download
	 * thread.
	 */
	private String apkUrl;
	/**
	 * Created in creatnotification before the download thread starts, so handler messages never
	 * find these null.
	 */
	private NotificationManager updateNotificationManager;
	private Notification updateNotification;
	private TextView tvTitle,tvHint1,tvHint2,tvHint3,tvHint4,tvHint5,tvUpdate,tvCancle,tvConfirm,tvfunction;
	private RelativeLayout rlLayout1,rlLayout2,rlLayout3;
	private ImageView ivLine;
	private Button butUpdate,butDetermine,butCancle;
	PendingIntent updatePendingIntent;
	/**
	 * Appended to the JSON text before hashing in getMD5String to form the request's Sign value.
	 */
	private String MD5_PRIKEY = "YOUR_MD5_PRIVATE_KEY";
	private String veruri = Const.APP_SERVER_DOMAIN + "/v0/SoftWareVersionCheck";
	private Context context;
	private SharedPreferences prefs;
	
	/**
	 * A Handler built with no Looper binds to the thread that constructs VerUpUtil, so
	 * construction must happen on a Looper thread (normally the main thread); the download thread
	 * posts here so notification and install work run there.
	 */
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
		    switch (msg.what) {
		    case 0:
		    	// what 0 carries the percentage in arg1, e.g. 42 shows "42%" on notification id 0.
		    	final int progress = msg.arg1;
				updateNotification.setLatestEventInfo(context, "下载中",progress + "%", updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				
				Log.i("JSON", "000000") ;
		        break;
		    case 1:
		    	updateNotification.setLatestEventInfo(context, "下载完成","正在安装应用程序", updatePendingIntent);
		        // what 1 is sent once after the read loop ends; it removes the progress
		        // notification, clears the global update flag and starts installation.
		        updateNotificationManager.cancel(0);
		        Log.i("JSON", "111111") ;
		        CamApplication.isAppUpdate = false; 
		        startInstall();
		    	break;
		    default:
		        break;
		    }
		}
	};
	
	/**
	 * Keeps the context for dialogs, notifications and package queries; the update and cancel
	 * handlers cast it to MainActivity.
	 */
	public VerUpUtil(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		gson = new Gson();
	}

	/**
	 * Asks the server for version info, then builds and shows the update dialog inside the success
	 * callback; nothing is shown when Ret is not 0 or the version is not newer.
	 */
	public void checkVerison() {
		AsyncHttpClient client = new AsyncHttpClient();
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		int length =  getVersionName().length();
		// Drops the first two characters of versionName, e.g. "ab1.4.2" is sent as "1.4.2"; a
		// versionName shorter than two characters makes substring throw.
		final String ver = getVersionName().substring(2, length);
			params.put("Version",ver);
			params.put("SoftType",100);
			Log.i("JSON", "ver:" + ver);
			Log.i("JSON", "encryptParams(params):" + encryptParams(params));
			try {
				StringEntity entity;
				// The body is the signed envelope from encryptParams, sent as JSON.
				entity = new StringEntity(encryptParams(params));
				client.post(context, veruri, entity, "application/json",
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(
									int statusCode, JSONObject response) {
								Log.i("JSONVerup",response.toString());
								try {
									JSONObject json = new JSONObject(response.toString());					
									// Only Ret 0 is treated as a valid reply; other values fall
									// through without any UI.
									int ret = json.getInt("Ret");
									if (ret == 0) {
										JSONObject j = json.getJSONObject("SoftInfo");
										apkUrl = j.getString("HttpAddr");
										final String newVer = j.getString("Version");
										final String content = j.getString("Content");
										Log.i("JSON", "url:" + apkUrl);
										Log.i("JSON", "newVer:" + newVer);
										
										LayoutInflater inflater =  LayoutInflater.from(context);
										View view = inflater.inflate(R.layout.dialog_verup, null);
										final Dialog dialog = new AlertDialog.Builder(context).create();
										// Both versions are split on dots for numeric part-by-part
										// comparison in isNewer; a non-numeric part makes parseInt
										// throw.
										String[] s1 = ver.split("\\.");  
										String[] s2 = newVer.split("\\."); 
										// SoftLevel 0 means an optional update; any other value
										// makes the dialog non-cancellable.
										final int isForcedVerUp = j.getInt("SoftLevel");
										Log.i("Vup",ver);
										Log.i("Vup",newVer);
										if(isNewer(s1, s2)) {
										// show runs before the window size and content view are
										// set, so the attributes and view are applied to the
										// window that show created.
										dialog.show();
										WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
										ScreenAdapterUtility sau = new ScreenAdapterUtility(context);
										params.width = sau.dip2px(310);
										params.height =sau.dip2px(200);
										dialog.getWindow().setAttributes(params);
										
										tvTitle = (TextView) view.findViewById(R.id.Tv_title);
										tvHint1 = (TextView) view.findViewById(R.id.Tv_hint1);
										tvHint2 = (TextView) view.findViewById(R.id.Tv_hint2);
										tvHint3 = (TextView) view.findViewById(R.id.Tv_hint3);
										tvHint4 = (TextView) view.findViewById(R.id.Tv_hint4);
										tvHint5 = (TextView) view.findViewById(R.id.Tv_hint5);
										
										tvHint1.setVisibility(View.INVISIBLE);
										tvHint2.setVisibility(View.INVISIBLE);
										tvHint3.setVisibility(View.INVISIBLE);
										tvHint4.setVisibility(View.INVISIBLE);
										tvHint5.setVisibility(View.INVISIBLE);
										
										tvUpdate = (TextView) view.findViewById(R.id.Tv_update);
										tvCancle = (TextView) view.findViewById(R.id.Tv_cancel);
										tvConfirm = (TextView) view.findViewById(R.id.Tv_confirm);
										
										rlLayout1 = (RelativeLayout) view.findViewById(R.id.Rl_layout1);
										rlLayout2 = (RelativeLayout) view.findViewById(R.id.rl_layout2);
										rlLayout3 = (RelativeLayout) view.findViewById(R.id.Rl_layout3);
										ivLine = (ImageView) view.findViewById(R.id.Iv_line2);
										
										ivLine.setVisibility(View.VISIBLE);
										rlLayout1.setVisibility(View.VISIBLE);
										rlLayout2.setVisibility(View.VISIBLE);
										rlLayout3.setVisibility(View.GONE);
										
										if (isForcedVerUp == 0) {
											dialog.setCancelable(true);
											tvTitle.setText("发现最新版本");
										} else {
											dialog.setCancelable(false);
											tvTitle.setText("发现重大版本更新");
										}						
										
										// Content is split on "_" into up to five hint lines, e.g.
										// "a_b" fills hint1 and hint2 and leaves hints 3 to 5
										// invisible; pieces past the fifth are dropped.
										for (int i = 0; i < content.split("_").length; i++) {								
											switch (i) {
												case 0:
													tvHint1.setVisibility(View.VISIBLE);
													tvHint1.setText(content.split("_")[i]);
													break;
												case 1:
													tvHint2.setVisibility(View.VISIBLE);
													tvHint2.setText(content.split("_")[i]);
													break;
												case 2:
													tvHint3.setVisibility(View.VISIBLE);
													tvHint3.setText(content.split("_")[i]);
													break;
												case 3:
													tvHint4.setVisibility(View.VISIBLE);
													tvHint4.setText(content.split("_")[i]);
													break;
												case 4:
													tvHint5.setVisibility(View.VISIBLE);
													tvHint5.setText(content.split("_")[i]);
													break;
												default:
													break;
											}
										}
										
										dialog.setContentView(view);
										// Update choice: the folder and apkpath must be set before
										// creatnotification starts the download thread, which
										// reads apkpath.
										rlLayout1.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												creatFolder(newVer);
												CamApplication.isAppUpdate = true;
												creatnotification();
												dialog.cancel();
												// Only SoftLevel 1 closes MainActivity and records
												// isVerUp here; other non-zero levels let the app
												// continue while downloading.
												if (isForcedVerUp == 1) {
													((MainActivity)context).finish();
													prefs.edit().putBoolean("isVerUp", true).commit();
												}
											}
										});
										// Dismiss choice: for any non-zero SoftLevel, isVerUp is
										// stored and MainActivity finished, so declining a
										// required update leaves the app.
										rlLayout2.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (isForcedVerUp == 0) {
													dialog.cancel();
												} else {
													dialog.cancel();
													prefs.edit().putBoolean("isVerUp", true).commit();
													((MainActivity)context).finish();
												}
											}
										});
										}
									}
								} catch (JSONException e) {
									
									e.printStackTrace();
								}
								// JSON parse errors are only printed, so a malformed reply
								// silently shows nothing.
								super.onSuccess(statusCode, response);
							}
							@Override
							public void onFailure(int statusCode,
									Throwable e, JSONObject errorResponse) {
								super.onFailure(statusCode, e, errorResponse);
								Log.i("JSONVerup","onFailure");
							}
					
					
					});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.i("JSONVerup", "UnsupportedEncodingException");
			}
	}

	/**
	 * True when newver is higher than oldver, compared part by part from the first; a missing
	 * part counts as 0.
	 */
	public static boolean isNewer(String[] oldver, String[] newver) {
		// Runs to the longer length, padding the shorter with 0, e.g. [1,4,2] vs [1,5] stops at
		// index 1 with 4<5 and returns true.
		for (int i = 0; i < Math.max(oldver.length, newver.length); i++) {
			int o = i < oldver.length ? Integer.parseInt(oldver[i]) : 0;
			int n = i < newver.length ? Integer.parseInt(newver[i]) : 0;
			if (o != n) {
				return o < n;
			}
		}
		// All parts equal, e.g. [1,4] vs [1,4,0], counts as not newer.
		return false;
	}

	/**
	 * Reads versionName from the installed package info; if the lookup fails packInfo stays null
	 * and the return dereferences it.
	 */
	private String getVersionName() {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo.versionName;
	}

	/**
	 * Makes sure the download folder exists on external storage and stores the target path, named
	 * with the new version, in apkpath.
	 */
	private void creatFolder(String ver) {
		String str = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiGuApk";  																	
		File file = new File(str);
		if (!file.exists()) {
			file.mkdirs();
		}
		apkpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiGuApk/咪咕安防_" + ver+".apk";  				
	}
	
	/**
	 * Posts the initial 0% notification, then starts the download thread; the notification objects
	 * must exist before the thread's first handler message.
	 */
	private void creatnotification() {
		updateNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();

		Intent updateIntent = new Intent(context, MainActivity.class);
		// Tapping the notification opens MainActivity.
		updatePendingIntent = PendingIntent.getActivity(context, 0, updateIntent, 0);
		updateNotification.icon = R.drawable.ic_launcher;
		updateNotification.tickerText = "开始下载"; 
		updateNotification.setLatestEventInfo(context, "下载中", "0%", updatePendingIntent);
		updateNotificationManager.notify(0, updateNotification);

		new Thread(new UpdateProgress()).start();
	}
	
	/**
	 * Streams apkUrl into apkpath in 1024-byte reads, sending progress to mHandler and a
	 * completion message after the stream ends.
	 */
	class UpdateProgress implements Runnable {
        @Override
        public void run() {
        	Log.i("JSON", "UpdateProgress start");
			try { 
				Log.i("JSON", "apkUrl:" + apkUrl);
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Ten seconds to connect and twenty per read; a timeout surfaces as an IOException
				// caught below.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				conn.connect();
				if (conn.getResponseCode() == 404)
					Log.i("JSON", "404");
				// A 404 is only logged; getInputStream then throws and the IOException branch ends
				// the download.
				InputStream is = conn.getInputStream();
				int length = conn.getContentLength();
				Log.i("JSON", "apkpath:" + apkpath);
				FileOutputStream fos = new FileOutputStream(apkpath);
				int count = 0;
				int cnt = 0;
				byte[] buf = new byte[1024];
				
				while (true) {
					int numread = is.read(buf);
					if (numread == -1) {
						break;
					}
					count += numread;
	
					// Percentage of bytes received out of Content-Length, e.g. 512000 of 2048000
					// gives 25.
					int progress = (int) (((float) count / length) * 100);
					CamApplication.isAppUpdate = true;
					cnt++;
					
					// Reports every 100th read (about every 100 KB) and at 100%, so the main
					// thread is not flooded with messages.
					if (cnt%100 == 0||progress == 100) {
						Log.i("JSON", "numread:" + numread);
						Log.i("JSON", "count:" + count);
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = progress;
						mHandler.sendMessage(msg);
						
					}
					
					fos.write(buf, 0, numread);
				}
	
				// Sent only when the loop ends normally; an IOException skips it, so install is
				// never attempted after a failed read.
				mHandler.sendEmptyMessage(1);
	
				fos.close();
				is.close();
				conn.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.i("JSON", "printStackTrace");
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("JSON", "IOException");
			}
			// Reached on success and on failure, so the global flag ends false either way.
			CamApplication.isAppUpdate = false;
        }
	}
	
	/**
	 * Runs on the handler's thread after the download; it either logs a missing file, deletes an
	 * archive that fails the signature check, or opens the system installer.
	 */
	private void startInstall() { 
		Log.i("JSON", "startInstall") ;
		File apkfile = new File(apkpath);
		if (!apkfile.exists()) {         			
			Log.i("JSON", "no exists") ;
		} else if (!isSignedLikeInstalledApp(apkpath)) {
			Log.i("JSON", "signature mismatch") ;
			apkfile.delete();
		} else {
			Uri uri = Uri.fromFile(apkfile);
			Intent i = new Intent(Intent.ACTION_VIEW); 			
			// NEW_TASK lets startActivity work when the context is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  						
			i.setDataAndType(uri, "application/vnd.android.package-archive");  	
			context.startActivity(i); 											
		}

	}
	
	/**
	 * Accepts the archive only when it parses, carries signatures, has this app's package name,
	 * and its signature set equals the installed app's; any missing data or lookup failure gives
	 * false.
	 */
	private boolean isSignedLikeInstalledApp(String path) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Sets compare regardless of order or duplicates, so both sides must hold exactly the
			// same distinct signatures.
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Serializes the object, signs that JSON, and wraps both as {"Sign":…, "Text":…};
	 * LinkedHashMap keeps Sign before Text in the output.
	 */
	public String encryptParams(Object object) {
		String gsonStr = gson.toJson(object);
		Log.i("QUERY", "gsonStr:" + gsonStr);
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("Sign", getMD5String(gsonStr));
		Log.i("QUERY", "gsonStr md5:" + getMD5String(gsonStr));
		// The original object, not its JSON string, is stored, so Text is emitted as nested JSON
		// rather than a quoted string.
		params.put("Text", object);
		gsonStr = gson.toJson(params);
		Log.i("QUERY", "gsonStr md51:" + gsonStr);
		Log.i("QUERY", gsonStr);
		return gsonStr;
	}
	
	/**
	 * Passes the text with MD5_PRIKEY appended to MD5.encrypt; null input returns null instead of
	 * hashing.
	 */
	private String getMD5String(String str) {
		if (str != null) {
			return MD5.encrypt(str + MD5_PRIKEY);
		} else {
			return null;
		}
	}
}
