/*
 * Lets the user pick a sign-in method. The email and phone buttons open SSOLoginActivity with a
 * type extra. The WeChat button sends an SDK auth request, and onResume later exchanges the stored
 * WeChat code for a session on a background thread. A successful login saves the token, sid, oauth
 * label and location to default SharedPreferences, reports any ShareID extra, and records the
 * push, traffic-manager and P2P endpoints. It then asks the traffic manager for the message server
 * before opening the main screen. Control runs from the LoginByElse thread to the
 * connToTraficManager thread to startActivity, and login failures toast a message and dismiss the
 * shared progress dialog.
 */
package com.VelreRel.sso;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.CamApplication;
import com.VelreRel.utils.AccUtil;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SSOLoginSelect extends AddAccountsActivity {

    private SharedPreferences     prefs;
    /**
     * Main API client with a 600000 ms timeout; it stays null if Const.APP_SERVER_DOMAIN is not a
     * valid URI.
     */
    private CloudTalkUserClient userClient;
    Button wechat_btn;
    Button email_btn;
    Button phone_btn;
    /**
     * Set from the "TM" server entry of a login response and never reset in this class, so an
     * earlier attempt's value carries over to later ones.
     */
    String traficManagerUrl = "";
    /**
     * Set just before the WeChat auth request and cleared when the login thread starts, so a
     * stored code triggers at most one login per button press.
     */
    boolean isWechatLoginNow = false;
    /**
     * Shared progress dialog, dismissed from whichever thread ends the login flow.
     */
    ProgressDialog dialog;
    private CamApplication mCamApplication;
	TextView common_title_text;
	ImageView btn_back;
	Button btn_right;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before findViewById() below, which binds the views and attaches
		// the click listeners.
		setContentView(R.layout.activity_sso_login_select);
		mCamApplication = (CamApplication) getApplication();
		findViewById();
		try {
			userClient = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", 600000);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	/**
	 * Callers run on worker threads, so the toast is posted to the main looper; 322105 gets the
	 * invalid-share-ID message and any other code the generic share failure.
	 */
	private void toastError(final int code) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(code == 322105){
					Toast.makeText(getApplicationContext(), getString(R.string.share_id_invalid), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.share_failure), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	private String getShareId(){
		String shareID = "";
		// getStringExtra returns null when the extra is absent; "" is returned only if the lookup
		// throws.
		try{ shareID = getIntent().getStringExtra("ShareID");} catch(Exception e){}
		return shareID;
	}

	private void uploadShareID(){
		try{
			String shareID = getIntent().getStringExtra("ShareID");
			if(shareID != null && !shareID.equals("")){
				try {
					// Uses its own client with a 15000 ms timeout, separate from the 600000 ms
					// field client.
					CloudTalkUserClient userClient = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", 15000);
					// Reads the token and sid that LoginByElse commits just before calling this,
					// so it must run after those writes; a non-zero "code" is shown via toastError
					// and the login flow continues.
					int ret = userClient.doShare2(prefs.getString("pref_app_token", ""), prefs.getString("pref_app_sid", ""), shareID).getInt("code");
					if(ret != 0){
						toastError(ret);
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (CloudTalkException e) {
					e.printStackTrace();
				}
			}
		}catch(Exception e){}
	}

	private boolean isPkgInstalled(String packageName) {
		PackageInfo pi = null;
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which is turned into false.
			pi = getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			pi = null;
			e.printStackTrace();
		}
		if (pi == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		String WeChatCode = prefs.getString("pref_wechat_code", "");
		// Runs only when a code is stored and the WeChat button launched the request from this
		// screen; an old code alone does not start a login.
		if(!WeChatCode.equals("") && isWechatLoginNow){
			new ProgressDialog(this);
			dialog = ProgressDialog.show(this, getString(R.string.wechat_login_title), getString(R.string.login_loading));	
			LoginByElse("WeChat",WeChatCode);
		}

	}

	private void toastString(final String msg){
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SSOLoginSelect.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void disableWebView(){
		Handler mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Performs the OAuth login off the UI thread, because login2 and the later share upload block
	 * on network calls.
	 */
	private void LoginByElse(final String loginType,final String autorizeCode){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Cleared first so a later onResume does not resend the same code.
					isWechatLoginNow = false;
					String app_uid = prefs.getString("pref_app_device_uid", "");
					if(!app_uid.equals("")){
						// user and pwd are sent empty because the authorization code stands in for
						// credentials.
						JSONObject data = login2(app_uid,
								prefs.getString("pref_app_signature", ""),
								loginType,
								prefs.getString("pref_app_sid", ""),
								"",
								"",
								autorizeCode,
								Const.ProjectMode,
								getTimeZone()
						);
						// Any response that contains "code" is handled as an error, even code 0,
						// which falls through to the default login_fail message.
						if (data.has("code")) {//code is error 
							int code = 0;
							try {
								code = data.getInt("code");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(code <= 17&& code >= 11){	
								toastString(getString(R.string.failed_to_verify_oauth_account));
							}else if(code <= 20 && code >= 18 || code == 22 || code == 26){
								toastString(getString(R.string.failed_to_get_oauth_account));
							}else if(code == 23 || code == 24){
								toastString(getString(R.string.failed_to_create_oauth_account));
							}else if(code == 48){
								toastString(getString(R.string.invalid_account_status));
							}else{
								switch(code){
								case 1:
									toastString(getString(R.string.user_not_found));
									break;
								case 2:
									toastString(getString(R.string.invalid_password));
									break;
								default:
									toastString(getString(R.string.login_fail));
								}
							}
							if(dialog!=null){dialog.dismiss();}

						} else {
							if (data.has("token")) {
								// Clears stored email or phone credentials, since the session now
								// comes from OAuth.
								prefs.edit().putString("pref_app_account", "").commit();
								prefs.edit().putString("pref_app_password", "").commit();
								try {
									// The same token is stored under the app, relay and messaging
									// keys.
									prefs.edit().putString("pref_app_token", data.getString("token")).commit();
									prefs.edit().putString("pref_app_relay_token", data.getString("token")).commit();
									prefs.edit().putString("pref_app_messaging_token", data.getString("token")).commit();
									if(loginType.equals("WeChat")){
										// WeChat logins store the localized wechat_title string as
										// the oauth label, not the literal "WeChat".
										AccUtil.getInstance(SSOLoginSelect.this).setUserInfo(data.getString("sid"), getString(R.string.wechat_title));
										prefs.edit().putString("pref_app_oauth", getString(R.string.wechat_title)).commit();
									}else{
										AccUtil.getInstance(SSOLoginSelect.this).setUserInfo(data.getString("sid"), loginType);
										prefs.edit().putString("pref_app_oauth", loginType).commit();
									}
									prefs.edit().putString("pref_app_sid", data.getString("sid")).commit();
									JSONObject location = data.getJSONObject("location");
									prefs.edit().putString("pref_app_location", location.getString("address")).commit();
									JSONArray array = data.getJSONArray("cameras");
									for(int i = 0;i< array.length();i++){
										JSONObject cameraJSONObject = array.getJSONObject(i);
									}

									uploadShareID();
									mCamApplication.setCamApplicationExit(false);
									JSONArray servers = null;
									try {
										// A missing "servers" array throws JSONException, which
										// ends the flow with login_fail.
										servers = data.getJSONArray("servers");
										for(int i = 0;i<servers.length();i++){
											JSONObject obj = servers.getJSONObject(i);

											if(obj.get("type").equals("Push")){
												String pushSvrUrl = (String)obj.get("url");
												String[] urlSplit = pushSvrUrl.split(":");
												Const.DATA_SERVER_DOMAIN = urlSplit[1].replace("//", "");
												Const.DATA_SERVER_PORT = urlSplit.length >= 3 ? Integer.valueOf(urlSplit[2]) : 80;
											}else if(obj.get("type").equals("TM")){
												String mTMSvrUrl = (String)obj.get("url");
												traficManagerUrl = mTMSvrUrl;
											}else if(obj.get("type").equals("P2P")){
												String mP2PSvrUrl = (String)obj.get("url");
												// The P2P entry is split as host:port, with index 0
												// as host and index 1 as port, so a scheme prefix
												// would shift these parts.
												String[] urlSpit = mP2PSvrUrl.split(":");
												prefs.edit().putString("pref_p2p_server_url", urlSpit[0]).commit();
												prefs.edit().putInt("pref_p2p_server_url_port", Integer.valueOf(urlSpit[1])).commit();
											}
										}
										// refresh traffic manager server url
										connToTraficManager(loginType);
										try{
											String shareID = getIntent().getStringExtra("ShareID");
											if(loginType.equals("WeChat")){
												Locale locale = getResources().getConfiguration().locale;
												String country = locale.getCountry();
												if (country.equals("CN") || country.equals("TW")) {
													
												}else{
												
												}
											}
										}catch(Exception e){
											if(loginType.equals("WeChat")){
												Locale locale = getResources().getConfiguration().locale;
												String country = locale.getCountry();
												if (country.equals("CN") || country.equals("TW")) {

												}else{

												}
											}
										}				 
									} catch (JSONException e1) {
										e1.printStackTrace();
										toastString(getString(R.string.login_fail));
										if(dialog!=null){dialog.dismiss();}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									toastString(getString(R.string.login_fail));
									if(dialog!=null){dialog.dismiss();}
								}	
							}else {
								toastString(getString(R.string.login_fail));
								disableWebView();
								if(dialog!=null){dialog.dismiss();}	
							}
						}      	
					}else{//app_uid.equals("")
						toastString(getString(R.string.login_fail));
						if(dialog!=null){dialog.dismiss();}
					}
				} catch (CloudTalkException e) {
					e.printStackTrace();
					if(e.getMessage().toLowerCase().contains("timeout")){
						toastString(getString(R.string.login_timeout));
					}else
						toastString(getString(R.string.login_fail));
					disableWebView();
					if(dialog!=null){dialog.dismiss();}	
				}}});
		thread.start();
	}
	/**
	 * Thin wrapper over the client call; CloudTalkException propagates to LoginByElse, which
	 * checks its message for "timeout".
	 */
	public JSONObject login2(final String uid, final String signature,
			final String oauth, final String sid, final String user,
			final String pwd, final String code, final int product, final String timezone) throws CloudTalkException{

		return userClient.login2(uid, signature,
				oauth, sid, user,
				pwd, code, product, timezone);
	}

	private void connToTraficManager(final String loginType){
		// With no TM entry in the response the login cannot finish, so it fails here.
		if(!traficManagerUrl.equals("")){
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					String result = getDispatchServerUrl("message");
					// The dialog is dismissed before the result is checked, so it closes on both
					// outcomes.
					if(dialog!=null){dialog.dismiss();}
					if(result.equals("")){
						getTrafficManagerFail("get message server url fail");
					}else{
						setMessageSvr(result);
						startActivity(loginType);
					}
				}
			});
			t.start();
		}else{
			toastString(getString(R.string.login_fail));
			if(dialog!=null){dialog.dismiss();}
		}
	}

	/**
	 * Same name as Activity.startActivity but takes a login type; it forwards the ShareID extra to
	 * startMainActivity and closes this screen. If reading the extra throws, "" is passed instead.
	 */
	private void startActivity(String loginType){

		String shareID = "";
		try{
			shareID = getIntent().getStringExtra("ShareID");
			startMainActivity(shareID,loginType);
		}catch(Exception e){
			startMainActivity(shareID,loginType);
		}
		finish();
	}

	/**
	 * Expects a JSON object with "url" and "name". A body that does not parse leaves the stored
	 * messaging server unchanged, and the caller still opens the main screen.
	 */
	private void setMessageSvr(String url){
		JSONObject obj = null;
		try {
			obj = new JSONObject(url);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (null != obj) {
			try {
				String msgurl = obj.getString("url");
				String msgName = obj.getString("name");
				prefs.edit().putString("pref_app_messaging_server", msgName).commit();
				prefs.edit().putString("pref_app_messaging_url", msgurl).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void getTrafficManagerFail(final String step){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SSOLoginSelect.this, "Traffic Manager setting Fail in "+step, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Builds a request of the form traficManagerUrl/v1/NodeServer?type=message.
	 */
	public String getDispatchServerUrl(String svr){
		String result = "";
		result = get(traficManagerUrl+"/v1/NodeServer?type="+svr);
		return result;
	}

	/**
	 * Returns the response body only for HTTP 200 with an entity; any other status, or any
	 * exception, yields "". Each call uses a new client whose connection manager is shut down in
	 * finally.
	 */
	public String get(String url) {

		String result="";
		HttpGet request = null;
		HttpResponse response;
		HttpClient client = null;
		try{
			request = new HttpGet(url);
			client = new DefaultHttpClient();
			response = client.execute(request);
			HttpEntity resEntity = response.getEntity();
			if(response.getStatusLine().getStatusCode()==200){
				if(resEntity != null){
					result = EntityUtils.toString(resEntity);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result = "";
		}
		finally{
			if(client != null){
				client.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * Returns false, so each button takes its fresh-login branch rather than the SSOLoginConfirm
	 * one.
	 */
	private boolean isLoginBefore(){
		return false;
	}

	private boolean isWechatLogin(){
		// Compares the stored oauth label against two fixed strings.
		return prefs.getString("pref_app_oauth", "").equals("微信") || prefs.getString("pref_app_oauth", "").equals("WeChat");
	}
	
	private String getTimeZone(){
	    Calendar cal = Calendar.getInstance(Locale.getDefault());
	    String offset = new SimpleDateFormat("Z").format(cal.getTime());
	    // The "Z" pattern yields a sign plus four digits, so "+0800" becomes "GMT+08:00" and
	    // "-0530" becomes "GMT-05:30".
	    return "GMT"+offset.substring(0, 3)+":"+offset.substring(3, 5);
	}


	/**
	 * Private no-argument overload of the Activity method; it binds the views, hides the back and
	 * right buttons, and attaches the three click listeners.
	 */
	private void findViewById(){
		wechat_btn = (Button) findViewById(R.id.login_wechat_btn);
		email_btn = (Button) findViewById(R.id.login_email_btn);
		phone_btn = (Button) findViewById(R.id.login_phone_btn);
		common_title_text = (TextView)findViewById(R.id.common_title_text);
		common_title_text.setText(getString(R.string.app_name));
		btn_back = (ImageView)findViewById(R.id.btn_back);
		btn_back.setVisibility(View.GONE);
		btn_right = (Button)findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		
		
		wechat_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// check whether the device has WeChat installed
	
				if(isPkgInstalled("com.tencent.mm")){
					if(isLoginBefore()){
						Intent i = new Intent(SSOLoginSelect.this, SSOLoginConfirm.class);
						
						i.putExtra("ShareID", getShareId());
						startActivity(i);
						finish();
					}else{
						// Set before the request so that onResume, on returning from WeChat, uses
						// the stored code to log in.
						isWechatLoginNow = true;
						IWXAPI api = WXAPIFactory.createWXAPI(SSOLoginSelect.this, "YOUR_WECHAT_APP_ID");
						SendAuth.Req req = new SendAuth.Req();
						req.scope = "snsapi_userinfo";
						req.state = "YOUR_WECHAT_APP_ID";
						api.sendReq(req);
					}
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.wechat_setup), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		email_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isLoginBefore()){
					Intent i = new Intent(SSOLoginSelect.this, SSOLoginConfirm.class);
					i.putExtra("ShareID", getShareId());
					startActivity(i);
					finish();
				}else{
					Intent i = new Intent(SSOLoginSelect.this, SSOLoginActivity.class);
					// The "type" extra tells SSOLoginActivity which identifier to ask for; the
					// ShareID extra is passed on so it survives the handoff.
					i.putExtra("type", "email");
					i.putExtra("ShareID", getShareId());
					startActivity(i);
					finish();
				}
			}
		});
		
		phone_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isLoginBefore()){
					Intent i = new Intent(SSOLoginSelect.this, SSOLoginConfirm.class);
					i.putExtra("ShareID", getShareId());
					startActivity(i);
					finish();
				}else{
					Intent i = new Intent(SSOLoginSelect.this, SSOLoginActivity.class);
					i.putExtra("type", "phone");
					i.putExtra("ShareID", getShareId());
					startActivity(i);
					finish();
				}
			}
		});
	}
}
