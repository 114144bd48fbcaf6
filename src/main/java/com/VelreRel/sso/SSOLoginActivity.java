/*
 * Signs a user in, either with a phone number and password or by resuming a saved OAuth session,
 * then opens the main screen. The login button checks the input and runs doLogin on a worker
 * thread. onCreate and onResume can start LoginByElse from the saved OAuth type or WeChat code.
 * Both paths call login2 and store the token, sid and server addresses in the default preferences
 * and in static Const fields. They then ask the traffic-manager URL from the response for a
 * messaging server through connToTraficManager before startActivityWithType runs. The isClick flag
 * blocks repeat taps across threads, and every failure path clears it. The field dialog holds the
 * progress dialog that failure paths and onDestroy dismiss.
 */
package com.VelreRel.sso;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.VelreRel.CamApplication;
import com.VelreRel.Utils;
import com.VelreRel.utils.AccUtil;
import com.me.renvidex.TApplication;
import com.me.renvidex.utility.DeviceUtils;
import com.renvidex.Const;
import com.renvidex.R;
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
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SSOLoginActivity extends AddAccountsActivity {

	ProgressDialog dialog;
	WebView mWebView;
	private SharedPreferences prefs;
	Button forgetpassword;
	private CloudTalkUserClient userClient;
	Handler handler = new Handler();
	/**
	 * Set to true when a password login starts. toastString, getTrafficManagerFail and
	 * startActivityWithType set it back to false, so it ends the attempt on every outcome that
	 * calls one of them.
	 */
	private boolean isClick = false;

	/**
	 * Stays empty until a "TM" entry in a login response's servers array fills it.
	 * connToTraficManager treats an empty value as a failure instead of building a request from
	 * it.
	 */
	private String traficManagerUrl = "";

	static final boolean isTraficMode = true;
	Button mRegisterBtn;
	AutoCompleteTextView mUserNameInput;
	EditText mPasswordInput;
	Button mLoginBtn;
	ImageView btn_back;
	View mUserNameDeleteBtn;
	View mShowPasswordBtn;

	/**
	 * The "Users" preferences file maps each user name that logged in successfully to its login
	 * time in milliseconds, stored as a string. Its keys become the username dropdown suggestions.
	 */
	private SharedPreferences spUsers;
	private String mCurrentAccName;
	private CamApplication mCamApplication;

	private MyReceiver receive;

	/**
	 * When true, this flag shows the back arrow, hides the login and register buttons, skips
	 * WeChat auto-login and makes Back return to SSOLoginSelect.
	 */
	private boolean isChina = false;

	/**
	 * Builds the suggestion adapter lazily on the first text change, from the keys of spUsers.
	 * Once the adapter is set it is never rebuilt, so names saved during this screen's lifetime do
	 * not appear until it is recreated.
	 */
	TextWatcher mUserNameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (mUserNameInput.getAdapter() == null) {

				SharedPreferences users = spUsers;
				final String[] names = new String[users.getAll().size()];
				String[] allUserName = users.getAll().keySet()
						.toArray(new String[0]);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						SSOLoginActivity.this, R.layout.item_login_dropdown,
						allUserName);
				mUserNameInput.setAdapter(adapter);


			}

		}


		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Enables the login button and gives it the clickable background only while both
			// fields hold at least one character. Otherwise it is disabled with the greyed
			// background.
			if (isConfrimOn()){
				mLoginBtn.setBackgroundResource(R.drawable.selector_button1);
				mLoginBtn.setEnabled(true);
			}else{
				mLoginBtn.setBackgroundResource(R.drawable.img_not_click);
				mLoginBtn.setEnabled(false);
			}
		}
	};

	/**
	 * Mirrors the username watcher, so typing in either field re-evaluates the login button.
	 */
	TextWatcher mPasswordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isConfrimOn()){
				mLoginBtn.setBackgroundResource(R.drawable.selector_button1);
				mLoginBtn.setEnabled(true);
			}else{
				mLoginBtn.setBackgroundResource(R.drawable.img_not_click);
				mLoginBtn.setEnabled(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mCamApplication = (CamApplication) getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		spUsers = getSharedPreferences("Users", Context.MODE_PRIVATE);
		try {
			// Uses a 20000 ms timeout. If the server domain is not a valid URI, the exception is
			// only printed and userClient stays unset.
			userClient = new CloudTalkUserClient(new URI(
					Const.APP_SERVER_DOMAIN), "/v1", 20000);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		forgetpassword = (Button) findViewById(R.id.forgot_password);
		mUserNameInput = (AutoCompleteTextView) findViewById(R.id.username_input);
		// With a threshold of 13, suggestions drop down only after at least 13 characters have
		// been typed.
		mUserNameInput.setThreshold(13);
		mUserNameInput.addTextChangedListener(mUserNameWatcher);
		mPasswordInput = (EditText) findViewById(R.id.password_input);
		mPasswordInput.addTextChangedListener(mPasswordWatcher);
		mLoginBtn = (Button) findViewById(R.id.login_btn);
		// Starts disabled. The two watchers enable it once both fields have text.
		mLoginBtn.setEnabled(false);
		btn_back = (ImageView) findViewById(R.id.btn_back);

		// Registered here and unregistered in onDestroy, so a FINISH_LOGIN broadcast from another
		// screen can close this activity while it exists.
		IntentFilter filter = new IntentFilter();
		filter.addAction("FINISH_LOGIN");
		receive = new MyReceiver();
		registerReceiver(receive, filter);

		if (isChina){
			btn_back.setVisibility(View.VISIBLE);
		}

		mUserNameInput.setHint(getString(R.string.please_enter_your_phone_number));

		forgetpassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SSOLoginActivity.this,
						SSOSmsForgotPassword.class);
				intent.putExtra("type", "phone");
				SSOLoginActivity.this.startActivity(intent);
			}
		});

		mLoginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A second tap while a login is running falls to the else branch and only shows
				// the in-progress toast.
				if(!isClick){
					isClick = true;
					// When offline, this shows the network settings dialog and clears isClick at
					// once, because no worker thread will clear it later.
					if(Utils.isNetworkAvailable(SSOLoginActivity.this)){
						mCurrentAccName = mUserNameInput.getText().toString();
						String password = mPasswordInput.getText().toString();
						TApplication.Password = password;

						// These checks trim the input, unlike isConfrimOn. A field holding only
						// spaces therefore enables the button but is rejected here: the guard is
						// cleared and no message is shown.
						if(!isLoginAccountValid(SSOLoginActivity.this,mCurrentAccName)){
							isClick = false;
							return;
						}

						if(!isLoginPasswordValid(SSOLoginActivity.this,password)){
							isClick = false;
							return;
						}

						// The login makes blocking network calls, so it runs off the main thread.
						// Results reach the UI through toastString and the handlers.
						Thread t = new Thread(doLogin);
						t.start();


					}else{
						Utils.showNetworkSettingDialog(SSOLoginActivity.this,null);
						isClick = false;
					}
				}else{
					// Shows an in-progress message and does not clear isClick.
					toastString2("正在尝试登入中，请稍候");
				}
			}

		});

		mRegisterBtn = (Button) findViewById(R.id.goto_regist_img);
		mRegisterBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(SSOLoginActivity.this,
						SSOSmsPhoneActivity.class);
				SSOLoginActivity.this.startActivity(i);
			}
		});

		// Log in again with the saved OAuth type, showing a progress dialog
		if (prefs.getString("pref_app_oauth", "").equals("google")) {
			ProgressDialog mDialog = new ProgressDialog(this);
			dialog = ProgressDialog.show(SSOLoginActivity.this,
					getString(R.string.google_login_title),
					getString(R.string.login_loading));
			// An empty code makes LoginByElse rely only on the stored device uid, signature and
			// sid to restore the session. The progress dialog stays up until a failure path or
			// onDestroy dismisses it.
			LoginByElse("google", "");
		} else if (prefs.getString("pref_app_oauth", "").equals("facebook")) {
			ProgressDialog mDialog = new ProgressDialog(this);
			dialog = ProgressDialog.show(SSOLoginActivity.this,
					getString(R.string.facebook_login_title),
					getString(R.string.login_loading));
			LoginByElse("facebook", "");
		} else if (prefs.getString("pref_app_oauth", "").equals("QQ")) {
			ProgressDialog mDialog = new ProgressDialog(this);
			dialog = ProgressDialog.show(SSOLoginActivity.this,
					getString(R.string.qq_login_title),
					getString(R.string.login_loading));
			LoginByElse("QQ", "");
		} else if (prefs.getString("pref_app_oauth", "").equals("微信") || prefs.getString("pref_app_oauth", "").equals("WeChat")) {
			if (!isChina){
				String WeChatCode = prefs.getString("pref_wechat_code", "");
				if (!WeChatCode.equals("")) {
					dialog = ProgressDialog.show(SSOLoginActivity.this,
							getString(R.string.wechat_login_title),
							getString(R.string.login_loading));
					LoginByElse("WeChat", WeChatCode);
				}
			}
		}

		initDeleteBtns();

		if (isChina){
			mLoginBtn.setVisibility(View.GONE);
			mRegisterBtn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Posts to the UI thread so worker threads can call it. The message is the same whatever type
	 * is passed.
	 */
	private void pleaseInput(final String type) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SSOLoginActivity.this, getString(R.string.input_complete_phone_msg),Toast.LENGTH_LONG).show();
			}
		});
	}


	/**
	 * Unregisters the receiver that onCreate registered and dismisses any progress dialog still
	 * shown, so it does not outlive the window.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receive);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity. When isChina is set, the selection
		// screen is also opened and the incoming ShareID is passed on to it.
		super.onBackPressed();

		if(isChina){
			String shareID = "";
			try {
				shareID = getIntent().getStringExtra("ShareID");
			} catch (Exception e) {
			}
			Intent i = new Intent(SSOLoginActivity.this,SSOLoginSelect.class);
			i.putExtra("ShareID", shareID);
			SSOLoginActivity.this.startActivity(i);
			finish();
		}

	}

	/**
	 * On first launch both onCreate and onResume run. The dialog check stops a second WeChat login
	 * when onCreate has already shown a progress dialog and started one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!isChina){
			String WeChatCode = prefs.getString("pref_wechat_code", "");
			if (!WeChatCode.equals("") && !isChina
					&& (dialog == null || !dialog.isShowing())) {
				ProgressDialog mDialog = new ProgressDialog(this);
				dialog = ProgressDialog
						.show(SSOLoginActivity.this, getString(R.string.wechat_login_title),
								getString(R.string.login_loading)
								);
				LoginByElse("WeChat", WeChatCode);
			}
		}
	}

	public void onBack(View v) {
		onBackPressed();
	}

	/**
	 * The button's selected state tracks whether the password is visible. The cursor is moved to
	 * the end after each swap because changing the transformation method resets the selection.
	 */
	private void initDeleteBtns() {
		mShowPasswordBtn = findViewById(R.id.show_password_btn);
		mShowPasswordBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mShowPasswordBtn.isSelected()) {
					mPasswordInput
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					mShowPasswordBtn.setSelected(false);
					mPasswordInput.setSelection(mPasswordInput.getText()
							.length());
				} else {
					mShowPasswordBtn.setSelected(true);
					mPasswordInput
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
					mPasswordInput.setSelection(mPasswordInput.getText()
							.length());
				}
			}
		});
	}

	/**
	 * Passes every argument straight to the user client and returns its JSON reply. A reply
	 * holding "code" means failure, and one holding "token" means success. Failures to reach the
	 * server surface as CloudTalkException.
	 */
	public JSONObject login2(String uid, String signature, String oauth,
			String sid, String user, String pwd, String code, int product,
			String timezone) throws CloudTalkException {

		return userClient.login2(uid, signature, oauth, sid, user, pwd, code,
				product, timezone);
	}

	public String getDispatchServerUrl(String svr) {
		String url = traficManagerUrl + "/v1/NodeServer?type=" + svr;
		return get(url);
	}

	/**
	 * Returns the body text only for an HTTP 200 reply with an entity. Other status codes give an
	 * empty string, as do exceptions after getTrafficManagerFail is scheduled. The connection
	 * manager is shut down in every case.
	 */
	public String get(String url) {
		String result = "";
		HttpClient httpClient = null;
		try {
			HttpGet httpGet = new HttpGet(url);
			httpClient = new DefaultHttpClient();
			// httClient.execute()里指定HttpRequest对象，就会自动执行请求、接收返回 ，而不需要像java．net那样，
			// 建立HttpURLConnection对象、open()、建立流、写数据、读数据等繁杂的操作。
			HttpResponse response = httpClient.execute(httpGet);
			// 收到response可以转换成HttpEntity来读取数据， Entity 为实体的意思
			HttpEntity resEntity = response.getEntity();

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					&& resEntity != null) {
				result = EntityUtils.toString(resEntity);
			}

			Log.d("SSOLoginActivity",
					"trafic manager message server response code: "
							+ response.getStatusLine().getStatusCode());

		} catch (Exception e) {
			e.printStackTrace();
			getTrafficManagerFail("get message server fail");
			result = "";
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Clears the guard, then opens the main screen with the incoming ShareID. If reading the extra
	 * or that call throws, it falls back to the one-argument startMainActivity.
	 */
	private void startActivityWithType(final String type) {
		isClick = false;
		try{
			String shareID = getIntent().getStringExtra("ShareID");
			startMainActivity(shareID,type);
		}catch(Exception e){
			startMainActivity(type);
		}
	}

	/**
	 * Runs on the login worker thread because it performs a blocking GET. The main activity opens
	 * only after a non-empty messaging-server reply has been stored through setMessageSvr.
	 */
	private void connToTraficManager(final String type){
		if (traficManagerUrl.equals("")) {
			Log.i("P2P", "connToTraficManager traficManagerUrl==null");

			getTrafficManagerFail("get message server url fail");
		} else {
			String result = getDispatchServerUrl("message");
			if (result.equals("")) {
				Log.i("P2P", "connToTraficManager DispatchServerUrl fail");
				getTrafficManagerFail("get message server url fail");
			} else {
				setMessageSvr(result);
				startActivityWithType(type);
			}
		}
	}

	/**
	 * Expects a JSON object with "url" and "name". Both are read before anything is written, so
	 * unparsable text or a missing key leaves the stored messaging server unchanged.
	 */
	private void setMessageSvr(String url) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(url);
		} catch (JSONException e1) {
			e1.printStackTrace();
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
	 * The handler field was created on the main thread, so the toast, data erase and dialog
	 * dismissal run there about 20 ms later. isClick is cleared at once on the calling thread.
	 */
	private void getTrafficManagerFail(final String step) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SSOLoginActivity.this,
						"Traffic Manager setting Fail in " + step,
						Toast.LENGTH_SHORT).show();
				eraseAccountData();
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}, 20);
		isClick = false;
	}

	/**
	 * Clears the token and the saved OAuth type, account, WeChat code and sid. The next onCreate
	 * or onResume therefore starts no automatic re-login.
	 */
	private void eraseAccountData() {
		AccUtil.getInstance(SSOLoginActivity.this).removeUserToken();
		prefs.edit().putString("pref_wechat_code", "").commit();
		prefs.edit().putString("pref_app_oauth", "").commit();
		prefs.edit().putString("pref_app_account", "").commit();
		prefs.edit().putString("pref_wechat_code", "").commit();
		prefs.edit().putString("pref_app_sid", "").commit();
	}

	/**
	 * Runs the OAuth login on its own thread. A missing device uid fails immediately, because
	 * login2 needs it to identify the device.
	 */
	private void LoginByElse(final String type, final String code) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					final String app_uid = prefs.getString(
							"pref_app_device_uid", "");
					if (app_uid.equals("")) {
						toastString(getString(R.string.login_fail));
						disableWebView();
						if (dialog != null) {
							dialog.dismiss();
						}
					} else {
						JSONObject data = login2(
								app_uid,
								prefs.getString("pref_app_signature", ""),
								type,
								prefs.getString("pref_app_sid", ""),
								"",
								"",
								code,
								Const.ProjectMode,
								getTimeZone());


					if (data.has("code")) {
						int code = 0;
						try {
							code = data.getInt("code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Error codes are mapped by range. For example, 15 gives the verify-failed
						// message, 19, 22 or 26 the fetch-failed one, 23 or 24 the create-failed
						// one, and 1, 2 and 48 their own messages. Any other code gives the
						// generic failure.
						if (code <= 17 && code >= 11) {
							toastString(getString(R.string.failed_to_verify_oauth_account));
						} else if (code <= 20 && code >= 18 || code == 22
								|| code == 26) {
							toastString(getString(R.string.failed_to_get_oauth_account));
						} else if (code == 23 || code == 24) {
							toastString(getString(R.string.failed_to_create_oauth_account));
						} else {
							switch (code) {
							case 1:
								toastString(getString(R.string.user_not_found));
								break;
							case 2:
								toastString(getString(R.string.invalid_password));
								break;
							case 48:
								toastString(getString(R.string.invalid_account_status));
								break;
							default:
								toastString(getString(R.string.login_fail));
								break;
							}
						}
					} else if (data.has("code")) {
						int code = 0;
						try {
							code = data.getInt("code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (code <= 17 && code >= 11) {
							toastString(getString(R.string.failed_to_verify_oauth_account));
						} else if (code <= 20 && code >= 18 || code == 22
								|| code == 26) {
							toastString(getString(R.string.failed_to_get_oauth_account));
						} else if (code == 23 || code == 24) {
							toastString(getString(R.string.failed_to_create_oauth_account));
						} else {
							switch (code) {
							case 1:
								toastString(getString(R.string.user_not_found));
								break;
							case 2:
								toastString(getString(R.string.invalid_password));
								break;
							case 48:
								toastString(getString(R.string.invalid_account_status));
								break;
							default:
								toastString(getString(R.string.login_fail));
								break;
							}
						}
					} else if (data.has("token")) {
						// A successful OAuth login clears the saved password-login account and
						// password.
						prefs.edit().putString("pref_app_account", "").commit();
						prefs.edit().putString("pref_app_password", "")
								.commit();
						if (!mUserNameInput.getText().toString().trim()
								.equals("")) {
							spUsers.edit()
									.putString(
											mUserNameInput.getText().toString()
													.trim(),
											(System.currentTimeMillis()) + "")
									.commit();
						}
						try {
							prefs.edit()
									.putString("pref_app_token",
											data.getString("token")).commit();
							prefs.edit()
									.putString("pref_app_relay_token",
											data.getString("token")).commit();
							prefs.edit()
									.putString("pref_app_messaging_token",
											data.getString("token")).commit();
							if (type.equals("WeChat")) {
								// A WeChat login stores the localized WeChat title as the OAuth
								// type. Other types store the type string unchanged.
								AccUtil.getInstance(SSOLoginActivity.this)
										.setUserInfo(
												data.getString("sid"),
												getString(
														R.string.wechat_title));
								prefs.edit()
										.putString("pref_app_oauth",
												getString(R.string.wechat_title))
										.commit();
							} else {
								AccUtil.getInstance(SSOLoginActivity.this)
										.setUserInfo(data.getString("sid"),
												type);
								prefs.edit().putString("pref_app_oauth", type)
										.commit();
							}
							prefs.edit()
									.putString("pref_app_sid",
											data.getString("sid")).commit();
							// The reply must include location.address. If it is missing, the
							// JSONException branch reports a login failure after the token and sid
							// are already saved.
							JSONObject location = data.getJSONObject("location");
							prefs.edit().putString("pref_app_location", location.getString("address")).commit();

							// Makes a blocking network call, which works here only because this
							// code runs on the worker thread. The token and sid must already be
							// saved, since getShareID reads them from preferences.
							getShareID();
							mCamApplication.setCamApplicationExit(false);

							JSONArray servers = data.getJSONArray("servers");
							for (int i = 0; i < servers.length(); i++) {
								final JSONObject o = servers.getJSONObject(i);
								if (o.get("type").equals("Push")) {
									final String pushSvrUrl = (String) o
											.get("url");
									final String[] urlSplit = pushSvrUrl
											.split(":");
									Const.DATA_SERVER_DOMAIN = urlSplit[1]
											.replace("//", "");
									if (urlSplit.length >= 3) {
										Const.DATA_SERVER_PORT = Integer
												.valueOf(urlSplit[2]);
									} else
										Const.DATA_SERVER_PORT = 80;
								} else if (o.get("type").equals("TM")) {
									final String mTMSvrUrl = (String) o
											.get("url");
									traficManagerUrl = mTMSvrUrl;
								} else if (o.get("type").equals("P2P")) {
									final String mP2PSvrUrl = (String) o
											.get("ip_address");
									final String[] urlSpit = mP2PSvrUrl
											.split(":");
									prefs.edit()
											.putString("pref_p2p_server_url",
													urlSpit[0]).commit();
									prefs.edit()
											.putInt("pref_p2p_server_url_port",
													Integer.valueOf(urlSpit[1]))
											.commit();
								}
							}

							// This call opens the main activity only once the messaging server is
							// known. On failure it erases account data instead.
							connToTraficManager(type);

						} catch (JSONException e) {
							e.printStackTrace();
							toastString(getString(R.string.login_fail));
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					} else {
						toastString(getString(R.string.login_fail));
						disableWebView();
						if (dialog != null) {
							dialog.dismiss();
						}
					}

				 }
				} catch (CloudTalkException e) {
					e.printStackTrace();
					// A timeout is told apart from other failures only by the word "timeout" in
					// the exception message, compared in lower case.
					if (e.getMessage().toLowerCase().contains("timeout")) {
						toastString(getString(R.string.login_timeout));
					} else {
						toastString(getString(R.string.login_fail));
					}
					disableWebView();
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			};
		});
		thread.start();
	}

	/**
	 * Unlike toastString, this leaves isClick unchanged, so the pending login stays guarded.
	 */
	private void toastString2(final String msg){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SSOLoginActivity.this,msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Posts the toast to the main looper so worker threads can call it, and clears isClick. Each
	 * failure message also ends the attempt.
	 */
	private void toastString(final String msg) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SSOLoginActivity.this,msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
		isClick = false;
	}

	/**
	 * Hides the OAuth web view on the main thread if showWebView has created it.
	 */
	private void disableWebView() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					mWebView.setVisibility(View.GONE);
				}

			}
		});

	}

	/**
	 * Offers two choices: go on with the web session already saved, or clear all WebView cookies
	 * first so a different account can sign in on the provider page.
	 */
	private void showLoginDialog(final String type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflter = LayoutInflater.from(this);
		final View linear = inflter.inflate(R.layout.dialog_login, null);
		builder.setView(linear);

		Button account_orig = (Button) linear.findViewById(R.id.account_orig);
		Button account_new = (Button) linear.findViewById(R.id.account_new);

		builder.setTitle(type + " " + getString(R.string.account_login_title));

		final Dialog dialog = builder.create();
		dialog.show();

		account_orig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebView(type);
				dialog.dismiss();

			}
		});

		account_new.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cookies must be removed and synced before the page loads. Otherwise the provider
				// would sign the previous account in again.
				CookieSyncManager.createInstance(SSOLoginActivity.this
						.getBaseContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				CookieSyncManager.getInstance().sync();

				showWebView(type);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Builds the provider login URL from the type and the device uid. An unknown type leaves the
	 * URL empty.
	 */
	private void showWebView(final String type) {
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		String url = "";

		if (type.equals("google")) {
			url = Const.APP_SERVER_DOMAIN + "/v1/glogin?uid="
					+ prefs.getString("pref_app_device_uid", "");
		} else if (type.equals("facebook")) {
			url = Const.APP_SERVER_DOMAIN + "/v1/flogin?uid="
					+ prefs.getString("pref_app_device_uid", "");
		} else if (type.equals("QQ")) {
			url = Const.APP_SERVER_DOMAIN + "/v1/qqlogin?uid="
					+ prefs.getString("pref_app_device_uid", "");
		} else if (type.equals("WeChat")) {
			url = Const.APP_SERVER_DOMAIN + "/v1/wechatlogin?uid="
					+ prefs.getString("pref_app_device_uid", "");
		}
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Every page that finishes loading with a "code" query parameter is taken as the
				// OAuth result and passed to LoginByElse.
				Uri uri = Uri.parse(url);
				String code = uri.getQueryParameter("code");

				if (code != null) {
					LoginByElse(type, code);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
		});
	}

	/**
	 * Runs only when the launching intent carries a non-empty ShareID. It uses its own client with
	 * a 15000 ms timeout and the saved token and sid. A non-zero reply code is reported through
	 * toastError, and every exception is swallowed.
	 */
	private void getShareID() {
		try {
			String shareID = getIntent().getStringExtra("ShareID");
			if (shareID != null && !shareID.equals("")) {
				try {
					CloudTalkUserClient userClient = new CloudTalkUserClient(
							new URI(Const.APP_SERVER_DOMAIN), "/v1", 15000);
					JSONObject response = userClient.doShare2(
							prefs.getString("pref_app_token", ""),
							prefs.getString("pref_app_sid", ""), shareID);
					int code = response.getInt("code");
					if (code != 0) {
						toastError(code);
					}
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
	 * Code 322105 shows the invalid-share-id message and any other code the generic share failure.
	 * A duration of 0 is Toast.LENGTH_SHORT.
	 */
	private void toastError(final int code) {

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (code == 322105) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.share_id_invalid), 0).show();
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.share_failure), 0).show();
				}
			}
		});
	}

	/**
	 * Reports whether the package manager knows the package. NameNotFoundException is mapped to
	 * false.
	 */
	private boolean isPkgInstalled(String pkgName) {
		PackageInfo packageInfo = null;

		try {
			packageInfo = getPackageManager().getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}

		return packageInfo != null;
	}

	/**
	 * The "Z" pattern yields an offset such as "+0800" or "-0530". Slicing at 3 and 5 turns these
	 * into "GMT+08:00" and "GMT-05:30", the form login2 receives.
	 */
	private String getTimeZone() {
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		String offset = new SimpleDateFormat("Z").format(cal.getTime());
		String timeZone = "GMT" + offset.substring(0, 3) + ":"
				+ offset.substring(3, 5);
		return timeZone;
	}

	/**
	 * The argument must not be null, because trim runs first. A string of only spaces counts as
	 * empty.
	 */
	public static boolean isLoginAccountValid(Context context, String userName) {
		// account can't be empty
		if (TextUtils.isEmpty(userName.trim())) {
			return false;
		}

		return true;
	}

	/**
	 * Same rule as the account check: null is not allowed and a whitespace-only password is
	 * rejected.
	 */
	public static boolean isLoginPasswordValid(Context context, String password) {
		// password can't be empty
		if (TextUtils.isEmpty(password.trim())) {
			return false;
		}

		return true;
	}

	/**
	 * Flips only the password variation bit in the current input type, then shows the matching
	 * indicator icon. For example, text plus the password variation becomes plain text and shows
	 * the "checked" icon.
	 */
	public static void togglePassword(EditText inputView, ImageView indicator) {
		int type = inputView.getInputType();

		// toggle password
		if ((type & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
			type &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
			indicator.setImageResource(R.drawable.ic_show_password_checked);
		} else {
			type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			indicator.setImageResource(R.drawable.ic_show_password_default);
		}

		inputView.setInputType(type);
		inputView.setSelection(inputView.getText().length());
	}


	/**
	 * Checks the raw text without trimming, so a single space in each field already counts as
	 * input.
	 */
	private boolean isConfrimOn(){
		boolean bInputAccount = false;
		boolean bInputPassword = false;
		boolean result = false;
		if(!mUserNameInput.getText().toString().isEmpty())
			bInputAccount = true;

		if(!mPasswordInput.getText().toString().isEmpty())
			bInputPassword = true;

		if(bInputAccount && bInputPassword)
			result = true;

		Log.i("CTY","result:"+result);
		
		return result;
	}


	/**
	 * Re-reads the password from the field on this worker thread and sends a password login with
	 * empty OAuth type and sid. On success the saved tokens, sid and server addresses follow the
	 * same pattern as the OAuth path.
	 */
	private Runnable doLogin = new Runnable() {

		public void run() {
			final String password = mPasswordInput.getText().toString();
			try {

				Log.i("P2P","doLogin");
				JSONObject data = login2(
						prefs.getString("pref_app_device_uid", ""),
						prefs.getString("pref_app_signature", ""),
						"",
						"",
						mCurrentAccName,
						password,
						"", Const.ProjectMode,
						getTimeZone());
				Log.i("P2P","doLogin response received");
				// Runs before the reply is checked, so the attempted account name is stored under
				// "Account" even when the login fails.
				prefs.edit()
						.putString("Account",
								mCurrentAccName).commit();
				if (data.has("code")) {
					Log.i("Login", "failed");
					int code = 0;
					try {
						code = data.getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.i("P2P","doLogin code:"+code);
					switch (code) {
					case 1:
						toastString(getString(R.string.user_not_found));
						break;
					case 2:
						toastString(getString(R.string.invalid_password));
						break;
					case 48:
						toastString(getString(R.string.invalid_account_status));
						break;
					default:
						toastString(getString(R.string.login_fail));
						break;
					}
					isClick = false;
					sendLoginResult(1);
				} else if (data.has("token")) {
					// Success is reported before any preferences are written. Failure reports
					// result 1 in the branch above.
					sendLoginResult(0);
					prefs.edit()
							.putString("pref_app_account",mCurrentAccName)
							.commit();
					prefs.edit()
							.putString("pref_app_password",password)
							.commit();
					if (!mUserNameInput.getText().toString().trim().equals("")) {
						spUsers.edit()
								.putString(
										mUserNameInput.getText().toString().trim(),
										(System.currentTimeMillis()) + "").commit();
					}
					try {

						AccUtil.getInstance(SSOLoginActivity.this).setUserInfo(data.getString("sid"),mUserNameInput.getText().toString().trim());
						prefs.edit().putString("pref_app_token",data.getString("token")).commit();
						prefs.edit().putString("pref_app_relay_token",data.getString("token")).commit();
						prefs.edit().putString("pref_app_messaging_token",data.getString("token")).commit();
						prefs.edit().putString("pref_app_oauth","").commit();
						prefs.edit().putString("pref_app_sid",data.getString("sid")).commit();

						JSONArray servers = data.getJSONArray("servers");
						for (int i = 0; i < servers.length(); i++) {
							final JSONObject o = servers.getJSONObject(i);

							if (o.get("type").equals("Push")) {
								final String pushSvrUrl = (String) o
										.get("url");
								final String[] urlSplit = pushSvrUrl
										.split(":");
								Const.DATA_SERVER_DOMAIN = urlSplit[1]
										.replace("//", "");

								if (urlSplit.length >= 3) {

									Const.DATA_SERVER_PORT = Integer
											.valueOf(urlSplit[2]);
								}else{
									Const.DATA_SERVER_PORT = 80;
								}
							} else if (o.get("type").equals("TM")) {
								final String mTMSvrUrl = (String) o
										.get("url");
								traficManagerUrl = mTMSvrUrl;
							} else if (o.get("type").equals("P2P")) {
								// The password-login P2P entry is read from "url" and split on the
								// colon into host and port.
								final String mP2PSvrUrl = (String) o
										.get("url");
								final String[] urlSpit = mP2PSvrUrl
										.split(":");
								
								Log.i("VIDEO", "mP2PSvrUrl:"+mP2PSvrUrl);
								Log.i("VIDEO", "PREF_P2P_SERVER_URL:"+urlSpit[0]);
								
								prefs.edit()
										.putString("pref_p2p_server_url",
												urlSpit[0])
										.commit();
								prefs.edit()
										.putInt("pref_p2p_server_url_port",
												Integer.valueOf(urlSpit[1]))
										.commit();


							}
						}

						Log.i("P2P","doLogin connToTraficManager");
						Log.i("P2P","doLogin mCurrentAccName:"+mCurrentAccName);
						// The account name is passed as the type, so it reaches startMainActivity
						// in place of an OAuth type.
						connToTraficManager(mCurrentAccName);
						isClick = false;
						getShareID();
						mCamApplication.setCamApplicationExit(false);

					} catch (JSONException e) {
						e.printStackTrace();
						toastString(getString(R.string.login_fail));
					}
				} else {
					toastString(getString(R.string.login_fail));
					isClick = false;
				}
			} catch (CloudTalkException e) {
				e.printStackTrace();
				if (e.getMessage().toLowerCase().contains("timeout")) {
					toastString(getString(R.string.login_timeout));
				} else {
					toastString(getString(R.string.login_fail));
				}
				isClick = false;
			}
		}
	};

	/**
	 * Builds a one-record list with the account, the local timestamp in "yyyy-MM-dd HH:mm:ss"
	 * form, and a result of 0 for success or 1 for failure. LinkedHashMap keeps that key order.
	 * The list is sent with the device IMEI through the application's client agent.
	 */
	private void sendLoginResult(int result){
		SimpleDateFormat sdf;
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new LinkedHashMap<String, String>();
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timestamp = sdf.format(new Date());

		map.put("account", mCurrentAccName);
		map.put("timestamp", timestamp);
		map.put("result", String.valueOf(result));
		list.add(map);

		Log.i("sendLoginResult", "list:" + list);
		Log.i("sendLoginResult", "imei:" + DeviceUtils.getMobileImei(SSOLoginActivity.this));


		((CamApplication)getApplication()).getClientAgent().sendData(
				Const.ksDEVICETYPE, DeviceUtils.getMobileImei(SSOLoginActivity.this), 4, list);

		Log.i("sendLoginResult", "end:");
	}

	/**
	 * Finishes this activity when another screen broadcasts FINISH_LOGIN. The matching
	 * registration lives in onCreate and onDestroy.
	 */
	class MyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("FINISH_LOGIN")){
				SSOLoginActivity.this.finish();
			}
		}
	}

}
