/*
 * Static helper that builds one CloudTalkUserClient per server URL in Const.SERVER_URLS, with a
 * timeout from preferences. It then authenticates the app against each server in a background
 * AsyncTask and stores the returned uid and a signature of the server nonce in default
 * SharedPreferences. The outcome reaches the handler given to createCloudEnv as a
 * MESSAGE_TYPE_RESULT message carrying an int under "Result". createCloudEnv must run first, since
 * it sets the static prefs and mHandler that everything else reads.
 */
package com.VelreRel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renvidex.Const;
import com.quarotec.cloudtalk.client.CloudTalkPrivateKey;
import com.quarotec.cloudtalk.client.CloudTalkRsaPrivateKey;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONObject;

import java.net.URI;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Hex;

public class P2PCloud {
	private static CloudTalkUserClient[] userClients;
	private static Handler mHandler;
	public static final int MESSAGE_TYPE_RESULT = 100;
	public static int ERROR_CAN_NOT_CREATE_CLOUD = 1;
	public static int ERROR_NO_NETWORK = 2;
	public static int ERROR_CAN_NOT_USE_CLOUD = 3;
	public static int BROWSE_DEVICES = 4;
	public static int BROWSE_DEVICES_DELAY = 5;
	private static final String TAG = P2PCloud.class.getSimpleName();
	private static SharedPreferences prefs;
	
	private static int result_checkToken = 0;//=0为暂未获取结果，请等待
	private static int result_checkDevice = 0;
	
	private static int retryCount = 0;
	
	public static void PostResultMessage( int result )
	{
		// Requires mHandler, which createCloudEnv sets; the handler reads the code back from the
		// "Result" key of the data bundle.
		Message msg = mHandler.obtainMessage(MESSAGE_TYPE_RESULT);
		Bundle b = new Bundle();
		b.putInt("Result", result);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
	
	public static void createCloudEnv( Context context, Handler handler, boolean netState )
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		mHandler = handler;
		Log.i("P2P","createCloudEnv" );
		// The preference is in seconds, default 15, so the default timeout is 15000 ms.
		int timeout = prefs.getInt("pref_http_timeout", 15)*1000;
		URI[] urls = null;
		// Use the default server urls and store them.
		if (urls == null) {
			urls = Const.SERVER_URLS;
			// The URL list used for the clients is also written to preferences.
			Utils.saveServerUrls( prefs , urls );
		}
		
		userClients = new CloudTalkUserClient[urls.length];
		
		Log.i("P2P","urls.length:"+urls.length );
		Log.i("P2P","timeout:"+timeout );
		for (int i = 0; i < userClients.length; i++) {
			userClients[i] = new CloudTalkUserClient(urls[i], "/v1", timeout);
		}
		// The counter is set back to 0 for each new environment; each server that fails to
		// authorize adds one.
		retryCount = 0;
		checkSignature();
	}
	
	public static int getCreateEnvResult()
	{
		// Only a failure writes result_checkToken (ERROR_CAN_NOT_CREATE_CLOUD, 1); success sets
		// result_checkDevice instead, so 0 is returned both while waiting and after success.
		return result_checkToken;
	}
	
	//向每个服务器认证本应用，并保存签名和UID
	private static void checkSignature()
	{	
		Log.i("P2P","checkSignature" );
	new AsyncTask<Void, Void, Exception>() {
		@Override
		protected void onPreExecute() {

		}
		@Override
		protected Exception doInBackground(Void... args) {
			Exception ret = null;
			try {
				// One key signs the nonce from every server; if it cannot be built, no server is
				// contacted and the outer catch returns the error.
				CloudTalkPrivateKey key = createAppKey();
				for (CloudTalkUserClient userClient : userClients) {
					try {
						Log.i("P2P","do userClient.authenticate" );
						// The uid is read fresh on each pass, so each server after the first gets
						// the uid stored by the last successful one.
						Log.i("P2P","PREF_APP_DEVICE_UID:"+prefs.getString( "pref_app_device_uid", "" ) );
						// Make a request to cloud to authorize this app. And
						// save the authorization uid. 做UID请求
						JSONObject res = userClient.authenticate(Const.APPID,
								prefs.getString( "pref_app_device_uid", "" ) );
						// The nonce arrives hex-encoded, is decoded, signed with the app key, and
						// the signature is stored hex-encoded again.
						byte[] nonce = Hex.decodeHex(res.getString("nonce")
								.toCharArray());
						prefs.edit()
								.putString("pref_app_signature",new String(Hex.encodeHex(key.sign(nonce)))).commit();
						prefs.edit().putString("pref_app_device_uid",res.getString("uid")).commit();

					} catch (Exception exception) {
						retryCount ++;
						Log.e(TAG,"Failed to authorize against: "+ exception.toString());
						Log.i("P2P","Failed to authorize against: "+ exception.toString());
						// A failing server does not stop the loop; ret keeps the last exception.
						// For example, with two servers where the first fails and the second
						// succeeds, prefs hold the second's uid but the task still reports
						// failure.
						ret = exception;
					}
				}
			} catch (Exception ex) {
				Log.e(TAG,"Failed to authorize app. " + ex.toString());
				ret = ex;
			}
			return ret;
		}
		@Override
		protected void onPostExecute(Exception result) {
			// Report whether authentication succeeded
			if (result == null) {
				result_checkDevice = BROWSE_DEVICES;
				Log.i("P2P","checkSignature ok" );
				PostResultMessage( result_checkDevice );
			} else {
				Log.i("P2P","checkSignature error" );
				result_checkToken = ERROR_CAN_NOT_CREATE_CLOUD;
				PostResultMessage( result_checkToken );
			}
		}
	}.execute((Void) null, (Void) null);
	}
	
	public static CloudTalkPrivateKey createAppKey() {
		  // Const.APPKEY must be exactly two hex tokens separated by ':'; they are decoded and
		  // passed in order to CloudTalkRsaPrivateKey. Any other token count throws at once, and a
		  // decoding failure is wrapped in a RuntimeException.
		  StringTokenizer st = new StringTokenizer(Const.APPKEY, ":");
		  if (st.countTokens() != 2)
		   throw new RuntimeException("Invalid AppKey: " + Const.APPKEY);
		  try {
		   return new CloudTalkRsaPrivateKey(Hex.decodeHex(st.nextToken().toCharArray()),
		     Hex.decodeHex(st.nextToken().toCharArray()));
		  } catch (Exception ex) {
		   throw new RuntimeException("Failed to create user client.", ex);
		  }
		 }
	
}
