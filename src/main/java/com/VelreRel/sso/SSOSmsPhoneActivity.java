/*
 * Handles sign-up with a phone number. The user enters a phone number and requests an SMS
 * verification code, then enters a password, its confirmation and the code, and submits. The
 * verify and register requests run on worker threads through userClient. The success and fail
 * helpers post toasts and release the isVerifyClick and isClick guards that block repeated taps. A
 * successful registration opens a dialog whose button starts doLogin. doLogin stores the token,
 * sid and server addresses in the default preferences, asks the traffic manager for a message
 * server and opens the main activity. A 60-second timer keeps the code button disabled between
 * requests.
 */
package com.VelreRel.sso;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.AgreementActivity;
import com.VelreRel.CamApplication;
import com.VelreRel.utils.AccUtil;
import com.me.renvidex.utility.DeviceUtils;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.me.renvidex.utility.StringUtils;
import com.me.renvidex.utility.ToastUtils;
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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SSOSmsPhoneActivity extends AddAccountsActivity {
	
	TextView  tvAgreement;
	
	/**
	 * Set from the "TM" entry of the login response's servers array; while it is still empty,
	 * connToTraficManager stops and reports a failure.
	 */
	private String traficManagerUrl = "";
	/**
	 * Activities are created on the main thread, so runnables posted here from worker threads run
	 * on the UI thread.
	 */
	private Handler h = new Handler();
	private ImageButton mShowPasswordBtn1,mShowPasswordBtn2;
	private CamApplication mCamApplication;
	/**
	 * True from a register tap until registration fails or the post-register login finishes; while
	 * true, further taps on regist_btn2 only show a wait toast.
	 */
	boolean isClick = false;
	boolean isGetVerifyCode = false;
	
	EditText phone, pwd, again_pwd, code;
	Button verify_btn, regist_btn, regist_btn2;
	
	/**
	 * Built in onCreate; if the server domain is not a valid URI the exception is only printed and
	 * this stays null.
	 */
	private CloudTalkUserClient userClient;
	private SharedPreferences prefs, spUsers;
	private ImageView ivLine;
	private TextView tvTitle, tvHint1, tvHint2, tvUpdate, tvCancle, tvConfirm;
	private RelativeLayout rlLayout1, rlLayout2, rlLayout3;
	
	private ImageButton ibChooseAgree;
	
	/**
	 * Shared by countDownInSecond and checkTime; it is null whenever no countdown is running.
	 */
	private Timer mTimer;
	
	/**
	 * Used only by getTrafficManagerFail; like h, it posts to the main thread.
	 */
	Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registered);
		
		mCamApplication = (CamApplication) getApplication();
		
		findViewById();
		
		try {
			userClient = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", 15000);
		} catch (URISyntaxException e3) {
			e3.printStackTrace();
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The "Users" file maps each phone number that logged in to its last login time in
		// milliseconds (see doLogin).
		spUsers = getSharedPreferences("Users", Context.MODE_PRIVATE);
		
		verify_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				
				// isVerifyClick stays true until verifySuccess or verifyFail runs, so taps during
				// a request are ignored.
				if(!isVerifyClick){
					isVerifyClick = true;
						// Only the length is checked, and it must be exactly 11 characters; a
						// 10-character entry fails here and verifyFail releases the guard.
						if(phone.getText().length() != 11) {
							verifyFail(getString(R.string.input_complete_phone_msg), v);
							return;
						}
						
						// The network call must not run on the UI thread; every outcome ends in
						// verifySuccess or verifyFail, which post their toast through h.
						new Thread()
						{
							public void run()
							{
								super.run();
								try{
									// The device uid comes from preferences, with an empty string
									// if it was never stored.
									JSONObject obj = phoneVerify(phone.getText().toString(),prefs.getString("pref_app_device_uid", ""));
									if(obj != null)
									{
										try {
											int response = obj.getInt("response");
											Log.i("REG", "response:"+response);
											// Only 200 starts the countdown. The two listed codes
											// get specific messages, and any other code, a parse
											// failure or a null reply gets the generic message.
											if (response == 200) {
												countDownInSecond();
												verifySuccess(getString(R.string.check_phone_code), v);
												
											}else if(response == 336102){
								            	verifyFail(getString(R.string.invalid_phone_number), v);
												
											}else if(response == 336103){
								            	verifyFail(getString(R.string.registered_phone_number), v);
												
								            }else{
								            	verifyFail(getString(R.string.get_verify_fail), v);
								            }
											
										} catch (JSONException e) {
											e.printStackTrace();
											verifyFail(getString(R.string.get_verify_fail), v);
											
										}
									}else {
										verifyFail(getString(R.string.get_verify_fail), v);
									}
									
								} catch (CloudTalkException e) {
									e.printStackTrace();
									verifyFail(getString(R.string.get_verify_fail), v);
								}
								
							}
						}.start();
					
				}				
			
			}
		});
		
		
		regist_btn2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// A second tap while a request is in flight returns at once, after a short delayed
				// toast.
				if(isClick){
			        h.postDelayed(new Runnable() {
			   		    @Override
			   		    public void run() {
			   		    	ToastUtils.showToast(SSOSmsPhoneActivity.this, "注册中请稍候", 1000L, v);
			   		    } 
					}, 20);
					
					return;
				}
				
				isClick = true;
				
        		Log.i("TAG", "--------------------------------------------------------"+StringUtils.isLettersAndDigits(pwd.getText().toString()));
				
				new Thread()
				{
					public void run()
					{
						super.run();
						
						// The checks run in a fixed order and the first failure wins, resetting
						// isClick through registerFail; for example "abc 12" is rejected for the
						// space before its length is checked.
						if(pwd.getText().toString().contains(" ")){
							registerFail(getString(R.string.passward_can_not_input_empty_string), v);
							return;
						}
						
						if(pwd.getText().toString().length() < 6){
							registerFail(getString(R.string.please_input_at_least_6_character), v);
							return;
						}
						
						if(! pwd.getText().toString().equals(again_pwd.getText().toString())){
							registerFail(getString(R.string.password_not_consistent), v);
							return;
						}
						
						// The code only needs at least 6 characters here; whether it matches is
						// decided by the server.
						if(code.getText().toString().length() < 6){
							registerFail(getString(R.string.input_complete_verify_code), v);
							return;
						}

						if(!StringUtils.isLettersAndDigits(pwd.getText().toString())){
							registerFail(getString(R.string.passward_can_not_input), v);
							return;
						}
						
						if(!StringUtils.isLettersAndDigits(again_pwd.getText().toString())){
							registerFail(getString(R.string.passward_can_not_input), v);
							return;
						}
						
						try{
							JSONObject obj = phoneRegister(phone.getText().toString(), pwd.getText().toString(), prefs.getString("pref_app_device_uid", ""), 
									code.getText().toString());
							if(obj != null)
							{
								try {
									int response = obj.getInt("response");
									Log.i("REGI", "response:"+response);
									// The dialog must be built on the UI thread. isClick stays
									// true until the user taps the dialog's login button, which
									// leads to registerSuccess.
									if (response == 200) {
										SSOSmsPhoneActivity.this.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												showSuccessDialog();
											}
										});
										
									}else if(response == 337102){
										registerFail(getString(R.string.invalid_phone_number), v);
										
									}else if(response == 337103){
										registerFail(getString(R.string.registered_phone_number), v);
										
									}else if(response == 337104){
										registerFail(getString(R.string.verify_code_not_matched), v);
										
									}else if(response == 337105){
										registerFail(getString(R.string.verify_code_has_been_expired), v);
										
									}else{
										registerFail(getString(R.string.phone_register_fail), v);
										
					            	}
									 
								} catch (JSONException e) {
									e.printStackTrace();
									registerFail(getString(R.string.phone_register_fail), v);
									
								}
							}else {
								registerFail(getString(R.string.phone_register_fail), v);
								
							}
							
						} catch (CloudTalkException e) {
							e.printStackTrace();
							registerFail(getString(R.string.phone_register_fail), v);
							
						}
						
					}
				}.start();
				
			}
		});		

	}
	
	/**
	 * Reuses the dialog_version layout: every section is hidden except rlLayout3, which becomes
	 * the single login button. The dialog cannot be cancelled, so that button is the only way out
	 * of it.
	 */
	private void showSuccessDialog(){
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_version, null);
        final Dialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        // show() comes first so the window exists when its attributes are changed; setContentView
        // later replaces the content the AlertDialog set up when shown.
        dialog.show();
        
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        
        ScreenAdapterUtility sau = new ScreenAdapterUtility(this);
        
        // The view is measured with unspecified bounds, but the window size that is applied comes
        // only from the fixed dp values below.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
				  View.MeasureSpec.UNSPECIFIED);
       int h = View.MeasureSpec.makeMeasureSpec(0,
       View.MeasureSpec.UNSPECIFIED);
       
       view.measure(widthSpec, h);

       int height = view.getMeasuredHeight();

       int width = view.getMeasuredWidth();
       
       int zoomedWidth = (int) (((float)width ) * Const.Zoom);
       int zoomedHeight = (int) (((float)height ) * Const.Zoom);

       
   	// The dialog is fixed at 250 by 156 dp, converted to pixels for this screen.
   	final int ret_width = sau.dip2px(250);
   	final int ret_height =sau.dip2px(156);
        params.width = ret_width;
        params.height = ret_height;
       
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
        
        tvHint1.setText("你已注册成功，点击直接登录");
        tvConfirm.setText("直接登录");
        
        
        dialog.setContentView(view);
        
        //直接登录
        rlLayout3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Closes the dialog and then runs the login on a new thread through
				// registerSuccess.
				registerSuccess(getString(R.string.phone_register_success));
				
			}
		});
        
	}

	/**
	 * Called from the verify worker thread, so the button change is posted to the UI thread.
	 * Second is reset to 60, and checkTime first runs after 300 ms and then every second; an
	 * existing timer is reused.
	 */
	private void countDownInSecond() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				verify_btn.setEnabled(false);
				verify_btn.setBackgroundResource(R.drawable.img_not_click);
			}
		});
		
		Second = 60;
		if (mTimer == null) {
			mTimer = new Timer();
		}
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkTime();
			}
		}, 300, 1000);
	}

	/**
	 * Each tick runs on the UI thread. A tick shows the remaining seconds and then decrements, so
	 * the ticks show 60 down to 1. The 61st tick, about 60.3 s after the start, sees 0, cancels
	 * and clears the timer, restores the button and resets Second to 60.
	 */
	private void checkTime() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Second == 0) {
					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
						Log.i("REGI", "3333333");
						verify_btn.setText(getString(R.string.get_verify_code));
						verify_btn.setEnabled(true);
						Second = 60;
						verify_btn.setBackgroundResource(R.drawable.selector_button1);
					}
				} else {
					verify_btn.setBackgroundResource(R.drawable.img_not_click);
					verify_btn.setEnabled(false);
					verify_btn.setText(Second + "秒后重新获取");
					Second--;
				}
			}
		});
	}

	// 60计时器
	int Second = 60;

	/**
	 * Releases the register guard and starts doLogin on its own thread, since the login makes
	 * network calls.
	 */
	private void registerSuccess(String msg){
		isClick = false;
		Thread t = new Thread(doLogin);
		t.start();
	}
	
	/**
	 * The toast is delayed 20 ms on h, but isClick is released at once so the user can submit
	 * again.
	 */
	private void registerFail(final String msg, final View v){
		h.postDelayed(new Runnable() {
   		    @Override
   		    public void run() {
   		    	ToastUtils.showToast(SSOSmsPhoneActivity.this, msg, 1000L, v);
   		    } 
		}, 20);
		
		isClick = false;
	}

	/**
	 * Shows the success toast on the main thread and releases isVerifyClick; the countdown has
	 * already disabled the button.
	 */
	private void verifySuccess(String msg, View v){
		h.postDelayed(new Runnable() {
   		    @Override
   		    public void run() {
   		    	ToastUtils.showToast(SSOSmsPhoneActivity.this, msg, 1000L, v);
   		    } 
		}, 20);
		
		isVerifyClick = false;
	}
	
	private void verifyFail(String msg, View v){
		h.postDelayed(new Runnable() {
   		    @Override
   		    public void run() {
   		    	ToastUtils.showToast(SSOSmsPhoneActivity.this, msg, 1000L, v);
   		    } 
		}, 20);
		
		isVerifyClick = false;
	}
	
	/**
	 * The "Z" pattern gives an offset such as "+0800", which is cut into "GMT+08:00"; "-0530"
	 * becomes "GMT-05:30".
	 */
	private String getTimeZone()
	{
		Calendar cal =Calendar.getInstance(Locale.getDefault()); 
		String str = (new SimpleDateFormat("Z")).format(cal.getTime());
		return "GMT"+str.substring(0,3)+":"+str.substring(3,5);
	}
	
	/**
	 * Runs on a worker thread and logs in with the phone number and password just registered,
	 * passing empty oauth, sid and code. A reply with "code" is a failure, a reply with "token" is
	 * a success, and any other reply just releases isClick.
	 */
	private Runnable doLogin = new Runnable() {
		    @Override
		    public void run() {
		    	String password = pwd.getText().toString();
		    	String username = phone.getText().toString();
		    	
		        try {
		        	Log.i("P2P", "doLogin");
		        	JSONObject data = null;
		    		data = login2(prefs.getString("pref_app_device_uid", ""),
		    				prefs.getString("pref_app_signature", ""), "", "", username, password, "", Const.ProjectMode, getTimeZone());
					
		    		Log.i("P2P", "doLogin data received");
		    		if (data.has("code"))
		        	{
		        		Log.i("Login", "failed");
		        		int code = 0;
		        		try {
							code = data.getInt("code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
		        		
		        		Log.i("P2P", "doLogin code:"+code);
		        		isClick = false;
		        		
		        		// Reports a failed login with result 1; the code read above is only
		        		// logged.
		        		sendLoginResult(1);
			 			
		        	}
		        	else if (data.has("token"))
		        	{
		        		// The success is reported before any credentials or server settings are
		        		// stored.
		        		sendLoginResult(0);
		        		
		        		prefs.edit().putString("pref_app_account", phone.getText().toString()).commit();
		        		prefs.edit().putString("pref_app_password", pwd.getText().toString()).commit();
		        		
		        		// Blank phone numbers are not recorded in the Users list.
		        		if(!phone.getText().toString().trim().equals("")){
		        			spUsers.edit().putString(phone.getText().toString().trim(), System.currentTimeMillis() + "").commit();
		        		}
		        		
		        		try {
		        			AccUtil.getInstance(SSOSmsPhoneActivity.this).setUserInfo(data.getString("sid"), phone.getText().toString().trim());
		        			// The one login token is stored under the general, relay and messaging
		        			// keys, and any older oauth value is cleared.
		        			prefs.edit().putString("pref_app_token", data.getString("token")).commit();
		        			prefs.edit().putString("pref_app_relay_token", data.getString("token")).commit();
		        			prefs.edit().putString("pref_app_messaging_token", data.getString("token")).commit();
		        			prefs.edit().putString("pref_app_oauth", "").commit();
		        			prefs.edit().putString("pref_app_sid", data.getString("sid")).commit();
		        			JSONArray servers = data.getJSONArray("servers");
		        			String pushSvrUrl, mP2PSvrUrl;
		        			String mTMSvrUrl;
		        			for(int i = 0; i < servers.length() ; i++)
		        			{
		        				JSONObject obj = servers.getJSONObject(i);
		        				if(obj.get("type").equals("Push"))
		        				{
		        					pushSvrUrl = (String)obj.get("url");
		        					String[] urlSplit = pushSvrUrl.split(":");
		        					Const.DATA_SERVER_DOMAIN = urlSplit[1].replace("//", "");
		        					if(urlSplit.length >= 3)
		        					{
		        						Const.DATA_SERVER_PORT = Integer.valueOf(urlSplit[2]);
		        					}
		        					else
		        					{
		        						Const.DATA_SERVER_PORT = 80;
		        					}
		        				}
		        				else if(obj.get("type").equals("TM"))
		        				{
		        					mTMSvrUrl = (String)obj.get("url");
		        					traficManagerUrl = mTMSvrUrl;
		        				}
		        				else if(obj.get("type").equals("P2P"))
		        				{
		        					mP2PSvrUrl = (String)obj.get("url");
		        					String[] urlSpit = mP2PSvrUrl.split(":");
		        					Log.i("VIDEO", "mP2PSvrUrl:"+mP2PSvrUrl);
		        					Log.i("VIDEO", "PREF_P2P_SERVER_URL:"+urlSpit[0]);
		        					prefs.edit().putString("pref_p2p_server_url", urlSpit[0]).commit();
		        					prefs.edit().putInt("pref_p2p_server_url_port", Integer.valueOf(urlSpit[1])).commit();
		        				}
		        			}
		        			Log.i("P2P", "doLogin connToTraficManager");
		        			Log.i("P2P", "doLogin username:"+username);
		        			// This call must come after the loop, because traficManagerUrl is only
		        			// set there. The username is passed as the "type" argument and is
		        			// later forwarded to startMainActivity.
		        			connToTraficManager(username);
		        			isClick = false;

		        			// Runs after navigation has been started; any pending share is applied
		        			// with the token and sid stored above.
		        			getShareID();
		        			mCamApplication.setCamApplicationExit(false);

		        		} catch (JSONException e) {
		        			e.printStackTrace();
		        			isClick = false;
		        		}
		        	}
		        	else
		        	{
		        		isClick = false;
		        	}
				} catch (CloudTalkException e) {
					// Any client exception counts as a failed login and releases the register
					// guard.
					sendLoginResult(1);
					
					e.printStackTrace();
					
					if(e.getMessage().toLowerCase().contains("timeout"))
					{
					}
					
					isClick = false;
		        }
		    }
		};
		
	/**
	 * A plain pass-through to userClient.login2, with arguments in the same order.
	 */
	public JSONObject login2(String uid, String signature, String oauth, String sid, String user, String pwd, String code, int product, String timezone) throws CloudTalkException {
		return userClient.login2(uid, signature, oauth, sid, user, pwd, code, product, timezone);
	}
	
	/**
	 * Acts only when the starting intent carries a non-empty "ShareID". A separate client then
	 * sends the share with the stored token and sid. Any failure is swallowed, so the login flow
	 * continues either way.
	 */
	private void getShareID()
	{
		String shareID = "";
		try
        {
			shareID = getIntent().getStringExtra("ShareID");
			if(shareID != null && !shareID.equals(""))
			{
				try {
					CloudTalkUserClient userClient = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", 15000);
					JSONObject data = userClient.doShare2(prefs.getString("pref_app_token", ""),prefs.getString("pref_app_sid", ""), shareID);
					data.getInt("code");
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (CloudTalkException e) {
					e.printStackTrace();
				}
				
			}
        } catch (Exception e) {}
		
	}
	
	/**
	 * Returns the response body only for status 200 with an entity, and an empty string otherwise.
	 * On any exception it reports through getTrafficManagerFail and returns an empty string. The
	 * finally block shuts down the connection manager on every path.
	 */
	public String get(String url) 
    {
            String result = "";
            HttpGet httpGet;
            HttpClient httpClient = null;
            try
            {
                    httpGet = new HttpGet(url); 
                    httpClient = new DefaultHttpClient();
                    HttpResponse responseGet = httpClient.execute(httpGet);           
                    HttpEntity resEntity = responseGet.getEntity(); 
                    if (responseGet.getStatusLine().getStatusCode() == 200) 
                    {
                            if (resEntity != null) 
                            {
                            	result = EntityUtils.toString(resEntity);
                            }    
                    }
                    Log.d("SSOLoginActivity","trafic manager message server response code: "+responseGet.getStatusLine().getStatusCode());
            }
            catch (Exception ex)
            {
                    ex.printStackTrace();
                    getTrafficManagerFail("get message server fail");
                    return "";
            }
            finally
            {
                    if (httpClient != null) httpClient.getConnectionManager().shutdown();
            }
            return result;
	 }
	
	/**
	 * For svr "message" it requests traficManagerUrl + "/v1/NodeServer?type=message".
	 */
	public String getDispatchServerUrl(String svr){
        return get(traficManagerUrl + "/v1/NodeServer?type=" + svr);
	}
	
	/**
	 * An empty URL or an empty reply ends in getTrafficManagerFail, which erases the account data.
	 * Only a non-empty reply stores the message server and goes on to the main activity.
	 */
	private void connToTraficManager(String type)
	{
		if (traficManagerUrl.equals(""))
		{
			Log.i("P2P", "connToTraficManager traficManagerUrl==null");
            getTrafficManagerFail("get message server url fail");
            return;
		}
		String result = getDispatchServerUrl("message");
		if (result.equals(""))
		{
			Log.i("P2P", "connToTraficManager DispatchServerUrl fail");
			getTrafficManagerFail("get message server url fail");
		}
		else
		{
			// The message server is saved before the main activity starts, so the saved values are
			// already in place when it opens.
			setMessageSvr(result);

			startActivityWithType(type);
		}
	}


	/**
	 * Passes the intent's ShareID, which may be null, to startMainActivity. If that throws, the
	 * one-argument overload is tried instead. Either way, a "FINISH_LOGIN" broadcast is sent
	 * afterwards.
	 */
	private void startActivityWithType(String type)
	{
		isClick = false;
		
		try
        {
			String shareID = getIntent().getStringExtra("ShareID");
			startMainActivity(shareID, type);
        } catch (Exception e) {
        	startMainActivity(type);
		}
		
		Intent intent = new Intent("FINISH_LOGIN");
		sendBroadcast(intent);
	}
	
	/**
	 * The reply must be a JSON object with "url" and "name"; if it cannot be parsed or a key is
	 * missing, the stored messaging settings stay as they were.
	 */
	private void setMessageSvr(String url){
        JSONObject obj = null;
        try { obj = new JSONObject(url); } catch (JSONException e) { e.printStackTrace(); }
        if (obj != null){
                try {
                        String url2 = obj.getString("url");
                        String name = obj.getString("name");
                        prefs.edit().putString("pref_app_messaging_server", name).commit();
                        prefs.edit().putString("pref_app_messaging_url", url2).commit();
                } catch (JSONException e) { e.printStackTrace(); }
        }
	}
	
	/**
	 * The toast and the data wipe run on the main thread after 20 ms; isClick is released straight
	 * away.
	 */
	private void getTrafficManagerFail(final String step)
	{
		handler.postDelayed(new Runnable() {
   		    @Override
   		    public void run() {
   		        Toast.makeText(SSOSmsPhoneActivity.this, "Traffic Manager setting Fail in " + step, Toast.LENGTH_SHORT).show();
   		        eraseAccountData();
   		    } 
		}, 20);
		isClick = false;
	}
		
	/**
	 * Removes the user token through AccUtil and blanks the listed account keys.
	 */
	private void eraseAccountData()
	{
		AccUtil.getInstance(this).removeUserToken();
		prefs.edit().putString("pref_wechat_code", "").commit();
		prefs.edit().putString("pref_app_oauth", "").commit();
		prefs.edit().putString("pref_app_account", "").commit();
		prefs.edit().putString("pref_wechat_code", "").commit();
		prefs.edit().putString("pref_app_sid", "").commit();
	}
	
    public void onBack(View v) {
    	finish();
    }
    
    /**
     * A plain pass-through to userClient.phoneVerify; any CloudTalkException goes to the caller.
     */
    public JSONObject phoneVerify(String phoneNum, String uid) throws CloudTalkException {
    	return userClient.phoneVerify(phoneNum, uid);
    }
    
    public JSONObject phoneRegister(String phoneNum, String password, String uid, String code) throws CloudTalkException {
    	return userClient.phoneRegister(phoneNum, password, uid, code);
    }
    /**
     * True while a verify-code request is in flight; verifySuccess and verifyFail reset it.
     */
    boolean isVerifyClick = false;
    
    /**
     * Wires the views and listeners. The two eye buttons switch their fields between masked and
     * plain text and move the cursor to the end. again_pwd and code get mWatcher twice, so it runs
     * twice per edit, but the result is the same. phone gets both watchers.
     */
    private void findViewById() {
        mShowPasswordBtn1 = (ImageButton) findViewById(R.id.show_password_btn1);
        mShowPasswordBtn1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if(mShowPasswordBtn1.isSelected()){
                	mShowPasswordBtn1.setSelected(false);
                	pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                	pwd.setSelection(pwd.getText().toString().length());
                }else{
                	mShowPasswordBtn1.setSelected(true);
                	pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                	pwd.setSelection(pwd.getText().toString().length());
                }
	
			}
		});
        
        mShowPasswordBtn2 = (ImageButton) findViewById(R.id.show_password_btn2);
        mShowPasswordBtn2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mShowPasswordBtn2.isSelected()){
                	mShowPasswordBtn2.setSelected(false);
                	again_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                	again_pwd.setSelection(again_pwd.getText().toString().length());
                }else{
                	mShowPasswordBtn2.setSelected(true);
                	again_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                	again_pwd.setSelection(again_pwd.getText().toString().length());
                }
				
			}
		});
        
        phone = (EditText)findViewById(R.id.phonenum_input);
        pwd = (EditText)findViewById(R.id.password_input);
        again_pwd = (EditText)findViewById(R.id.Et_again_input_pwd);
        tvAgreement = (TextView) findViewById(R.id.Tv_registered_agreement);
        
        tvAgreement.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SSOSmsPhoneActivity.this.startActivity(new Intent(SSOSmsPhoneActivity.this, AgreementActivity.class));
			}
		});
        
        again_pwd.addTextChangedListener(mWatcher);
        
        code = (EditText)findViewById(R.id.verify_text);
        code.addTextChangedListener(mWatcher);
        verify_btn = (Button)findViewById(R.id.verify_btn);
        phone.addTextChangedListener(myWatcher);
        regist_btn2 = (Button)findViewById(R.id.But_registration_confirmation);
        regist_btn = (Button)findViewById(R.id.register_btn1);
        regist_btn.setEnabled(false);
        // The verify button starts disabled when no phone number is filled in; after that,
        // myWatcher keeps it in step with the phone field.
        if(phone.getText().toString().isEmpty()){
        	verify_btn.setEnabled(false);
        	verify_btn.setBackgroundResource(R.drawable.img_not_click);
        }
        
        phone.addTextChangedListener(mWatcher);
        pwd.addTextChangedListener(mWatcher);
        code.addTextChangedListener(mWatcher);
        again_pwd.addTextChangedListener(mWatcher);
    }
    
    /**
     * Toggles only the TYPE_TEXT_VARIATION_PASSWORD bit of the input type, updates the indicator
     * image and keeps the cursor at the end.
     */
    private void togglePassword(EditText inputView, ImageView indicator) {
        int type = inputView.getInputType();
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
     * True only when all four fields are non-empty; their contents are checked only when the
     * register button is pressed.
     */
    private boolean isConfrimOn(){
    	boolean b_phone, b_pwd, b_again_pwd, b_code;   
    	if(phone.getText().toString().isEmpty()){
    		b_phone = false;
    	}else {
    		b_phone = true;
    	}
    	
    	if(pwd.getText().toString().isEmpty()){
    		b_pwd = false;
    	}else{
    		b_pwd = true;
    	}
    	
    	if(again_pwd.getText().toString().isEmpty()){
    		b_again_pwd = false;
    	}else{
    		b_again_pwd = true;
    	}
    	
    	if(code.getText().toString().isEmpty()){
    		b_code = false;
    	}else{
    		b_code = true;
    	}
    	
    	return b_phone && b_pwd && b_again_pwd && b_code;
    }
    
    TextWatcher myWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
          // During a countdown, Second is below 60 and edits to the phone field leave the disabled
          // code button alone.
          if (Second == 60) {
	          	if(phone.getText().toString().isEmpty()){
	          		Log.i("REGI", "11111");
	          		verify_btn.setEnabled(false);
	          		verify_btn.setBackgroundResource(R.drawable.img_not_click);
	          	}else {
	          		Log.i("REGI", "22222");
	          		verify_btn.setEnabled(true);
	          		verify_btn.setBackgroundResource(R.drawable.selector_button1);
	          	}
          }
        }
    };
    
    
    TextWatcher mWatcher = new TextWatcher()
    {
    	
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
        	if(isConfrimOn()){
        		regist_btn2.setVisibility(View.VISIBLE);
	          	regist_btn.setVisibility(View.GONE);
	        }else{
	        	regist_btn2.setVisibility(View.GONE);
	          	regist_btn.setVisibility(View.VISIBLE);
	          	regist_btn.setEnabled(false);
	        }
        	
        }
    };
    
    /**
     * Builds a one-entry list holding the account, a "yyyy-MM-dd HH:mm:ss" timestamp and the
     * result (0 for success, 1 for failure). The list is sent through the application's client
     * agent together with the device type and the phone's IMEI.
     */
    private void  sendLoginResult(int result ){
    	ArrayList<Map<String, String>> list = new ArrayList<Map<String,String>>();
        Map<String, String> map = new LinkedHashMap<String, String>();
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = sdf.format(new Date());
        
        map.put("account", phone.getText().toString());
        map.put("timestamp", timestamp);
        map.put("result", String.valueOf(result));
        list.add(map);
        
        Log.i("sendLoginResult", "list:"+list);
        Log.i("sendLoginResult", "imei:"+DeviceUtils.getMobileImei(this));
        
        ((CamApplication) this.getApplication()).getClientAgent().sendData(
	    		Const.ksDEVICETYPE, DeviceUtils.getMobileImei(this),
	    		4, list);
        
        Log.i("sendLoginResult", "end");
    }
    
}
