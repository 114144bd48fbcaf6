/*
 * Lets the user change the account password from three inputs: the old password, the new one and a
 * confirm button. A click compares the typed old password with the one stored under
 * "pref_app_password" in the default shared preferences, then rejects a new password that contains
 * a space or is shorter than six characters. When every check passes, a background thread calls
 * resetPassword with the stored session id and token. A response code of 0 saves the new password
 * and finishes the screen with result 20000. Codes 1 and 2, a null reply or any exception show a
 * failure toast.
 */
package com.VelreRel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

public class ResetPassword extends Activity {

	 
	 Handler handler;
	 /**
	  * Last response code read from a server reply; it keeps its starting value until a reply with
	  * a "response" field is parsed.
	  */
	 int response = 5;
	 
	 /**
	  * Copy of the stored password, cleared and read again from preferences on every click so it
	  * follows earlier successful changes.
	  */
	 String gl_passward = "";
	 
	 TextView title;
	 
	 Button confirmBtn;
	 
	 EditText pwdlTxt;
	 EditText old_password_input;
	 
	 private SharedPreferences         prefs;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		findViewById();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		handler = new Handler();
	}
	 
	 
	 /**
	  * Builds a new client for each call against Const.APP_SERVER_DOMAIN with base path "/v1" and
	  * passes the arguments straight to fixPassword; a CloudTalkException thrown there reaches the
	  * caller unchanged.
	  */
	 public JSONObject resetPassword(String sessionId, String token, String oldPassword, String nowPassword)
            throws CloudTalkException {
        CloudTalkUserClient asc = null;
        try {
            asc = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", 5000);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // A malformed domain leaves asc null, and null is returned; the click handler shows the
        // same failure as when no reply arrives.
        if (asc == null) {
			return null;
		}
		
        return asc.fixPassword(sessionId, token, oldPassword, nowPassword);
    }
	 
	 
	 
	 public void onBack(View view)
	 {
		 finish();
	 }
	 private void findViewById() {

	        title = (TextView)findViewById(com.renvidex.R.id.common_title_text);
	        pwdlTxt = (EditText)findViewById(com.renvidex.R.id.password_input);
	        confirmBtn = (Button) findViewById(com.renvidex.R.id.fix_password_btn);
	        old_password_input = (EditText)findViewById(com.renvidex.R.id.old_password_input);
			
	        title.setText(com.renvidex.R.string.fix_your_password);
	        confirmBtn.setOnClickListener(send);
	 }
	    View.OnClickListener send = new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				
				gl_passward = "";
				gl_passward = prefs.getString("pref_app_password", "");
				// The checks run in order and only the first failing one is reported; with an
				// empty stored password, only an empty old-password field gets past this step.
				if(!gl_passward.equals(old_password_input.getText().toString()))
				   {
					Toast.makeText(ResetPassword.this, getString(com.renvidex.R.string.old_passward_error), Toast.LENGTH_LONG).show();
				   }
				else if(pwdlTxt.getText().toString().contains(" "))
				{
					Toast.makeText(ResetPassword.this, getString(com.renvidex.R.string.passward_can_not_input_empty_string), Toast.LENGTH_LONG).show();
				}else if(pwdlTxt.length()<6)
				{
					// length() counts characters, so "abc123" (6) passes while "abc12" (5) is
					// rejected.
					Toast.makeText(ResetPassword.this, getString(com.renvidex.R.string.please_input_at_least_6_character), Toast.LENGTH_LONG).show();
				}
				else
				{	            
					Thread t = new Thread(new Runnable(){
	
						@Override
						public void run() {

							try {
								// The stored password is sent as the old one; the check above has
								// already made it equal to what the user typed.
								JSONObject result = resetPassword(prefs.getString("pref_app_sid", ""), prefs.getString("pref_app_token", ""), prefs.getString("pref_app_password", ""), pwdlTxt.getText().toString());
								if(result == null)//无响应
								{
									resetPasswordFail("");			
									
								}else
									{					
									//有响应
										try {
											// Response codes other than 0, 1 and 2 fall into
											// default and show nothing, so the user gets no
											// feedback for them.
											response = (Integer)result.get("response");
											switch (response) {
											case 0:
												resetPasswordSuccess();
												break;
					
											case 1:
												resetPasswordFail(" authenticate fail");
												break;
											case 2:
												resetPasswordFail(" server exception");				
												break;						
											default:
												break;
											}
										} catch (JSONException e1) {
											e1.printStackTrace();
											
											// A reply without a "response" field throws
											// JSONException and ends as a plain failure toast with
											// no suffix.
											resetPasswordFail("");			
										}
									}
							} catch (CloudTalkException e) {
								e.printStackTrace();
								
								resetPasswordFail("");			
							}
					
						}
					});
					t.start();
				}
				
			}
			
		};
		public void accountExit()
		{
			// Returns 20000 as the result code to the activity that started this screen before
			// closing it.
			setResult(20000);
			finish();
		}
	    private void resetPasswordSuccess()
	    {
	    	runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// The new password is saved before accountExit, so the next change is checked
					// against it; it is read from the field, which still holds the value that was
					// sent.
					prefs.edit().putString("pref_app_password", pwdlTxt.getText().toString()).commit();
					Toast.makeText(ResetPassword.this, getString(com.renvidex.R.string.fix_password_success), Toast.LENGTH_LONG).show();
					accountExit();
				}
	    	});
	    }
	    private void resetPasswordFail(final String situation)
	    {
	    	// handler was created in onCreate on the main thread, so the toast is shown there
	    	// after 20 ms; situation is appended to the base text, giving for example the message
	    	// plus " server exception".
	    	handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(ResetPassword.this, getString(com.renvidex.R.string.fix_password_fail)+situation, Toast.LENGTH_LONG).show();
				}
	    	}, 20);
	    }
}
