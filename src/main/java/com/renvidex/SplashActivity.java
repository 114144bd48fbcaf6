/*
 * Splash screen that waits at least three seconds while the cloud environment is set up, then
 * either sends the user to a login screen or logs in with stored credentials and opens
 * MainActivity. onCreate checks the network and starts P2PCloud.createCloudEnv, which reports back
 * to mHandler as message 100. Meanwhile mTimerTask counts mLeftTime down on its own thread, so
 * mStartMainTask can be posted for only the wait that is left. mStartMainTask picks a route from
 * the stored oauth and account preferences; its login path runs login2 on a worker thread, stores
 * the returned token, sid and server addresses, then asks the traffic manager for the message
 * server before opening MainActivity. Failures post a toast and open the login screen, and network
 * errors show a blocking dialog whose button finishes the activity.
 */
package com.renvidex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.CamApplication;
import com.VelreRel.MainActivity;
import com.VelreRel.P2PCloud;
import com.VelreRel.Utils;
import com.VelreRel.sso.SSOLoginActivity;
import com.VelreRel.sso.SSOLoginConfirm;
import com.VelreRel.sso.SSOLoginSelect;
import com.VelreRel.utils.AccUtil;
import com.me.renvidex.utility.DeviceUtils;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SplashActivity extends Activity {
	/**
	 * Shortest time in milliseconds the splash stays up; mTimerTask counts mLeftTime down from
	 * this value.
	 */
	private static final long WAITING_TIME = 3000;
	/**
	 * Message code on mHandler that opens the login screen chosen by isChina, passing on any
	 * ShareID extra.
	 */
	private static final int MESSAGE_NOT_LOGIN = 2;
	private SharedPreferences prefs;
	private TextView tvTitle; // 标题
	private TextView tvHint1; // 提示1
	private TextView tvHint2; // 提示2
	private TextView tvUpdate; // 更新
	private TextView tvCancle; // 取消
	private TextView tvConfirm; // 确认
	private RelativeLayout rlLayout1;
	private RelativeLayout rlLayout2;
	private RelativeLayout rlLayout3;
	private ImageView ivLine;// 中间的分隔线
	/**
	 * Stays false in this class, so onBackPressed swallows the back key for as long as the splash
	 * is shown.
	 */
	private boolean mIsBack = false;
	private AccUtil mAccUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("P2P", "splash onCreate");
		setContentView(R.layout.splash);
		
		mAccUtil = AccUtil.getInstance(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// A server address stored in "pref_server_urls" that differs from Const.APP_SERVER_DOMAIN,
		// or one that was never stored, clears the saved login, so mStartMainTask later finds
		// empty oauth and account and takes the not-logged-in route.
		if (!isSameServer()) {
			eraseAccountData();
		}
		
		saveVersion();
		initialAlertTime();
		
		// Without a network no cloud setup starts and no message 100 arrives, so the error dialog
		// is the only way out of the splash.
		if (!Utils.isNetworkAvailable(getApplicationContext())) {
			showErrorDialog(getString(R.string.splash_error_no_network));
		} else {
			P2PCloud.createCloudEnv(this, mHandler,
					Utils.isNetworkAvailable(this));
		}

		// The countdown starts in parallel with cloud setup; mHandler later reads mLeftTime to
		// delay mStartMainTask by whatever part of the three seconds is left.
		new Thread(mTimerTask).start();
	}

	/**
	 * The receiver is registered here and unregistered only in onDestroy.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kindroid.sso.ACTION_LOGIN_DONE");
		filter.addAction("CTALK_CLOUD_ONLINE");
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Builds a client for Const.APP_SERVER_DOMAIN under "/v1" with 8000 as its last argument; an
	 * unparsable domain yields null instead of a call, which doLogin treats as a failed login.
	 */
	public JSONObject login2(String uid, String signature, String oauth,
			String sid, String user, String pwd, String code, int product,
			String timezone) throws CloudTalkException {
		CloudTalkUserClient userClient = null;
		try {
			userClient = new CloudTalkUserClient(new URI(
					Const.APP_SERVER_DOMAIN), "/v1", 8000);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return userClient == null ? null : userClient.login2(uid, signature,
				oauth, sid, user, pwd, code, product, timezone);
	}

	/**
	 * Traffic manager base URL taken from the "TM" entry of the login reply; connToTraficManager
	 * treats an empty value as failure.
	 */
	String traficManagerUrl = "";
	boolean isChina = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here from
	 * worker threads run on the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * Runs on the main thread and handles two events: MESSAGE_NOT_LOGIN and the cloud setup
	 * result, message 100.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_NOT_LOGIN: {
				Intent i = new Intent();
				Log.i("P2P", "MESSAGE_NOT_LOGIN");
				if (isChina) {
					i.setClass(SplashActivity.this, SSOLoginSelect.class);
				} else {
					i.setClass(SplashActivity.this, SSOLoginActivity.class);
				}
				try {
					String shareID = getIntent().getStringExtra("ShareID");
					if (!(shareID == null || shareID.equals(""))) {
						i.putExtra("ShareID", shareID);
					}
				} catch (Exception e) {
				}
				Log.i("login", "login1");
				SplashActivity.this.startActivity(i);
				SplashActivity.this.finish();
				break;
			}
			// Result of P2PCloud.createCloudEnv, carried in the message bundle under "Result".
			case 100: {
				final int result = msg.getData().getInt("Result");

				// Cloud creation failed: a dialog that cannot be cancelled is built the same way
				// as in showErrorDialog, and tapping its button finishes the activity.
				if (result == P2PCloud.ERROR_CAN_NOT_CREATE_CLOUD) {
					
					 View view = LayoutInflater.from(SplashActivity.this).inflate(R.layout.dialog_version, null);
						Dialog dialog  = new AlertDialog.Builder(SplashActivity.this).create();
						dialog.setCancelable(false);
						dialog.show();
						 WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
						ScreenAdapterUtility screenAdapter = new ScreenAdapterUtility(SplashActivity.this);
						 int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
						 int h = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);				            
						 view.measure(w, h); 
						 int height =view.getMeasuredHeight();				            
						 int width =view.getMeasuredWidth();				            
						 int swidth = (int)(width*Const.Zoom);				           
						 int sheight = (int)(height*Const.Zoom);				            
						 // The window is fixed at 250 by 156 dip, converted to pixels by the
						 // screen adapter.
						 params.width =screenAdapter.dip2px(250);				           
						 params.height =screenAdapter.dip2px(156);				    
						 dialog.getWindow().setAttributes(params);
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
				        
						 // Hides every section of the shared dialog_version layout except
						 // rlLayout3, which holds the single confirm button.
						 ivLine.setVisibility(View.GONE);
						 rlLayout1.setVisibility(View.GONE);
						 rlLayout2.setVisibility(View.GONE);
						 tvHint2.setVisibility(View.INVISIBLE);
						 rlLayout3.setVisibility(View.VISIBLE);
						 tvHint1.setText("无法连接到服务器，请检查您的网络。");
						 tvConfirm.setText("我知道了");
						 // The dialog is already showing, so this swaps in the inflated layout for
						 // the content AlertDialog installed when it was shown.
						 dialog.setContentView(view);
						 rlLayout3.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									dialog.cancel();
									SplashActivity.this.finish();
								}
								 
							 });
						
				} else if (result == P2PCloud.BROWSE_DEVICES_DELAY) {
					// With the network still up, the main task waits out the rest of the splash
					// time; for example, a result arriving 1200 ms after the countdown began
					// leaves mLeftTime near 1800, so the post is delayed by about 1800 ms, and a
					// late result with mLeftTime at 0 runs at once.
					if (Utils.isNetworkAvailable(getApplicationContext())) {
						mHandler.postDelayed(mStartMainTask, mLeftTime);
					} else {

					 View view = LayoutInflater.from(SplashActivity.this).inflate(R.layout.dialog_version, null);
						Dialog dialog  = new AlertDialog.Builder(SplashActivity.this).create();
						dialog.setCancelable(false);
						dialog.show();
						 WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
						ScreenAdapterUtility screenAdapter = new ScreenAdapterUtility(SplashActivity.this);
						 int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
						 int h = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);				            
						 view.measure(w, h); 
						 int height =view.getMeasuredHeight();				            
						 int width =view.getMeasuredWidth();				            
						 int swidth = (int)(width*Const.Zoom);				           
						 int sheight = (int)(height*Const.Zoom);				            
						 params.width =screenAdapter.dip2px(250);				           
						 params.height =screenAdapter.dip2px(156);				    
						 dialog.getWindow().setAttributes(params);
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
				        
						 ivLine.setVisibility(View.GONE);
						 rlLayout1.setVisibility(View.GONE);
						 rlLayout2.setVisibility(View.GONE);
						 tvHint2.setVisibility(View.INVISIBLE);
						 rlLayout3.setVisibility(View.VISIBLE);
						 tvHint1.setText("无法连接到服务器，请检查您的网络状况");
						 tvConfirm.setText("我知道了");
						 dialog.setContentView(view);
						 rlLayout3.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									dialog.cancel();
									SplashActivity.this.finish();
								}
								 
							 });
						
					}

				} else {
					// Any other result takes the same route as the delayed-browse case; only the
					// dialog text differs when the network is gone.
					if (Utils.isNetworkAvailable(getApplicationContext())) {
						mHandler.postDelayed(mStartMainTask, mLeftTime);
					} else {

					 View view = LayoutInflater.from(SplashActivity.this).inflate(R.layout.dialog_version, null);
						Dialog dialog  = new AlertDialog.Builder(SplashActivity.this).create();
						dialog.setCancelable(false);
						dialog.show();
						 WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
						ScreenAdapterUtility screenAdapter = new ScreenAdapterUtility(SplashActivity.this);
						 int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
						 int h = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);				            
						 view.measure(w, h); 
						 int height =view.getMeasuredHeight();				            
						 int width =view.getMeasuredWidth();				            
						 int swidth = (int)(width*Const.Zoom);				           
						 int sheight = (int)(height*Const.Zoom);				            
						 params.width =screenAdapter.dip2px(250);				           
						 params.height =screenAdapter.dip2px(156);				    
						 dialog.getWindow().setAttributes(params);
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
				        
						 ivLine.setVisibility(View.GONE);
						 rlLayout1.setVisibility(View.GONE);
						 rlLayout2.setVisibility(View.GONE);
						 tvHint2.setVisibility(View.INVISIBLE);
						 rlLayout3.setVisibility(View.VISIBLE);
						 tvHint1.setText("需要联网才能使用");
						 tvConfirm.setText("我知道了");
						 dialog.setContentView(view);
						 rlLayout3.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									dialog.cancel();
									SplashActivity.this.finish();
								}
								 
							 });
						
					}
				}

				break;
			}

			}
		}
	};

	/**
	 * mStartTime and mLeftTime are written by the mTimerTask thread and read by mHandler on the
	 * main thread.
	 */
	private long mStartTime;
	/**
	 * Set once mStartMainTask has routed the user, so a second result message, for example after a
	 * CTALK_CLOUD_ONLINE broadcast, cannot start the login flow again.
	 */
	private boolean mTimeOut = false;
	private long mLeftTime = WAITING_TIME;

	/**
	 * A finished login elsewhere closes the splash; a cloud-online broadcast reruns cloud setup,
	 * which sends a new message 100 to mHandler.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action.equals("com.kindroid.sso.ACTION_LOGIN_DONE")) {
					SplashActivity.this.finish();
				} else if (action.equals("CTALK_CLOUD_ONLINE")) {
					P2PCloud.createCloudEnv(SplashActivity.this
							.getApplicationContext(), mHandler, Utils
							.isNetworkAvailable(SplashActivity.this
									.getApplicationContext()));
				}
			}
		}
	};

	/**
	 * Recomputes the time left from the wall clock every 100 ms and stops once it reaches zero,
	 * clamping negative values so a delay of 0 is posted instead of a negative one.
	 */
	Runnable mTimerTask = new Runnable() {
		@Override
		public void run() {
			mStartTime = System.currentTimeMillis();
			while (mLeftTime > 0) {
				mLeftTime = WAITING_TIME
						- (System.currentTimeMillis() - mStartTime);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				if (mLeftTime < 0) {
					mLeftTime = 0;
				}
			}
		}

	};

	/**
	 * Chooses where to go after the splash: no oauth and no account opens the login screen; with
	 * isChina true, SSOLoginConfirm opens for the stored account; an account without oauth logs in
	 * on a worker thread; stored oauth also opens the login screen.
	 */
	Runnable mStartMainTask = new Runnable() {
		@Override
		public void run() {
			// Makes repeated posts harmless; only the first run routes the user.
			if (mTimeOut) {
				Log.i("P2P", "mTimeOut!!");
				return;
			}

			String oauth = prefs.getString("pref_app_oauth", "");
			String account = prefs.getString("pref_app_account", "");
			if (oauth.equals("") && account.equals("")) {
				Log.i("P2P", "do111!!");
					mHandler.sendEmptyMessage(MESSAGE_NOT_LOGIN);
			} else {
				// This branch returns before mTimeOut is set, but it finishes the activity itself.
				if (isChina) {
					Intent i = new Intent();
					i.setClass(SplashActivity.this, SSOLoginConfirm.class);
					try {
						String shareID = getIntent().getStringExtra("ShareID");
						if (!(shareID == null || shareID.equals(""))) {
							i.putExtra("ShareID", shareID);
						}
					} catch (Exception e) {
					}
					i.putExtra("LoginAccount",
							prefs.getString("pref_app_account", ""));
					SplashActivity.this.startActivity(i);
					SplashActivity.this.finish();
					return;
				}

				if (prefs.getString("pref_app_oauth", "").equals("")) {
					// login2 does network I/O, so it runs off the main thread that this runnable
					// is posted to.
					Thread t = new Thread(doLogin);
					t.start();
					Log.i("P2P", "do2222!!");
				} else {
					mHandler.sendEmptyMessage(MESSAGE_NOT_LOGIN);
					Log.i("P2P", "do3333!!");
				}

			}
			// Set only after a route is chosen; the isChina branch returns earlier and finishes
			// the activity instead.
			mTimeOut = true;
		}
	};

	@Override
	public void onBackPressed() {
		if (mIsBack) {
			super.onBackPressed();
		} else {
			return;
		}
	}

	/**
	 * Called from the doLogin worker thread, so the toast and navigation are posted to the
	 * main-thread handler with a 20 ms delay; both branches end on the login screen chosen by
	 * isChina.
	 */
	private void loginFail() {
		if (isChina) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SplashActivity.this,
							getString(R.string.login_fail), Toast.LENGTH_SHORT)
							.show();
					Intent i = new Intent();
					i.setClass(SplashActivity.this, SSOLoginSelect.class);
					SplashActivity.this.startActivity(i);
					SplashActivity.this.finish();
				}
			}, 20);
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SplashActivity.this,
							getString(R.string.login_fail), Toast.LENGTH_SHORT)
							.show();
					Intent i = new Intent();
					if (isChina) {
						i.setClass(SplashActivity.this, SSOLoginSelect.class);
					} else {
						i.setClass(SplashActivity.this, SSOLoginActivity.class);
					}
					Log.i("login", "login4");
					SplashActivity.this.startActivity(i);
					SplashActivity.this.finish();
				}
			}, 20);
		}
	}

	/**
	 * Runs on the login worker thread after a successful login: if the launch intent carries a
	 * ShareID, it submits it with the stored token and sid, using 15000 as the client's last
	 * argument. A status other than 200 shows a toast, and every exception is caught, so login
	 * continues either way.
	 */
	private void getShareID() {
		try {
			String shareID = getIntent().getStringExtra("ShareID");
			if (!(shareID == null || shareID.equals(""))) {
				try {
					CloudTalkUserClient userClient = new CloudTalkUserClient(
							new URI(Const.APP_SERVER_DOMAIN), "/v1", 15000);
					int ret = userClient
							.doShare(prefs.getString("pref_app_token", ""),
									prefs.getString("pref_app_sid", ""), shareID);
					if (ret != 200)
						toastError(ret);

				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (CloudTalkException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Stores the app's versionName under "pref_app_version"; a null versionName leaves the old
	 * value in place.
	 */
	private void saveVersion() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = pInfo.versionName;
		if (version != null) {
			Log.d("Robin", " apk version = " + version );
			prefs.edit().putString("pref_app_version", version).commit();
		}
	}
	/**
	 * Removes the user token through AccUtil and blanks the stored account, WeChat code, oauth and
	 * sid, so the next routing step sees a logged-out user.
	 */
	private void eraseAccountData() {
		mAccUtil.removeUserToken();

		prefs.edit().putString("pref_app_account", "").commit();
		prefs.edit().putString("pref_wechat_code", "").commit();
		prefs.edit().putString("pref_app_oauth", "").commit();
		prefs.edit().putString("pref_wechat_code", "").commit();
		prefs.edit().putString("pref_app_sid", "").commit();
	}

	/**
	 * True only when the stored "pref_server_urls" value equals Const.APP_SERVER_DOMAIN exactly; a
	 * missing value reads as "" and counts as a different server.
	 */
	private boolean isSameServer() {
		String storeServer = prefs.getString("pref_server_urls", "");
		if (storeServer.equals(Const.APP_SERVER_DOMAIN))
			return true;
		return false;
	}

	/**
	 * Called from worker threads, so the toast is posted to the main looper; code 322105 selects
	 * the invalid-share-ID message and any other code the generic share failure.
	 */
	private void toastError(final int code) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (code == 322105)
					Toast.makeText(getApplicationContext(),
							getString(R.string.share_id_invalid),
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getApplicationContext(),
							getString(R.string.share_failure),
							Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * On first run the key is missing and reads as the sentinel -1, so it is set to 5; an existing
	 * value is never overwritten.
	 */
	private void initialAlertTime() {
		int minuteSet = prefs.getInt("CURRENT_SERVICE_POSITION", -1);
		if (minuteSet == -1)
			prefs.edit().putInt("CURRENT_SERVICE_POSITION", 5)
					.commit();
	}
	
	/**
	 * Shows the same blocking one-button dialog as mHandler's error cases, with fixed text;
	 * tapping the button cancels it and finishes the activity.
	 */
	private void showErrorDialog(String msg) {

		 View view = LayoutInflater.from(SplashActivity.this).inflate(R.layout.dialog_version, null);
		 Dialog dialog  = new AlertDialog.Builder(SplashActivity.this).create();
			dialog.setCancelable(false);
			dialog.show();
			 WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			ScreenAdapterUtility screenAdapter = new ScreenAdapterUtility(SplashActivity.this);
			 int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
			 int h = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);				            
			 view.measure(w, h); 
			 int height =view.getMeasuredHeight();				            
			 int width =view.getMeasuredWidth();				            
			 int swidth = (int)(width*Const.Zoom);				           
			 int sheight = (int)(height*Const.Zoom);				            
			 params.width =screenAdapter.dip2px(250);				           
			 params.height =screenAdapter.dip2px(156);				    
			 dialog.getWindow().setAttributes(params);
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
	        
			 ivLine.setVisibility(View.GONE);
			 rlLayout1.setVisibility(View.GONE);
			 rlLayout2.setVisibility(View.INVISIBLE);
			 tvHint2.setVisibility(View.INVISIBLE);
			 rlLayout3.setVisibility(View.VISIBLE);
			 tvHint1.setText("需要联网才能使用");
			 tvConfirm.setText("我知道了");
			 dialog.setContentView(view);
			 rlLayout3.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						dialog.cancel();
						SplashActivity.this.finish();
					}
					 
				 });
	}
	
	 /**
	  * Formats the current offset with pattern "Z" and inserts a colon, for example "+0800"
	  * becomes "GMT+08:00" and "-0530" becomes "GMT-05:30"; the substrings assume the
	  * five-character form.
	  */
	 private String getTimeZone() {
			Calendar cal = Calendar.getInstance(Locale.getDefault()); // locale-specific
	        SimpleDateFormat timezoneFormat = new SimpleDateFormat("Z");
	        String tmp = timezoneFormat.format(cal.getTime());
		    return "GMT" + tmp.substring(0, 3) + ":" +tmp.substring(3, 5);  
		}
	
	/**
	 * Reports one login attempt, a single row with the stored account, a local "yyyy-MM-dd
	 * HH:mm:ss" timestamp and the result (0 on success, 1 on failure), through the application's
	 * client agent together with the device IMEI.
	 */
	private void sendLoginResult(int result) {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		
		Map<String, String> map = new LinkedHashMap<String, String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timestamp = sdf.format(new Date());
		map.put("account", prefs.getString("pref_app_account", ""));
		map.put("timestamp", timestamp);
		map.put("result", String.valueOf(result));
		list.add(map);
		Log.i("sendLoginResult", "list:" +list);
		Log.i("sendLoginResult", "Imei:" +DeviceUtils.getMobileImei(this));
		((CamApplication) getApplication()).getClientAgent().sendData(Const.ksDEVICETYPE, DeviceUtils.getMobileImei(this), 4, list);
		Log.i("sendLoginResult", "end:");
	}
	
	/**
	 * Logs in with every stored credential on a worker thread, sending Const.ProjectMode and the
	 * GMT offset from getTimeZone. A null reply, a reply without "token" or a CloudTalkException
	 * each report result 1 and return to the login screen.
	 */
	private Runnable doLogin = new Runnable() {
		public void run() {
			try {
				JSONObject data = login2(
						prefs.getString("pref_app_device_uid", ""),
						prefs.getString("pref_app_signature", ""),
						prefs.getString("pref_app_oauth", ""),
						prefs.getString("pref_app_sid", ""),
						prefs.getString("pref_app_account", ""),
						prefs.getString("pref_app_password", ""), "",
						Const.ProjectMode, getTimeZone());

				if (data == null) {
					getTrafficManagerFail("");
					sendLoginResult(1);
				} else {
					Log.i("P2P", "doLogin");
					Log.i("P2P", "data:" + data);
					if (data.has("token")) {

						// Success is reported as soon as a token appears, before the rest of the
						// reply is parsed, so a later JSONException still leads to loginFail after
						// result 0 was sent.
						sendLoginResult(0);

						try {
							// Token, sid and location address are each committed right away, so a
							// missing field later in the reply leaves the earlier ones stored.
							prefs.edit()
									.putString("pref_app_token",
											data.getString("token")).commit();
							prefs.edit()
									.putString("pref_app_sid",
											data.getString("sid")).commit();

							JSONObject location = data.getJSONObject("location");
							prefs.edit()
									.putString("pref_app_location",
											location.getString("address"))
									.commit();
							JSONArray servers = data.getJSONArray("servers");
							for (int index = 0; index < servers.length(); index++) {
								JSONObject obj = servers.getJSONObject(index);
								// Each server entry is matched by its "type"; entries of other
								// types are skipped.
								if (obj.get("type").equals("Push")) {
									String pushSvrUrl = (String) obj.get("url");
									String[] urlSplit = pushSvrUrl.split(":");
									Log.i("Login", "pushSvrUrl:" + pushSvrUrl);
									Const.DATA_SERVER_DOMAIN = urlSplit[1]
											.replace("//", "");
									if (urlSplit.length >= 3) {
										Const.DATA_SERVER_PORT = Integer
												.valueOf(urlSplit[2]);
									} else
										Const.DATA_SERVER_PORT = 80;
								} else if (obj.get("type").equals("TM")) {
									String mTMSvrUrl = (String) obj.get("url");
									traficManagerUrl = mTMSvrUrl;
								} else if (obj.get("type").equals("P2P")) {
									// The P2P address must be "host:port"; a missing port throws
									// outside the JSONException handler.
									String[] urlSpit = ((String) obj
											.get("ip_address")).split(":");
									prefs.edit()
											.putString("pref_p2p_server_url",
													urlSpit[0]).commit();
									prefs.edit()
											.putInt("pref_p2p_server_url_port",
													Integer.valueOf(urlSpit[1]))
											.commit();
								}

							}
							// The share request and the traffic manager lookup run after all
							// server entries are stored, because connToTraficManager needs
							// traficManagerUrl from the "TM" entry.
							getShareID();
							connToTraficManager();
						} catch (JSONException e) {
							e.printStackTrace();
							loginFail();
						}
					} else {
						sendLoginResult(1);
						loginFail();
					}
				}
			} catch (CloudTalkException e) {
				e.printStackTrace();
				sendLoginResult(1);
				loginFail();
			}
		}
	};

	private void connToTraficManager() {
		// With no TM entry in the login reply, the login counts as failed and the login screen opens.
		if (traficManagerUrl.equals("")) {
			getTrafficManagerFail("get message server url fail");
			return;
		}
		// The traffic manager request is network I/O, so it gets its own thread; both outcomes end
		// this activity.
		Thread t = new Thread(new Runnable() {
			public void run() {
				String result = getDispatchServerUrl("message");
				// get returns "" for a non-200 status, an empty body, or when the request
				// throws.
				if (result.equals("")) {
					getTrafficManagerFail("get message server url fail");
				} else {
					// An unparsable body stores nothing, yet MainActivity still opens.
					setMessageSvr(result);
					startActivity2();
				}

			}
		});
		t.start();
	}

	/**
	 * Opens MainActivity with any ShareID extra and the stored account, then closes the splash.
	 */
	private void startActivity2() {
		Intent i = new Intent();
		i.setClass(SplashActivity.this, MainActivity.class);
		try {
			String shareID = getIntent().getStringExtra("ShareID");
			if (!(shareID == null || shareID.equals(""))) {
				i.putExtra("ShareID", shareID);
			}
		} catch (Exception e) {
		}
		i.putExtra("LoginAccount", prefs.getString("pref_app_account", ""));
		startActivity(i);
		finish();
	}

	/**
	 * Expects a JSON object with "url" and "name" and saves them as the messaging server URL and
	 * name; a missing field stops at that field and leaves the rest unwritten.
	 */
	private void setMessageSvr(String url) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(url);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (obj != null) {
			try {
				String msgurl = obj.getString("url");
				String msgName = obj.getString("name");
				prefs.edit().putString("pref_app_messaging_server", msgName)
						.commit();
				prefs.edit().putString("pref_app_messaging_url", msgurl)
						.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same flow as loginFail, but the toast appends step to a fixed prefix, for example "Traffic
	 * Manager setting Fail in get message server url fail"; an empty step from doLogin leaves the
	 * prefix alone.
	 */
	private void getTrafficManagerFail(final String step) {
		final String step2 = step;

		if (isChina) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SplashActivity.this,
							"Traffic Manager setting Fail in " + step2,
							Toast.LENGTH_SHORT).show();
					Intent i = new Intent(SplashActivity.this,
							SSOLoginSelect.class);
					SplashActivity.this.startActivity(i);
					SplashActivity.this.finish();
				}
			}, 20);
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SplashActivity.this,
							"Traffic Manager setting Fail in " + step2,
							Toast.LENGTH_SHORT).show();
					Intent i;
					if (isChina) {
						i = new Intent(SplashActivity.this,
								SSOLoginSelect.class);
					} else {
						i = new Intent(SplashActivity.this,
								SSOLoginActivity.class);
					}
					Log.i("login", "login2");
					SplashActivity.this.startActivity(i);
					SplashActivity.this.finish();
				}
			}, 20);
		}
	}

	public String getDispatchServerUrl(String svr) {
		return get(traficManagerUrl + "/v1/NodeServer?type=" + svr);
	}

	/**
	 * Blocking HTTP GET that returns the body only for status 200 with an entity, and "" in every
	 * other case; the connection manager is shut down in finally whether or not the request
	 * succeeded.
	 */
	public String get(String url) {
		HttpClient client = null;
		String result = "";
		try {

			HttpGet get = new HttpGet(url);
			client = new DefaultHttpClient();
			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntity = responseGet.getEntity();
			if (responseGet.getStatusLine().getStatusCode() == 200) {
				if (resEntity != null) {
					result = EntityUtils.toString(resEntity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		return result;
	}
	
	/**
	 * Opens the login screen chosen by isChina without finishing the splash, so the splash's own
	 * flow continues behind it.
	 */
	public void breakLogin(View v) {
		Intent intent = null;
		if (isChina) {
			intent = new Intent(SplashActivity.this,
					SSOLoginSelect.class);
		} else {
			intent = new Intent(SplashActivity.this,
					SSOLoginActivity.class);
		}
		SplashActivity.this.startActivity(intent);
	}
}
