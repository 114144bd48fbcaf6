/*
 * Registers a new account with an email address and a password. onCreate wires the input fields
 * and a single register button. The button's click handler checks the input, runs register2 in a
 * background AsyncTask, and turns the server's JSON reply into a toast. The isClick flag blocks
 * repeated clicks until toastString clears it, and every outcome path of the handler ends in a
 * toastString call. initDeleteBtns runs last in onCreate and sets up the clear-field and
 * show-password buttons; the user-name watcher keeps the clear button in step with the field's
 * text.
 */
package com.VelreRel.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.CamAlertDialog;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

public class SSOSmsRegActivity extends AddAccountsActivity
{

    /**
     * Holds the email address that the click handler validates and sends as the account name.
     */
    EditText mPhoneNumInput;
    EditText mPasswordInput;
    TextView mAccountErrorText;
    CheckBox mAgreeCheck;
    /**
     * Click guard. It is set on the first accepted click and cleared only by toastString, so
     * further clicks are ignored until some message has been shown.
     */
    boolean isClick = false;

    View mBackBtn;
    
    /**
     * Default shared preferences. The background task reads the stored device uid from them.
     */
    private SharedPreferences prefs;
    
    View mShowPasswordBtn;
    View mUserNameDeleteBtn;
    
    boolean mCountDownRunning = false;
    
    TelephonyManager mTelephonyManager;
    
    boolean mCapthaGot = false;

    boolean mAccountAvailable = false;

    /**
     * Builds a user client for Const.APP_SERVER_DOMAIN with the path prefix "/v1" and returns the
     * reply of emailRegister. It returns null when the domain is not a valid URI. The client call
     * takes the uid first, then email and password.
     */
    public JSONObject register2(String email, String password, String uid) throws CloudTalkException 
    {
        CloudTalkUserClient userClient = null;
        try{
            userClient =  new CloudTalkUserClient(
                    new URI(Const.APP_SERVER_DOMAIN),
                    "/v1",
                    5000);
        }catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (userClient == null) return null;
        return userClient.emailRegister(uid, email, password);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_sms_reg);
        
        ((TextView) this.findViewById(R.id.common_title_text)).setText(R.string.k_login_title_regist);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this); 

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.getLine1Number();
        
        ((TextView)findViewById(R.id.common_title_text)).setText(R.string.device_account_register);
        
        mAccountErrorText = (TextView)findViewById(R.id.account_error);
        // Starts hidden. The user-name watcher hides it again whenever the field contains text.
        mAccountErrorText.setVisibility(View.INVISIBLE);
        
        mPhoneNumInput = (EditText)findViewById(R.id.phonenum_input);
        // The watcher calls setUserNameDeleteBtnVisible, which uses mUserNameDeleteBtn. That field
        // is assigned only in initDeleteBtns at the end of onCreate.
        mPhoneNumInput.addTextChangedListener(mUserNameWatcher);
        mPhoneNumInput.requestFocus();
        mPhoneNumInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        mPasswordInput = (EditText)findViewById(R.id.password_input);
        mPasswordInput.addTextChangedListener(mPasswordWatcher);
        
        mAgreeCheck = (CheckBox)findViewById(R.id.agree_license_check);
        
        Button mRegisterBtn1 = (Button)findViewById(R.id.register_btn1);
        mRegisterBtn1.setEnabled(true);
        
        mRegisterBtn1.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only the first click goes through. Later clicks return here until toastString
                // resets isClick.
                if (!isClick)
                {
                    isClick = true;
                }
                else
                {
                	return;
                }
            	
                final String strEmail = mPhoneNumInput.getText().toString();
                final String password = mPasswordInput.getText().toString();
                
                // Linkify.addLinks returns true when it finds at least one email address anywhere
                // in the text, so extra text around a valid address also passes. As a side effect
                // it adds link spans to the field's text.
                if(!Linkify.addLinks(mPhoneNumInput.getText(), Linkify.EMAIL_ADDRESSES)){
                    toastString(getString(R.string.input_complete_reg_msg));
                }else if(mPasswordInput.getText().toString().contains(" ")){
                    toastString(getString(R.string.passward_can_not_input_empty_string));
                }else if(mPasswordInput.getText().toString().length()<6){
                    toastString(getString(R.string.please_input_at_least_6_character));
                }else{
                	
                	// Runs the network call off the main thread. The progress dialog is shown
                	// before the call and hidden after it.
                	new AsyncTask<Void, Void, String>() {
                        
                        @Override
                        protected void onPreExecute() {
                        	super.onPreExecute();
                            showProgressDialog();
                        }
                        
                        @Override
                        protected void onPostExecute(String result) {  
                        	super.onPostExecute(result);
                            hideProgressDialog();
                            
                            // An empty result means doInBackground caught an exception, so it is
                            // reported as a failure.
                            if(!result.equals("")){
                                try {
                                    JSONObject registerObj = new JSONObject(result);
                                    // Code 0 shows the activate message and closes the screen;
                                    // codes 1 and 2 show their own messages. Any other code, a
                                    // missing "response" key or unparsable JSON shows the generic
                                    // failure.
                                    int resp = registerObj.getInt("response");
                                    
                                    if(resp == 0){
                                        toastString(getString(R.string.register_success_please_actvivate));
                                        // Only success closes the screen. On failure the user's
                                        // input stays for another try.
                                        finish();
                                    }else if (resp == 1){
                                        toastString(getString(R.string.invalid_account_name));
                                    }else if (resp == 2){
                                        toastString(getString(R.string.duplicate_with_verified_account_name));
                                    }else{
                                        toastString(getString(R.string.register_fail));
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    toastString(getString(R.string.register_fail));
                                }catch (Exception e){
                                    toastString(getString(R.string.register_fail));
                                }
                            }else{
                                toastString(getString(R.string.register_fail));
                            }
                        }
                        
                        @Override
                        protected String doInBackground(Void... params) {
                        	// Stays empty if building the URI or the registration call throws.
                        	// onPostExecute reads an empty string as failure.
                        	String result ="";
                            try {
                                CloudTalkUserClient userClient = new CloudTalkUserClient(
                                        new URI(Const.APP_SERVER_DOMAIN),
                                        "/v1",
                                        5000);
                                // The device uid comes from the "pref_app_device_uid" preference,
                                // or is "" if it was never stored.
                                JSONObject data = register2(strEmail,password,
                                        prefs.getString("pref_app_device_uid", ""));

                                result = data.toString();
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            } catch (CloudTalkException e) {
                                e.printStackTrace();
                            }
                        	return result;                            
                        }
                    }.execute(null, null);   
                }
            }
        });
        
        // Must run after mPhoneNumInput is assigned, because it reads that field's text to set the
        // delete button's first visibility.
        initDeleteBtns();
    }
    
    /**
     * Posts the toast to the main looper, so it can be called from the background thread as well
     * as the UI thread. isClick is cleared at once on the calling thread, not when the toast
     * appears, which lets the register button work again.
     */
    private void toastString(String msg){
        final String msgT = msg;    
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SSOSmsRegActivity.this, msgT, Toast.LENGTH_LONG).show();
            }
        });
        isClick = false;
    }
    
    public void onBack(View view) {
        finish();
    }

    private void initDeleteBtns() {
        mUserNameDeleteBtn = findViewById(R.id.phone_delete_btn);
        mUserNameDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhoneNumInput.setText("");
            }
        });
        setUserNameDeleteBtnVisible(!TextUtils.isEmpty(mPhoneNumInput.getText()));
        
        mShowPasswordBtn = findViewById(R.id.show_password_btn);
        mShowPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePassword(mPasswordInput, (ImageView)mShowPasswordBtn);
            }
        });
    }
    
    /**
     * Shows the delete button only while the field has text, and hides the account error once text
     * is present.
     */
    TextWatcher mUserNameWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setUserNameDeleteBtnVisible(s.length() > 0);
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0)
                mAccountErrorText.setVisibility(View.INVISIBLE);
        }
    };
    
    TextWatcher mPasswordWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before,  int count) {
            
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    
    /**
     * Flips the password variation bit in the input type. If the bit is set, it is removed so the
     * text shows and the checked icon appears. Otherwise the bit is added back and the default
     * icon is shown. The caret then moves to the end of the text.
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
    
    private void setUserNameDeleteBtnVisible(boolean visible) {
        mUserNameDeleteBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Shows a non-cancelable error dialog whose single OK button only dismisses it. Any exception
     * while building or showing the dialog is swallowed.
     */
    public void showErrorDialog(String msg) {
        try {
            CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
            builder.setIsError(true);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, null);
            builder.setCancelable(false);
            builder.show();
        } catch (Exception e) {
            // no handle
        }

    }
}
