/*
 * Runs a settings screen that stores a Wi-Fi toggle, opens the about screen and updates the app
 * itself. Tapping the version row calls checkVerison, which posts signed parameters built by
 * encryptParams to the version endpoint. When the server reports a newer version, a dialog lists
 * the change notes. Confirming it calls creatFolder and then creatnotification, which starts an
 * UpdateProgress thread that downloads to apkpath and reports through mHandler. The handler
 * updates the notification, and on completion calls startInstall, which installs only an archive
 * signed like this app. The isAppUpdate, apkUrl and apkpath fields are shared between the UI
 * callbacks and the download thread.
 */
package com.VelreRel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.me.renvidex.utility.MD5;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.me.renvidex.utility.VerUpUtil;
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
import java.util.LinkedHashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends BaseActivity{
	private ImageButton ibReturn;
	private ImageButton ibWIFI;
	private SharedPreferences prefs;
	private RelativeLayout llVersion, llAbout;
	private TextView tvVersion;
	/**
	 * Set true when the user confirms a download and cleared by handler message 1 and at the end
	 * of UpdateProgress.run; while true, tapping the version row shows a toast instead of starting
	 * another check.
	 */
	private boolean isAppUpdate=false;
	/**
	 * Appended to the JSON text before hashing in getMD5String, so the Sign value depends on both
	 * the parameters and this key.
	 */
	private String MD5_PRIKEY = "MD5_PRIVATE_KEY_PLACEHOLDER";
	private Gson gson;
	private String veruri = Const.APP_SERVER_DOMAIN + "/v0/SoftWareVersionCheck";
	/**
	 * Filled from SoftInfo.HttpAddr in the version response and read later by the download thread.
	 */
	private String apkUrl;
	/**
	 * Set by creatFolder and used both as the download target and as the file that startInstall
	 * checks.
	 */
	private String apkpath;
	/**
	 * A new notification is built for each download in creatnotification, before the thread
	 * starts, so it exists by the time mHandler receives its first message.
	 */
	private Notification updateNotification;
	PendingIntent updatePendingIntent;
	private NotificationManager updateNotificationManager;
	/**
	 * These dialog views are reassigned every time an update or up-to-date dialog is built, so
	 * they always point into the most recent dialog.
	 */
	private TextView tvTitle;
	private TextView tvHint1;
	private TextView tvHint2;
	private TextView tvfunction;
	private TextView tvUpdate;
	private TextView tvCancle;
	private TextView tvConfirm;
	private TextView tvHint3;
	private TextView tvHint4;
	private TextView tvHint5;
	private ImageView ivLine;
	private RelativeLayout rlLayout1;
	private RelativeLayout rlLayout2;
	private RelativeLayout rlLayout3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		gson = new Gson();
		initView();
		initEvents();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void onBack(View view){
		finish();
	}
	
	/**
	 * 初始化
	 */
	private void initView()
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ibReturn = (ImageButton) findViewById(R.id.Ib_return);
		ibWIFI = (ImageButton) findViewById(R.id.ImgBut_WIFI);
		llVersion =(RelativeLayout) findViewById(R.id.Rl_version);
		tvVersion = (TextView) findViewById(R.id.Tv_version_number);
		llAbout = (RelativeLayout) findViewById(R.id.Rl_about);
		Log.i("WIFI", "Wifi:"+prefs.getBoolean("Wifi", false));
		// The toggle starts unselected when no "Wifi" value has been stored yet.
		ibWIFI.setSelected(prefs.getBoolean("Wifi", false));
	}
	
	/**
	 * 设置监听
	 */
	private void initEvents()
	{
		ibReturn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		ibWIFI.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The button's selected state mirrors the stored preference, and commit writes it
				// synchronously before the click returns.
				if(ibWIFI.isSelected()){
					Log.i("WIFI", "true");
					ibWIFI.setSelected(false);
					prefs.edit().putBoolean("Wifi", false).commit();
				}else {
					Log.i("WIFI", "false");
					ibWIFI.setSelected(true);
					prefs.edit().putBoolean("Wifi", true).commit();
				}
			}
		});
		llVersion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.i("JSON", "00000000000000000:");
				if(!isAppUpdate){
					Log.i("JSON", "1111111111111111111111:");
					checkVerison();
				}else {
					Toast.makeText(SetActivity.this, "软件版本正在更新中..", Toast.LENGTH_SHORT).show();
				}
			}
		});
		llAbout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startActivity(new Intent(SetActivity.this, AboutActivity.class));
			}
		});
		// Shows the full versionName, while checkVerison sends it with its first two characters
		// removed.
		tvVersion.setText(getVersionName());
	}
	
	 /**
	  * Created with the activity on the main thread, so handleMessage runs there. Message 0
	  * carries a percentage in arg1, and message 1 marks the download as finished.
	  */
	 private Handler mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
		
				switch (msg.what) {
				case 0:
					int progress = msg.arg1;
				
					// Re-notifying with the same id 0 replaces the existing progress notification
					// instead of adding a new one.
					updateNotification.setLatestEventInfo(SetActivity.this, "下载中", progress + "%",updatePendingIntent);
					updateNotificationManager.notify(0, updateNotification);
					Log.i("JSON", "000000");
					break;
					
				case 1:
					
					updateNotification.setLatestEventInfo(SetActivity.this, "下载完成", "正在安装应用程序",updatePendingIntent);
					updateNotificationManager.cancel(0);
					Log.i("JSON", "111111");
					// Cleared before the installer starts so that the version row works again once
					// the user comes back.
					isAppUpdate = false;
					startInstall();
					break;

				default:
					break;
				}
			};
		};
		
		/**
		 * 版本号检测
		 */
		private void checkVerison()
		{
			AsyncHttpClient client = new AsyncHttpClient();
			LinkedHashMap<String ,Object> params = new LinkedHashMap<String ,Object>();
			int length = getVersionName().length();
			// Drops the first two characters of versionName, so a versionName of "V 1.2.3" is sent
			// as "1.2.3". The name must be at least two characters long.
			String ver = getVersionName().substring(2, length);
			params.put("Version",ver );
			params.put("SoftType",100 );
			Log.i("JSON", "ver:"+ver);
			Log.i("JSON", "encryptParams(params):"+encryptParams(params));
			Log.i("JSON", "2222222222----------11111111111:");
			
			try {
				Log.i("JSON", "2222222222----------22222222222:");
				// Any UnsupportedEncodingException raised here is caught at the end of the method,
				// and no request is sent.
				StringEntity entity = new StringEntity(encryptParams(params));
				Log.i("JSON", "2222222222----------33333333333:");
				client.post(this, veruri, entity, "application/json",
						new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode,
								JSONObject response) {
							Log.i("JSON", "2222222222----------44444444444:");
							Log.i("JSON", response.toString());
							try {
								Log.i("JSON", "2222222222:");
								JSONObject json = new JSONObject(response.toString());
								
								// Ret 0 carries SoftInfo for a possible update, and Ret 101 shows
								// the "already latest" dialog. Any other value does nothing.
								int ret = json.getInt("Ret");
								if(ret==0){
									JSONObject info = json.getJSONObject("SoftInfo");
									apkUrl = info.getString("HttpAddr");
									final String newVer = info.getString("Version");//apk新版本号
									final String content = info.getString("Content");//apk新版本号描述
									 
									Log.i("JSON", "url:"+apkUrl);
									Log.i("JSON", "newVer:"+newVer);
									Log.i("JSON", "3333333333333:");
									
									LayoutInflater inflater = LayoutInflater.from(SetActivity.this);  
							        final View view = inflater.inflate(R.layout.dialog_verup, null); 
							        final Dialog dialog = new AlertDialog.Builder(SetActivity.this).create();
							        // split takes a regex, so the dot must be escaped. With an
							        // unescaped "." every character would match and the array
							        // would be empty; "1.2.3" becomes ["1","2","3"].
							        final String oldver[] = ver.split("\\.");
							        final String newver[] = newVer.split("\\.");
							        Log.i("JSON", "444444444444444:");
									Log.i("Vup", ver);
									Log.i("Vup", newVer);
										// The update dialog is built only when VerUpUtil.isNewer
										// accepts the pair. Otherwise a Ret 0 response ends
										// without any visible result.
										if(VerUpUtil.isNewer(oldver, newver))
										{
											// An AlertDialog installs its own layout when it is
											// first shown, so show() comes first and
											// setContentView afterwards replaces that layout with
											// the custom view.
											dialog.show();
									        WindowManager.LayoutParams param11= dialog.getWindow().getAttributes();
									        ScreenAdapterUtility sau1 = new ScreenAdapterUtility(SetActivity.this);
									        // The dialog size is fixed at 310×200 dp and converted
									        // to pixels for the current screen.
									        param11.width = sau1.dip2px(310);
									        param11.height = sau1.dip2px(200);
									        dialog.getWindow().setAttributes(param11);  
									        Log.i("JSON", "55555555555:");
									        tvTitle = (TextView) view.findViewById(R.id.Tv_title);
									        tvHint1 = (TextView) view.findViewById(R.id.Tv_hint1);
									        tvHint2 = (TextView) view.findViewById(R.id.Tv_hint2);
									        tvUpdate = (TextView) view.findViewById(R.id.Tv_update);
									        tvCancle = (TextView) view.findViewById(R.id.Tv_cancel);
									        tvConfirm = (TextView) view.findViewById(R.id.Tv_confirm);
									        rlLayout1 = (RelativeLayout) view.findViewById(R.id.Rl_layout1);
									        rlLayout2 = (RelativeLayout) view.findViewById(R.id.rl_layout2);
									        rlLayout3 = (RelativeLayout) view.findViewById(R.id.Rl_layout3);
									        tvHint3 = (TextView) view.findViewById(R.id.Tv_hint3);
									        tvHint4 = (TextView) view.findViewById(R.id.Tv_hint4);
									        tvHint5 = (TextView) view.findViewById(R.id.Tv_hint5);
									        // All five hint lines start hidden so that only as
									        // many become visible as the content has parts.
									        tvHint1.setVisibility(view.INVISIBLE);
									        tvHint2.setVisibility(view.INVISIBLE);
									        tvHint3.setVisibility(view.INVISIBLE);
									        tvHint4.setVisibility(view.INVISIBLE);
									        tvHint5.setVisibility(view.INVISIBLE);
									        
									        ivLine = (ImageView) view.findViewById(R.id.Iv_line2);
									        // The single-button row is hidden here. rlLayout1 acts
									        // as confirm and rlLayout2 as cancel.
									        rlLayout3.setVisibility(view.GONE);
									        tvTitle.setText("发现最新版本");
									        // Content is split on "_" into at most five lines. For
									        // example, "Fix A_Fix B" fills tvHint1 and tvHint2,
									        // and any part after the fifth falls to default and is
									        // dropped.
									        for (int i = 0; i < content.split("_").length; i++) {
									        	
									        	switch (i) {
									        	
												case 0:
													tvHint1.setVisibility(view.VISIBLE);
													tvHint1.setText(content.split("_")[i]);
													break;
												case 1:
													tvHint2.setVisibility(view.VISIBLE);
													tvHint2.setText(content.split("_")[i]);
													break;
												case 2:
													tvHint3.setVisibility(view.VISIBLE);
													tvHint3.setText(content.split("_")[i]);
													break;
												case 3:
													tvHint4.setVisibility(view.VISIBLE);
													tvHint4.setText(content.split("_")[i]);
													break;
												case 4:
													tvHint5.setVisibility(view.VISIBLE);
													tvHint5.setText(content.split("_")[i]);
													break;
	
												default:
													break;
												}
											}
									        
									        dialog.setContentView(view);
									        rlLayout1.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View arg0) {
													// Must run before creatnotification, because the
													// thread started there writes to apkpath.
													creatFolder(newVer);//得到安装。apk存储路径
													// Set before the thread starts so that a second tap
													// during the download is refused.
													isAppUpdate = true;
													creatnotification();
													dialog.cancel();
												}
											});
									        rlLayout2.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View arg0) {
													dialog.cancel();
												}
											});
										}
								}else if(ret ==101) {
									
									 LayoutInflater inflater = LayoutInflater.from(SetActivity.this);  
								        final View view = inflater.inflate(R.layout.dialog_version, null); 
								        final Dialog dialog = new AlertDialog.Builder(SetActivity.this).create();
								        dialog.show();
							
									        WindowManager.LayoutParams param1= dialog.getWindow().getAttributes();
									        ScreenAdapterUtility sau1 = new ScreenAdapterUtility(SetActivity.this);
									        int w1 = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); 
									        int h1 = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); 
									        view.measure(w1, h1); 
									        int height1 = view.getMeasuredHeight();   
									        int width1 = view.getMeasuredWidth();
									        int dlgW1 = (int) (width1 * Const.Zoom);
									        int dlgH1 = (int) (height1 * Const.Zoom);
									        param1.width = sau1.dip2px(250);
									        param1.height = sau1.dip2px(156);
									        dialog.getWindow().setAttributes(param1);  
									         tvTitle = (TextView) view.findViewById(R.id.Tv_title);
									        tvHint1 = (TextView) view.findViewById(R.id.Tv_hint1);
									        tvHint2 = (TextView) view.findViewById(R.id.Tv_hint2);
									        tvUpdate = (TextView) view.findViewById(R.id.Tv_update);
									        tvCancle = (TextView) view.findViewById(R.id.Tv_cancel);
									        tvConfirm = (TextView) view.findViewById(R.id.Tv_confirm);
									        rlLayout1 = (RelativeLayout) view.findViewById(R.id.Rl_layout1);
									        rlLayout2 = (RelativeLayout) view.findViewById(R.id.rl_layout2);
									        rlLayout3 = (RelativeLayout) view.findViewById(R.id.Rl_layout3);
									        ivLine = (ImageView) view.findViewById(R.id.Iv_line2);
									        // The up-to-date dialog hides the two-button row and
									        // its divider and shows only rlLayout3, which just
									        // closes the dialog.
									        rlLayout1.setVisibility(view.GONE);
									        rlLayout2.setVisibility(view.GONE);
									        ivLine.setVisibility(view.GONE);
									        tvHint2.setVisibility(view.INVISIBLE);
									        rlLayout3.setVisibility(view.VISIBLE);
									        tvTitle.setText("咪咕监控");
									        tvHint1.setText("已经是最新版本");
									        dialog.setContentView(view);
										        rlLayout3.setOnClickListener(new OnClickListener() {
													
													@Override
													public void onClick(View arg0) {
														dialog.cancel();
														
													}
												});
										}
							
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							super.onSuccess(statusCode, response);
						}
						
						@Override
						public void onFailure(int statusCode, Throwable e,
								JSONObject errorResponse) {
							// Failures are only logged. isAppUpdate is not touched, so the user
							// can tap again to retry.
							super.onFailure(statusCode, e, errorResponse);
							Log.i("JSON", "DASDASDADSDADSADASDASD:");
						}
					});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
			
		}
	/**  
     * 获取本地软件版本号
     */  
    private String getVersionName() 
    {
    	// Reads this app's own versionName from PackageManager, which is used both for display and
    	// for the version check.
    	PackageManager packageManager = getPackageManager();  
    		PackageInfo packInfo = null;
			try {
				packInfo = packageManager.getPackageInfo(getPackageName(),0);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			} 
    		return packInfo.versionName;  
    }  
    
    /**
     * Serializes the object, signs exactly that JSON text, then wraps both as {"Sign":…,
     * "Text":object}. For example, {"Version":"1.2.3","SoftType":100} becomes
     * {"Sign":"<hash>","Text":{"Version":"1.2.3","SoftType":100}}. LinkedHashMap keeps key order,
     * which fixes the JSON text and therefore the hash.
     */
    public String encryptParams(Object object) {
		String gsonStr = gson.toJson(object);
		Log.i("QUERY", "gsonStr:" + gsonStr);
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("Sign", getMD5String(gsonStr));
		Log.i("QUERY", "gsonStr md5:" + getMD5String(gsonStr));
		// Text is serialized again from the same object with the same Gson instance, so it matches
		// the text that was hashed.
		params.put("Text", object);
		gsonStr = gson.toJson(params);
		Log.i("QUERY", "gsonStr md51:" + gsonStr);
		Log.i("QUERY", gsonStr);
		return gsonStr;
	}
    
    private String getMD5String(String str) {
		// A null input gives a null Sign instead of a hash.
		if (str != null)
			return MD5.encrypt(str + MD5_PRIKEY);
		return null;
	}
    
    /**
     * 创建文件夹
     */
    private void creatFolder(String ver)
    {
    	// The folder is created on first use under external storage.
    	String path = Environment.getExternalStorageDirectory()
    			.getAbsolutePath() + "/MiGuApk";
    	File file = new File(path);
    	if(!file.exists())
    	{
    		file.mkdirs();
    	}
    	// The version is part of the file name, so each version gets its own file, and downloading
    	// the same version again overwrites it.
    	apkpath = Environment.getExternalStorageDirectory()
    			.getAbsolutePath() + "/MiGuApk/咪咕安防_"+ver+".apk";
    }
    
    /**
     * 创建通知
     */
    private void creatnotification()
    {
    	 // Notification id 0 is shared with mHandler, which updates and cancels this same entry.
    	 updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		updateNotification = new Notification();
    	 
    	 //设置点击图标动作  
         Intent intent = new Intent(this, MainActivity.class);  
          
         // Tapping the notification opens MainActivity. Request code and flags are both 0.
         updatePendingIntent = PendingIntent.getActivity(this, 0,intent, 0);  
          
          updateNotification.icon = R.drawable.ic_launcher; // 通知图标  
          updateNotification.tickerText = "开始下载"; // 状态栏显示的通知文本提示  
          //设置通知栏更新信息  
          updateNotification.setLatestEventInfo(SetActivity.this, "下载中", "0%",updatePendingIntent);  
          updateNotificationManager.notify(0, updateNotification); // 把Notification传递给NotificationManager  
          // The download runs on its own thread because Android does not allow network I/O on the
          // main thread.
          new Thread(new UpdateProgress()).start();    
    }
    
    /**
     * 下载线程
     */
    class UpdateProgress implements Runnable
    {
		/**
		 * Reads the response in 1024-byte chunks and writes each chunk to apkpath. Progress is
		 * count/length×100 in float, so 1,024,000 of 2,048,000 bytes gives 50.
		 */
		@Override
		public void run() {
			Log.i("JSON","UpdateProgress start");
			URL url;
			try {
				Log.i("JSON", "apkUrl:"+apkUrl);
				url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
			     conn.setConnectTimeout(10000);
			     conn.setReadTimeout(20000);
			     conn.connect();
			     if (conn.getResponseCode() == 404) 
			     {
			    	 Log.i("JSON", "404");
			     }
			     InputStream is = conn.getInputStream();  
			     int length = conn.getContentLength();  
			  
                 Log.i("JSON", "apkpath:"+apkpath);
			     FileOutputStream fos = new FileOutputStream(apkpath);
			     int count = 0,cnt=0;
			     int numread =0,progress=0;
			     // 缓存
			     byte buf[] = new byte[1024];
			     do
			     {
			    	 numread = is.read(buf);
			    	 if(numread == -1){
			    		 break;
			    	 }
			    	 count += numread;
			    	  progress = (int) (((float) count / length) * 100);  
			    	  // cnt counts reads, not bytes. Posting only every 100th read (about 100 KB),
			    	  // or at 100%, keeps notification updates infrequent.
			    	  cnt++;
			    	  // 每读取100次或下载完成时更新一次通知
			          if(cnt%100==0||progress==100){
			        	  Log.i("JSON", "numread:"+numread);
			        	  Log.i("JSON", "count:"+count);
			        	  Message msg = new Message();
			        	  msg.what = 0;
			        	  msg.arg1 = progress;
			        	  // Progress goes through mHandler so that the notification is changed on
			        	  // the main thread.
			        	  mHandler.sendMessage(msg);
			          }
			          fos.write(buf, 0, numread); 
			     }while(true);
			     // Only reached after read returns -1; any IOException skips the completion
			     // message.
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
		     // Runs on every exit from run, including after exceptions, so a failed download
		     // unblocks the version row again.
		     isAppUpdate = false;
		}
    	
    }
    /** 
     * 安装下载后的apk文件 
     */  
    
    private void startInstall()  
    {  
    	Log.i("JSON", "startInstall");
    	// Installs only when the file exists and hasMatchingSignature accepts it. A mismatched
    	// archive is deleted instead.
    	File apkfile = new File(apkpath);  
        if (!apkfile.exists()) 
        {  
        	Log.i("JSON", "no exists");
           return;  
        }  
        else if (!hasMatchingSignature(apkfile))
        {
        	Log.i("JSON", "signature mismatch");
        	apkfile.delete();
        	return;
        }
        else
        {  
	        Uri uri = Uri.fromFile(apkfile);
	        Intent installIntent = new Intent(Intent.ACTION_VIEW);  
	        // NEW_TASK together with the package-archive MIME type hands the file Uri to the
	        // system installer.
	        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        installIntent.setDataAndType(uri,  
	                "application/vnd.android.package-archive");  
	        startActivity(installIntent);  
       }
    }

    private boolean hasMatchingSignature(File apkfile)
    {
    	PackageManager pm = getPackageManager();
    	// Reads the archive's package info and signatures without installing it. A null result
    	// means the file could not be parsed.
    	PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    	// Rejected when the archive is unreadable, unsigned, or has a different package name from
    	// this app.
    	if (archive == null || archive.signatures == null || archive.signatures.length == 0
    			|| !getPackageName().equals(archive.packageName))
    	{
    		return false;
    	}
    	try {
    		PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    		// Arrays.equals compares the signature arrays element by element, so they must have
    		// the same length, order and contents to match.
    		return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
    	} catch (NameNotFoundException e) {
    		e.printStackTrace();
    		return false;
    	}
    }
}
