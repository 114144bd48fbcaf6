/*
 * Lets the user change the app password using three fields: old, new and repeated new. The confirm
 * button is enabled only while all three fields are non-empty. A click first checks the old
 * password against the locally stored "pref_app_password", then validates the new one. A valid
 * change is sent to the server on a worker thread through CloudTalkUserClient, and the numeric
 * "response" field decides between success and a toast. On success the new password is saved, and
 * a dialog leads to clearing stored login data and returning to SSOLoginActivity.
 */
package com.VelreRel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.VelreRel.sso.SSOLoginActivity;
import com.VelreRel.utils.AccUtil;
import com.me.renvidex.TApplication;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.me.renvidex.utility.StringUtils;
import com.me.renvidex.utility.ToastUtils;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The activity is itself the TextWatcher for all three password fields, so afterTextChanged runs
 * after an edit to any of them.
 */
public class PasswordActivity extends BaseActivity implements TextWatcher{
	private ToastUtils toastUtils;
	private ImageButton ibReturn;
	/**
	 * Only one of these two buttons is visible at a time: btConfirmClickable carries the listener,
	 * and btConfirmNot stands in for it while input is incomplete.
	 */
	private Button btConfirmClickable,btConfirmNot;
	private EditText etOldPasw,etNewPasw,etAgainNewPasw;
	private ImageView imgClear1,imgClear2,imgClear3;
	int oldPasw,againNewPase,newPasw;
	private TextView tvTitle,tvHint1,tvHint2,tvConfirm;
	private RelativeLayout rlLayout3;
	/**
	 * Holds the stored password, sid and token used for the check and the request, and the login
	 * keys cleared after success.
	 */
	private SharedPreferences prefs;
	private AccUtil mAccUtil;
	Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_password);
		initView();
		initEvents();
		// Assigned after initEvents, which is fine because the listeners only read prefs when
		// clicked, after onCreate has finished.
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		// Created on the main thread, so runnables posted by resetPasswordFail and
		// oldPasswordWrong run there even when those methods are called from the worker thread.
		handler=new Handler();
	}

	private void initView()
	{
		toastUtils = ToastUtils.createToastConfig();
		ibReturn=(ImageButton) findViewById(R.id.Ib_return);
		btConfirmClickable=(Button) findViewById(R.id.But_confirm_clickable);
		btConfirmNot=(Button) findViewById(R.id.But_confirm_not);
		etOldPasw=(EditText) findViewById(R.id.Et_input_old_password);
		etNewPasw=(EditText) findViewById(R.id.Et_input_new_pwd);
		etAgainNewPasw=(EditText) findViewById(R.id.Et_again_input_enw_pwd);
		imgClear1=(ImageView) findViewById(R.id.Img_clear1);
		imgClear2=(ImageView) findViewById(R.id.Img_clear2);
		imgClear3=(ImageView) findViewById(R.id.Img_clear3);
		oldPasw=etOldPasw.getText().toString().length();
		newPasw=etNewPasw.getText().toString().length();
		againNewPase=etAgainNewPasw.getText().length();
	}
	
	
	private void initEvents()
	{

		etOldPasw.addTextChangedListener(this);
		etNewPasw.addTextChangedListener(this);
		etAgainNewPasw.addTextChangedListener(this);
		// The selected state of each eye icon tracks whether its field shows plain text: selected
		// uses HideReturnsTransformationMethod (visible), unselected uses
		// PasswordTransformationMethod (masked).
		imgClear1.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(imgClear1.isSelected()){                       
                	imgClear1.setSelected(false);
                    etOldPasw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // Puts the caret back at the end of the text after the display mode changes.
                    etOldPasw.setSelection(etOldPasw.getText().toString().length());
                }else{                       
                    imgClear1.setSelected(true);
                    etOldPasw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    etOldPasw.setSelection(etOldPasw.getText().toString().length());
                }        
            }
        });
		imgClear2.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(imgClear2.isSelected()){                       
                	imgClear2.setSelected(false);
                    etNewPasw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    etNewPasw.setSelection(etNewPasw.getText().toString().length());
                }else{                       
                	imgClear2.setSelected(true);
                    etNewPasw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    etNewPasw.setSelection(etNewPasw.getText().toString().length());
                }
            }
        });	
		imgClear3.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(imgClear3.isSelected()){                       
                	imgClear3.setSelected(false);
                    etAgainNewPasw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    etAgainNewPasw.setSelection(etAgainNewPasw.getText().toString().length());
                }else{                       
                	imgClear3.setSelected(true);
                    etAgainNewPasw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    etAgainNewPasw.setSelection(etAgainNewPasw.getText().toString().length());
                }        
            }
        }); 
		ibReturn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				PasswordActivity.this.finish();
			}
		});
		
		btConfirmClickable.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				// Local gate: the request is only sent when the typed old password equals the
				// stored one, so a mismatch never reaches the server.
				String savedPassword=prefs.getString("pref_app_password", "");
				
				if(savedPassword.equals(etOldPasw.getText().toString()))
				{
					// Checks run in order (length, then StringUtils.isLettersAndDigits, then
					// equality with the repeat field), and only the first failing rule is
					// reported. For example, a five-character new password stops here.
					if(etNewPasw.getText().toString().length()<6) 
					{
						toastUtils.ToastShow(PasswordActivity.this, (ViewGroup) findViewById(R.id.Rl_layout),"请输入至少6位密码");
						return;
					}
					if(!StringUtils.isLettersAndDigits(etNewPasw.getText().toString())) 
					{
						toastUtils.ToastShow(PasswordActivity.this, (ViewGroup) findViewById(R.id.Rl_layout),getString(R.string.passward_can_not_input));
						return;
					}
					if(etNewPasw.getText().toString().equals(etAgainNewPasw.getText().toString())) 
					{
						
						sendFixPasswd();
					}
					else
					{
						toastUtils.ToastShow(PasswordActivity.this, (ViewGroup) findViewById(R.id.Rl_layout),"输入的密码不一致");
						return;
					}
					
				}
				else
				{
					// Same message the server path shows for response code 4.
					oldPasswordWrong(" 原始密码不正确");
				
				}
			}
		});
		}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * Re-evaluated after every edit, so clearing any one field switches back to the disabled
	 * button.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (isConfrimOn())
		{
			btConfirmClickable.setVisibility(View.VISIBLE);
			btConfirmNot.setVisibility(View.GONE);
		}else
		{
			btConfirmClickable.setVisibility(View.GONE);
			btConfirmNot.setVisibility(View.VISIBLE);
		}
			
		
	}
	
	/**
	 * Only checks that each field is non-empty. Length, characters and matching are checked later
	 * in the click handler.
	 */
	private boolean isConfrimOn() {
		boolean b_old = true;
		if(etOldPasw.getText().toString().isEmpty())
			b_old = false;
		boolean b_new = true;
		if(etNewPasw.getText().toString().isEmpty())
			b_new = false;
		boolean b_again = true;
		if(etAgainNewPasw.getText().toString().isEmpty())
			b_again = false;
		
		boolean result = b_old && b_new && b_again ?  true :false;
		Log.i("CTY","result:"+result);
		return result;
	}
	
	/**
	 * Returns null if Const.APP_SERVER_DOMAIN is not a valid URI. A CloudTalkException from
	 * fixPassword is passed to the caller.
	 */
	private JSONObject resetPassword(String sid,String token,String oldPassword,String newPassword) throws CloudTalkException {
		CloudTalkUserClient client = null;
		try {
			client = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", 5000);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		if(client == null) {
			return null;
		}
		
		return client.fixPassword(sid, token, oldPassword, newPassword);
	}
	


	/**
	 * Runs the request off the main thread. Response 0 means success, 1 and 2 show a failure text,
	 * and 4 reports a wrong old password. Other codes show nothing. A null result, a JSONException
	 * or a CloudTalkException all end in resetPasswordFail("").
	 */
	private void sendFixPasswd() {
		Thread t = new Thread(new Runnable(){
			public void run(){
				try {
					JSONObject data = resetPassword(prefs.getString("pref_app_sid", ""), prefs.getString("pref_app_token", ""), etOldPasw.getText().toString(), etNewPasw.getText().toString());
					
					if(data == null) {
						resetPasswordFail("");
						return;
					}
					
					try {
						// data.get throws JSONException when "response" is absent, which is
						// handled by the inner catch.
						int response = (Integer) data.get("response");
						Log.i("password","response:"+response);
						switch(response)
						{
						case 0:
							resetPasswordSuccess();
							break;
						case 1:
							resetPasswordFail(" authenticate fail");
							break;
						case 2:
							resetPasswordFail(" server exception");
							break;
						case 4:
							oldPasswordWrong(" 原始密码不正确");
							break;
						default:
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						resetPasswordFail("");
					}
					

				} catch (CloudTalkException e) {
					e.printStackTrace();
					resetPasswordFail("");
				}
			}
		});
		t.start();

	}
	
	/**
	 * Switches to the UI thread before writing prefs and building the dialog, because this is
	 * called from the worker thread. The saved value is whatever the new-password field holds at
	 * that moment.
	 */
	private void resetPasswordSuccess() {
		runOnUiThread(new Runnable(){
			public void run(){
				prefs.edit().putString("pref_app_password", etNewPasw.getText().toString()).commit();
				showSuccessfulDialog();
			}
		});
		
		
	}
	
	/**
	 * The dialog is shown before its window size is set to 250 by 156 dp via dip2px. The inflated
	 * view is then set as its content, and the hint and confirm text are filled in.
	 */
	private void showSuccessfulDialog()
	{
		View view=LayoutInflater.from(PasswordActivity.this).inflate(R.layout.dialog_add_dep, null);
		final Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		WindowManager.LayoutParams params=dialog.getWindow().getAttributes();
		ScreenAdapterUtility sau=new ScreenAdapterUtility(this);
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		int height = view.getMeasuredHeight();
		int width = view.getMeasuredWidth();
		int widthPx = (int) (width * Const.Zoom);
		int heightPx = (int) (height * Const.Zoom);
		params.width=sau.dip2px(250);
		params.height=sau.dip2px(156);
		dialog.getWindow().setAttributes(params);
		dialog.setContentView(view);
		tvTitle=(TextView) view.findViewById(R.id.Tv_title);
		tvHint1=(TextView) view.findViewById(R.id.Tv_hint1);
		tvHint2=(TextView) view.findViewById(R.id.Tv_hint2);
		rlLayout3=(RelativeLayout) view.findViewById(R.id.Rl_layout3);
		// The layout has two hint lines, but only the first is used here.
		tvHint2.setVisibility(View.INVISIBLE);
		tvConfirm=(TextView) view.findViewById(R.id.Tv_confirm);
		
		tvHint1.setText("您已修改密码，请重新登录");
		tvConfirm.setText("确定");
		
		// Confirming logs the user out. It cancels the dialog, sets result 20000, removes the user
		// token through AccUtil and blanks the stored login keys. It then brings SSOLoginActivity
		// to the front and finishes every activity tracked in CamApplication.listActivity.
		rlLayout3.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.cancel();
				setResult(20000);
				mAccUtil=AccUtil.getInstance(PasswordActivity.this);
				mAccUtil.removeUserToken();
				prefs.edit().putString("pref_wechat_code", "").commit();
				prefs.edit().putString("pref_app_account", "").commit();
				prefs.edit().putString("pref_app_oauth", "").commit();
				prefs.edit().putString("pref_wechat_code", "").commit();
				prefs.edit().putString("pref_app_sid", "").commit();
				//清空登录信息，重新登录
				 Intent it=new Intent(PasswordActivity.this,SSOLoginActivity.class);
				 // REORDER_TO_FRONT brings an existing SSOLoginActivity instance forward instead
				 // of stacking a new one.
				 it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				 startActivity(it);
				 Log.i("CTY","length:"+CamApplication.listActivity.size());
				 for(int i=0;i<CamApplication.listActivity.size();i++)
				 {
					 CamApplication.listActivity.get(i).finish();
				 }
				 // Emptied after the loop, so the list does not keep references to activities that
				 // have already been finished.
				 CamApplication.listActivity.clear();
				 TApplication.tag=0;
			}
		});

	}

	/**
	 * Posts the toast through the main-thread handler with a 20 ms delay, which lets the worker
	 * thread call this method. An empty situation string still shows a toast.
	 */
	private void resetPasswordFail(final String situation) {
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				toastUtils.ToastShow(PasswordActivity.this, (ViewGroup) findViewById(R.id.Rl_layout),situation);
			}
		}, 20);
	}
	
	/**
	 * Posts its toast the same way as resetPasswordFail. It is used both for the local mismatch
	 * and for server response 4.
	 */
	private void oldPasswordWrong(final String situation)
	{
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				toastUtils.ToastShow(PasswordActivity.this, (ViewGroup) findViewById(R.id.Rl_layout),situation);
			}
		}, 20);
		
	}

}
