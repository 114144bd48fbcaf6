/*
 * Signs the user in to the cloud service from a confirmation screen. It logs in either with the
 * stored account and password or with a pending WeChat code. The confirm button picks the path: an
 * empty stored WeChat code runs doLogin on a worker thread, and otherwise LoginByElse runs the
 * OAuth login. Both paths call login2 and save the returned token, sid, location and server
 * addresses to shared preferences and static Const fields. They then upload any share ID from the
 * launching intent and ask the traffic manager for a message server before opening the main
 * screen. Network work runs off the UI thread, and results reach the user as toasts posted back to
 * it.
 */
package com.VelreRel.sso;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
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

public class SSOLoginConfirm extends AddAccountsActivity{

	TextView login_by_else;
	TextView login_confirm_hint;
	Button   login_btn;
	private SharedPreferences prefs;
	private AccUtil mAccUtil;
	private CamApplication mCamApplication;
	/**
	 * Filled from the "TM" entry of the login reply's server list. connToTraficManager does
	 * nothing while this is still empty, so the server parse must run before that call.
	 */
	String traficManagerUrl = "";
	
	Handler handler;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);		
	    setContentView(R.layout.activity_sso_login_confirm);
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    mAccUtil = AccUtil.getInstance(this);
	    // Runs after prefs and mAccUtil are set, because it reads the stored account for the hint
	    // and its click handlers use prefs.
	    findViewById();
	    mCamApplication = (CamApplication) getApplication();
	}
	

     /**
      * Binds the three views, writes the welcome hint and installs both click handlers.
      */
     private void findViewById() {
     
         login_btn = (Button) findViewById(R.id.confirm);
         login_by_else = (TextView) findViewById(R.id.login_by_else);
         login_confirm_hint = (TextView) findViewById(R.id.login_confirm_hint);
         
	     // Any exception while building the welcome text leaves the hint empty instead of failing
	     // onCreate.
	     try{
	    	 login_confirm_hint.setText(mAccUtil.getAccount() + " "+getString(R.string.welcome_to_cloud2me));
	     }catch(Exception e){
	    	 login_confirm_hint.setText("");
	     }
	     
	     
         login_by_else.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAccUtil.removeUserToken();	
				prefs.edit().putString("pref_wechat_code","").commit();
				prefs.edit().putString("pref_app_oauth","").commit();
				prefs.edit().putString("pref_wechat_code","").commit();
				prefs.edit().putString("pref_app_sid","").commit();				// 使用不同的用户登录时保证清理干净
				 Intent intent = new Intent(SSOLoginConfirm.this,
		                 SSOLoginSelect.class);	
				// Passes the share ID on so the selection screen still has it after a new login.
				// getShareId2 may give null when the intent carries no such extra.
				intent.putExtra("ShareID" , getShareId2());
			    startActivity(intent);
			    finish(); 	 				
			}
	    	 
	     });
	     
	     
	     login_btn.setOnClickListener(new View.OnClickListener() {
	 		@Override
	 		public void onClick(View v) {
	 			String WeChatCode = prefs.getString("pref_wechat_code","");
	 			if(WeChatCode.equals("")){					// 使用当前帐号登录
	 				// Both branches start a new thread, so login2 and the follow-up requests never
	 				// block the UI thread.
	 				Thread t = new Thread(doLogin);
    				t.start();			
	 			}else{										// 使用微信登录
	 				LoginByElse("WeChat",WeChatCode);
	 				
	 			}
	 			
	 		}
	     });
     }
     
     /**
      * OAuth login: the given code replaces user and password, which are sent empty, and type is
      * stored as the OAuth label on success.
      */
     private void LoginByElse(String type,String code){
    	 
	        Thread thread = new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						String app_uid = prefs.getString("pref_app_device_uid", "");
						if(app_uid.equals("")){					// 没有APP_UID 登录失败
							toastString(getString(R.string.login_fail));
						}else{									// 开始发送登录请求
							// The device uid, signature and current sid come from preferences, and
							// the OAuth type and code come from the caller.
							JSONObject data = login2(prefs.getString("pref_app_device_uid", ""), prefs.getString("pref_app_signature", ""),
								     type, prefs.getString("pref_app_sid", ""), "", "", code,Const.ProjectMode,getTimeZone());
							if(data.has("code")){				// code异常，根据code判断错误
								int code = 0;
								try {
									code = data.getInt("code");
								} catch (JSONException e) {
									e.printStackTrace();
								}  							
								// Error codes are grouped by range. For example, 15 falls in 11 to
								// 17 and shows the verify message, 22 shows the get message, 24
								// shows the create message, and 48 shows invalid account status.
								// An unreadable code stays 0 and falls through to login_fail.
								if(code <=17 && code>=11){
									toastString(getString(R.string.failed_to_verify_oauth_account));	
								}else if((code <=20 && code>=18)||code==22||code==26){
									toastString(getString(R.string.failed_to_get_oauth_account));		
								}else if(code==23 || code==24){
									toastString(getString(R.string.failed_to_create_oauth_account));											
								}else{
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
							}else{								// code正常
	                       		if(data.has("token")){  
	                       			
	                       			// Blanking these means a later doLogin sends empty credentials
	                       			// with the stored OAuth label and sid instead of an old
	                       			// password.
	                       			prefs.edit().putString("pref_app_account","").commit();
	                       			prefs.edit().putString("pref_app_password","").commit();	                    	   
	                                try {
	                                 // The same token is saved under three keys: general, relay
	                                 // and messaging.
	                                 prefs.edit().putString("pref_app_token", data.getString("token")).commit();                      
	                                 prefs.edit().putString("pref_app_relay_token", data.getString("token")).commit();
	                                 prefs.edit().putString("pref_app_messaging_token", data.getString("token")).commit();
	                                 // For WeChat, the localized WeChat title is stored instead of
	                                 // the raw type. pref_app_oauth later becomes doLogin's oauth
	                                 // argument.
	                                 if(type.equals("WeChat")){
	                                	 AccUtil.getInstance(SSOLoginConfirm.this).setUserInfo(data.getString("sid"), 
	                                			 getString(R.string.wechat_title));
	                                     prefs.edit().putString("pref_app_oauth", getString(R.string.wechat_title)).commit();
	                                 }else{
	                                	 AccUtil.getInstance(SSOLoginConfirm.this).setUserInfo(data.getString("sid"), 
	                                			 type); 
	                                	 prefs.edit().putString("pref_app_oauth", type).commit();	 	                                	 
	                                 }
	                                 prefs.edit().putString("pref_app_sid", data.getString("sid")).commit(); 
	                                 
	                                 // A missing location, address, sid or servers key throws
	                                 // JSONException, which shows login_fail. Settings committed
	                                 // before that point stay written.
	                                 JSONObject location = data.getJSONObject("location");
	                                 prefs.edit().putString("pref_app_location", location.getString("address")).commit(); 
	                                        
	                                 // Runs after the token and sid are committed, because
	                                 // uploadShareID reads them back from preferences.
	                                 uploadShareID();
	                                 mCamApplication.setCamApplicationExit(false);
	                                      
	                                 JSONArray servers = data.getJSONArray("servers");
	                                 // Only Push, TM and P2P entries are used; other types are
	                                 // skipped. A later entry of the same type overwrites an
	                                 // earlier one.
	                                 for(int i=0;i<servers.length();i++){
	                                	 JSONObject obj = servers.getJSONObject(i);
	                                	 if(obj.get("type").equals("Push")){
	                                		 String pushSvrUrl = (String) obj.get("url");
	                                		 String[] urlSplit = pushSvrUrl.split(":");
	                                		 Const.DATA_SERVER_DOMAIN = urlSplit[1].replace("//","");
	                                		 Const.DATA_SERVER_PORT = urlSplit.length >= 3 ? Integer.valueOf(urlSplit[2]) : 80;
	                                	 }else if(obj.get("type").equals("TM")){
	                                		 String mTMSvrUrl = (String) obj.get("url");
	                                		 traficManagerUrl = mTMSvrUrl;
	                                	 }else if(obj.get("type").equals("P2P")){
	                                		 String mP2PSvrUrl = (String) obj.get("url");		// host:port
	                                		 // A "host:9000" value with no scheme splits into
	                                		 // "host" and port 9000.
	                                		 String[] urlSpit = mP2PSvrUrl.split(":");
	                                		 prefs.edit().putString("pref_p2p_server_url", urlSpit[0]).commit();
	                                		 prefs.edit().putInt("pref_p2p_server_url_port", Integer.valueOf(urlSpit[1])).commit();	                                		 
	                                	 }
	                                	 
	                                 }
	                                 
	                                 // The OAuth type is passed on until startActivity2 hands it
	                                 // to startMainActivity.
	                                 connToTraficManager(type);
	                                                                  
	                            } catch (JSONException e) {
	                                e.printStackTrace();
	                                toastString(getString(R.string.login_fail));
	                            }     
	                		}else{
	                			toastString(getString(R.string.login_fail));
	                		}
							}
					} 	
					} catch (CloudTalkException e) {
							e.printStackTrace();
							// A message containing "timeout" in any letter case shows the timeout
							// toast, and anything else shows the generic failure.
							if(e.getMessage() != null && e.getMessage().toLowerCase().contains("timeout")){							
								toastString(getString(R.string.login_timeout));
							}else{
								toastString(getString(R.string.login_fail));				
							}
					}
				}
	        	
	        });
	        thread.start();
    	 
     }
     /**
      * Returns the intent's ShareID extra, which is null when absent. It stays "" only if reading
      * the intent throws.
      */
     private String getShareId2(){
    	 String shareID = "";
		try{
			shareID = getIntent().getStringExtra("ShareID");	
		}catch(Exception e){
			
		}
		return shareID;
     }

     /**
      * Posts to the UI thread because every caller runs on a worker thread.
      */
     private void toastString(final String msg){
    	 runOnUiThread(new Runnable(){
    		@Override
			public void run(){
				Toast.makeText(SSOLoginConfirm.this, msg, Toast.LENGTH_SHORT).show();
    		}
    	 }); 
      }
     
     /**
      * Password login: stored account, password, OAuth label and sid are sent with an empty code.
      */
     private Runnable doLogin = new Runnable(){
  		@Override
  		public void run() {
      			try {
      					JSONObject data = login2(prefs.getString("pref_app_device_uid", ""), prefs.getString("pref_app_signature", ""),
      						 prefs.getString("pref_app_oauth", ""), prefs.getString("pref_app_sid", ""), prefs.getString("pref_app_account", ""), prefs.getString("pref_app_password", ""), "",Const.ProjectMode,getTimeZone());
      					String currentAccount = prefs.getString("pref_app_account", "");
      					// login2 returns null when the app server URI cannot be parsed. That case
      					// is reported through the traffic manager message with an empty step name.
      					if(data == null){	
      						getTrafficManagerFail("");
      					}else if(data.has("code")){
							int code = 0;
							try {
								code = data.getInt("code");
							} catch (JSONException e) {
								e.printStackTrace();
							} 
							// Unlike LoginByElse, there is no range grouping: only codes 1, 2 and
							// 48 get their own messages.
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
					        					
      					}else{    
      						if(data.has("token")){     
	                         try {
	                             // Only the general token is updated here; the relay and messaging
	                             // token keys keep their earlier values.
	                             prefs.edit().putString("pref_app_token", data.getString("token")).commit();
	                           
	                             prefs.edit().putString("pref_app_sid", data.getString("sid")).commit();
	                             JSONObject location = data.getJSONObject("location");
	                             prefs.edit().putString("pref_app_location", location.getString("address")).commit(); 
	                                      
	                             JSONArray servers = data.getJSONArray("servers");
	                             for(int i=0;i<servers.length();i++){
	                            	 JSONObject obj = servers.getJSONObject(i);
	                            	 if(obj.get("type").equals("Push")){
	                            		 String pushSvrUrl = (String) obj.get("url");
	                            		 String[] urlSplit = pushSvrUrl.split(":");
	                            		 Const.DATA_SERVER_DOMAIN = urlSplit[1].replace("//","");
	                            		 Const.DATA_SERVER_PORT = urlSplit.length >= 3 ? Integer.valueOf(urlSplit[2]) : 80;
	                            	 }else if(obj.get("type").equals("TM")){
	                            		 String mTMSvrUrl = (String) obj.get("url");
	                            		 traficManagerUrl = mTMSvrUrl;
	                            	 }else if(obj.get("type").equals("P2P")){
	                            		 String mP2PSvrUrl = (String) obj.get("url");		// host:port
	                            		 String[] urlSpit = mP2PSvrUrl.split(":");
	                            		 prefs.edit().putString("pref_p2p_server_url", urlSpit[0]).commit();
	                            		 prefs.edit().putInt("pref_p2p_server_url_port", Integer.valueOf(urlSpit[1])).commit();	                                		 
	                            	 }
	                            	 
	                             }
	                             
	                             uploadShareID();
	                             // The account name is passed where LoginByElse passes the OAuth
	                             // type, and it reaches startMainActivity the same way.
	                             connToTraficManager(currentAccount);  
	                             
	                        } catch (JSONException e) {
	                            e.printStackTrace();
	                            loginFail();
	                        }     
      					
                		}else{
                			loginFail();
                		}
							
      					}
				} catch (CloudTalkException e1) {
					e1.printStackTrace();
					loginFail();			
				}
    			
  		}
     };
    /**
     * With no TM URL nothing happens, and the screen stays open with no message. Otherwise a new
     * thread asks for the message server and opens the main screen only if an answer arrives.
     */
    private void connToTraficManager(String type){
    	   if(!traficManagerUrl.equals("")){
   			Thread t = new Thread(new Runnable(){
   				@Override
   				public void run() {
   					String result = getDispatchServerUrl("message");
   					if(result.equals("")){
   						getTrafficManagerFail("get message server url fail");
   					}else{
   						setMessageSvr(result);
   						startActivity2(type);
   					}
   				}				
   			});
   			t.start();
		}
   }
    private void startActivity2(String type){
    	startMainActivity(getShareId2(), type);
    }
    @Override 
    public void onBackPressed() { 
		
			super.onBackPressed();   	 
    } 

    /**
     * The "Z" pattern gives an offset such as "+0530", which becomes "GMT+05:30". "-0800" becomes
     * "GMT-08:00".
     */
    private String getTimeZone(){
		Calendar cal = Calendar.getInstance(Locale.getDefault());
	    String offset = new SimpleDateFormat("Z").format(cal.getTime() );
	    return "GMT" + offset.substring(0, 3) + ":" + offset.substring(3, 5);
     }

    private void loginFail(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SSOLoginConfirm.this,
                        getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Builds a new client per call against Const.APP_SERVER_DOMAIN under "/v1". A bad URI is only
     * logged, and the method returns null.
     */
    public JSONObject login2(String uid, String signature, String oauth,String sid, String user,String pwd,String code,int product,String timezone) throws CloudTalkException{
    	CloudTalkUserClient userClient = null;
    	try {
			userClient = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN),
					"/v1", 20000);
		} catch (URISyntaxException e) {		    				
			e.printStackTrace();
		} 	    	
		if (userClient == null) return null;
	
		return userClient.login2(uid, signature, oauth,sid,user,pwd,code,product,timezone);
    }
    private void getTrafficManagerFail(String step){
    	toastString("Traffic Manager setting Fail in " + step);
    }
    
    /**
     * Expects a JSON object with "url" and "name". Both are read before either is written, so an
     * unparseable body or a missing key leaves both preferences unchanged.
     */
    private void setMessageSvr(String url) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(url);
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	if(obj != null){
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
    public String getDispatchServerUrl(String svr) {
		// The svr value is appended unencoded as the type query parameter.
		return get(traficManagerUrl+"/v1/NodeServer"+"?type="+svr);
	}
    
    /**
     * Returns the body only for status 200 with an entity. Any other status, a null entity or any
     * exception gives "", which callers treat as failure.
     */
    public String get(String url) {
		HttpClient client = null;
		String result = "";
		try {
			HttpGet get = new HttpGet(url);
			HttpResponse responseGet;
			client = new DefaultHttpClient();
			responseGet = client.execute(get);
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
			// Shutting down the connection manager releases this call's client whether the request
			// succeeded or threw.
			if (client != null)
				client.getConnectionManager().shutdown();
		}
		return result;
	}
    
    /**
     * Called from worker threads, so the toast is posted through a main-looper handler. 322105
     * maps to the invalid share ID message, and any other non-200 result maps to the generic share
     * failure.
     */
    private void toastError(final int code){
    	Handler handler = new Handler(Looper.getMainLooper());
    	handler.post(new Runnable() {
    		@Override
    		public void run(){
    			if(code == 322105){
    				Toast.makeText(getApplicationContext(),getString(R.string.share_id_invalid),Toast.LENGTH_SHORT).show();
    			}else{
    				Toast.makeText(getApplicationContext(),getString(R.string.share_failure),Toast.LENGTH_SHORT).show();	
    			}
    		}
    	});
    	
    }
    
    /**
     * Does nothing when the intent has no ShareID or an empty one. The request uses the token and
     * sid just saved, and every exception is caught, so a failed share never stops the login that
     * called it.
     */
    private void uploadShareID() {

        try {
    		String shareID = getIntent().getStringExtra("ShareID");

    		if(shareID == null || shareID.equals("")){
    			return;
    		}
    		
    		try {
    			CloudTalkUserClient userClient = new CloudTalkUserClient(
    					new URI(Const.APP_SERVER_DOMAIN),
    					"/v1", 15000);
    			// Only a non-200 return reaches toastError; exceptions are logged without a toast.
    			int ret = userClient.doShare(
    					prefs.getString("pref_app_token", ""),
    					prefs.getString("pref_app_sid", ""), shareID);
    			if(ret != 200){
    				toastError(ret);
    			}
    		} catch (URISyntaxException e) {
    			e.printStackTrace();
    		} catch (CloudTalkException e) {
    			e.printStackTrace();
    		}
        	
        }catch(Exception e){
        	
        }
    }
}
