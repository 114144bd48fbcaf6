/*
 * Runs a two-step password reset for an account identified by a phone number or an email address:
 * the user first requests a verification code, then enters the code plus a new password twice. Two
 * text watchers keep the request button and the confirm button enabled only while the fields they
 * need are non-empty. Each server call runs on its own worker thread and reports back through
 * helpers that post toasts or the success dialog to the UI thread. A successful SMS code request
 * also starts a one-second Timer countdown that keeps the request button disabled for 60 ticks.
 * The `isChina` flag chooses between routing by the intent's `type` extra and routing by the
 * account text's length or pattern.
 */
package com.VelreRel.sso;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener only for the two show-password toggles; the request and confirm
 * buttons get the separate `verify` and `send` listeners.
 */
public class SSOSmsForgotPassword extends Activity implements OnClickListener {
	EditText emailTxt;
	EditText verify_text;
	EditText again_password;
	EditText password_input;
	Button verify_btn;
	Button confirmBtn;
	Button verify_btn1;
	private CloudTalkUserClient userClient;
	private SharedPreferences prefs;
	Handler handler;
	/**
	 * Holds the last numeric code read from a server reply; worker threads overwrite it and
	 * nothing reads it outside those threads.
	 */
	int response = 5;
	/**
	 * Either "email" or "phone" when `isChina` is set, taken from the launching intent in
	 * findViewById; otherwise it stays empty and the branches that test it are skipped.
	 */
	String type = "";
	
	
	/**
	 * 60 means no countdown is running; while it is below 60, myWatcher leaves the request button
	 * alone.
	 */
	int Second = 60;

	View mShowPasswordBtn;
	View mShowPasswordBtn2;
	/**
	 * Created lazily by countDownInSecond and set back to null when the countdown reaches zero, so
	 * the next countdown gets a fresh Timer.
	 */
	Timer mTimer;
	boolean isChina = false;
	
	/**
	 * Handles the request-code button; it validates the account field and then starts the phone or
	 * email code request.
	 */
	OnClickListener verify = new OnClickListener() {
		
		public void onClick(View v) {

			if (isChina) {

				if (type.equals("email")) {
					// Linkify.addLinks returns true when it finds at least one match anywhere in
					// the text, and it also attaches link spans to the field's Editable.
					if (Linkify.addLinks(emailTxt.getText(), Linkify.EMAIL_ADDRESSES)) {
						emailGetVerifyCode(v);
					} else {
						toastMessage(getString(R.string.input_complete_reg_msg),v);
					}
				} else if (type.equals("phone")) {
					
					if (Linkify.addLinks(emailTxt.getText(), Linkify.PHONE_NUMBERS)) {
						Log.i("CTY", "type.equals phone ");
						phoneGetVerifyCode(v);
					} else {
						toastMessage(getString(R.string.input_complete_phone_msg),v);
					}
				}
				
			} else {
				// When `isChina` is false only phone codes are requested, and the account must be
				// exactly 11 characters long, for example eleven digits.
				if (emailTxt.getText().length() == 11)
					phoneGetVerifyCode(v);
				else {
					// An empty field and a field of 1 to 10 characters get different messages;
					// text longer than 11 characters gets no message and no request.
					if (emailTxt.getText().toString().length() < 1) {
						toastMessage(getString(R.string.please_input_phone),v);

					} else if (emailTxt.getText().toString().length() > 0
							&& emailTxt.getText().toString().length() < 11) {
						toastMessage(getString(R.string.input_complete_phone_msg),v);
					}
				}
			}
		}
	};
	
	
	 /**
	  * Watches only the account field and enables the request button whenever it is non-empty.
	  */
	 TextWatcher myWatcher=new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		
		}
		
		public void afterTextChanged(Editable s) {
			// Skipped during a countdown so typing cannot re-enable a button that checkTime is
			// holding disabled.
			if (Second == 60) {
			if (isConfrimOn(1)) {
				Log.i("YanZhen", "111111");
					verify_btn.setBackgroundResource(R.drawable.selector_button1);
					verify_btn.setEnabled(true);
				} else {
					Log.i("YanZhen", "222222");
					verify_btn.setBackgroundResource(R.drawable.img_not_click);
					verify_btn.setEnabled(false);
				}
			}
		}
	};
	
	

	/**
	 * Attached to the code field and both password fields; it enables confirm only when
	 * isConfrimOn(2) finds all four fields filled.
	 */
	TextWatcher mWatcher=new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		public void afterTextChanged(Editable s) {
				
			if (isConfrimOn(2)){
				confirmBtn.setBackgroundResource(R.drawable.selector_button1);
				confirmBtn.setEnabled(true);
			}else{
				confirmBtn.setBackgroundResource(R.drawable.img_not_click);
				confirmBtn.setEnabled(false);
			}
		}
	};
	
	/**
	 * Checks the form in a fixed order and shows the first failing message, then routes to the
	 * email or phone reset.
	 */
	OnClickListener send = new OnClickListener() {
		public void onClick(View v) {
			// A space anywhere is rejected before the emptiness checks, so " " gives the space
			// message, not the empty-field one.
			if (password_input.getText().toString().contains(" ")) {
				toastMsgAfterReset(getString(R.string.passward_can_not_input_empty_string),v);
			} else if (emailTxt.getText().toString().equals("")
							|| verify_text.getText().toString().equals("")
							|| password_input.getText().toString().equals("")) {
				toastMsgAfterReset(getString(R.string.check_account_passward_verify_code),v);
			} else if (password_input.length() < 6) {
					toastMsgAfterReset(getString(R.string.please_input_at_least_6_character),v);
			} else if (!password_input.getText().toString()
					.equals(again_password.getText().toString())) {
				toastMsgAfterReset(getString(R.string.password_not_consistent),v);
			} else if (verify_text.getText().length()<6){
					toastMsgAfterReset(getString(R.string.input_complete_verify_code),v);
			}else if (!StringUtils.isLettersAndDigits(password_input.getText().toString())){
					toastMsgAfterReset(getString(R.string.passward_can_not_input),v);
			}else if (!StringUtils.isLettersAndDigits(again_password.getText().toString())){
			toastMsgAfterReset(getString(R.string.passward_can_not_input),v);
		} else {
				if (isChina) {
					if (type.equals("email")) {
						if (Linkify.addLinks(emailTxt.getText(), Linkify.EMAIL_ADDRESSES)) {
								resetEmailPwd(v);
						} else {
								toastMsgAfterReset(getString(R.string.input_complete_reg_msg),v);
						}
					} else if (type.equals("phone")) {
						if (Linkify.addLinks(emailTxt.getText(), Linkify.PHONE_NUMBERS)) {
							resetPhonePwd(v);
						} else {
							toastMsgAfterReset(getString(R.string.input_complete_phone_msg),v);
							}
						}
				} else {
					// Without `isChina`, email is tried first, so text containing an address goes
					// to the email reset even if it also contains digits that look like a phone
					// number.
					if (Linkify.addLinks(emailTxt.getText(), Linkify.EMAIL_ADDRESSES)) {
							resetEmailPwd(v);
					} else if (Linkify.addLinks(emailTxt.getText(), Linkify.PHONE_NUMBERS)) {
							resetPhonePwd(v);
					} else {
							toastMsgAfterReset(getString(R.string.please_input_email_or_phone),v);
							}
						}
					}
			}
		
		};
	
	
	/**
	 * Called from the worker thread in phoneGetVerifyCode after a 200 reply; it resets the counter
	 * and starts ticking on the Timer's own thread.
	 */
	private void countDownInSecond() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

			}
		});
		Second = 60;
		if (mTimer == null) {
			mTimer = new Timer();
		}
		// First tick at delay 0, then one every 1000 ms; each tick only hands the real work to the
		// UI thread through checkTime.
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				checkTime();

			}
		}, 0, 1000);
	}

	/**
	 * Trace: ticks show 60, 59 … 1 while decrementing, so the 61st tick, about 60 seconds after
	 * the start, sees 0, stops the Timer and restores the button.
	 */
	private void checkTime() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (Second == 0) {
					// The null check keeps a tick that was already queued after cancel from
					// resetting the button a second time.
					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
						verify_btn.setText(getString(R.string.get_messCode));
						verify_btn.setEnabled(true);
						verify_btn.setBackgroundResource(R.drawable.selector_button1);
						Second = 60;
					}

				} else {
					verify_btn.setBackgroundResource(R.drawable.img_not_click);
					verify_btn.setEnabled(false);
					// The label shows the remaining seconds before the decrement, so the first
					// tick shows 60.
					verify_btn.setText(Second + "秒后重新获取");
					Second--;
				}
			}
		});

	}

	/**
	 * The selected state of each toggle records whether its field currently shows plain text.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_password_btn:
			if (mShowPasswordBtn.isSelected()) {
				password_input
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				mShowPasswordBtn.setSelected(false);
				// The cursor is moved back to the end of the text after the transformation method
				// changes.
				password_input.setSelection(password_input.getText().length());
			} else {
				mShowPasswordBtn.setSelected(true);
				// HideReturnsTransformationMethod shows the characters as typed, only hiding line
				// breaks.
				password_input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				password_input.setSelection(password_input.getText().length());
			}
			break;

		case R.id.show_password_bn2:
			if (mShowPasswordBtn2.isSelected()) {
				again_password
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				mShowPasswordBtn2.setSelected(false);
				again_password.setSelection(again_password.getText().length());
			} else {
				mShowPasswordBtn2.setSelected(true);
				again_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				again_password.setSelection(again_password.getText().length());
			}
				break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		// If the server domain is not a valid URI, the error is only printed and `userClient`
		// stays null.
		try {
			userClient = new CloudTalkUserClient(new URI(
					Const.APP_SERVER_DOMAIN), "/v1", 15000);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		findViewById();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		handler = new Handler();
	}

	/**
	 * Thin wrappers that pass their arguments straight to the client and let CloudTalkException
	 * reach the calling worker thread.
	 */
	public JSONObject smsResetPwd(String number, String uid, String code,
			String newPWD) throws CloudTalkException {
		return userClient.phoneResetPwd(number, uid, code, newPWD);
	}

	public JSONObject emailResetPwd(String emailName, String uid, String code,
			String newPWD) throws CloudTalkException {
		return userClient.emailResetPwd(emailName, uid, code, newPWD);
	}

	public JSONObject emailResetPwdSendCode(String emailName, String uid)
			throws CloudTalkException {
		return userClient.emailResetPwdGetCode(emailName, uid);
	}

	public JSONObject smsResetPwdGetCode(String number, String uid)
			throws CloudTalkException {
		return userClient.phoneResetPwdGetCode(number, uid);
	}

	/**
	 * Closes this screen.
	 */
	public void onBack(View view) {
		
		finish();
	}

	/**
	 * Wires views and listeners; both action buttons start disabled until the watchers see input.
	 */
	private void findViewById() {
		mShowPasswordBtn = findViewById(R.id.show_password_btn);
		mShowPasswordBtn2 = findViewById(R.id.show_password_bn2);
		mShowPasswordBtn.setOnClickListener(this);
		mShowPasswordBtn2.setOnClickListener(this);
		confirmBtn = (Button) findViewById(R.id.But_confirm);
		verify_btn = (Button) findViewById(R.id.verify_btn);
		// The request button starts selected but disabled; myWatcher enables it after the first
		// character is typed.
		verify_btn.setSelected(true);
		verify_btn.setEnabled(false);
		emailTxt = (EditText) findViewById(R.id.phonenum_input);
		verify_text = (EditText) findViewById(R.id.verify_text);
		password_input = (EditText) findViewById(R.id.password_input);
		again_password = (EditText) findViewById(R.id.Et_again_input_pwd);
		
		emailTxt.addTextChangedListener(myWatcher);
		verify_text.addTextChangedListener(mWatcher);
		password_input.addTextChangedListener(mWatcher);
		again_password.addTextChangedListener(mWatcher);

		// With `isChina` set, the intent extra "type" picks the account hint and later decides
		// which server API is used.
		if (isChina) {

			try {
				type = getIntent().getStringExtra("type");
			} catch (Exception e) {
			}
			if (type.equals("email")) {
				emailTxt.setHint(getString(R.string.k_login_edit_hint_account));
			} else if (type.equals("phone")) {
				emailTxt.setHint(getString(R.string.please_enter_your_phone_number));
			}
		}
		verify_btn.setOnClickListener(verify);
		confirmBtn.setEnabled(false);
		// Confirm stays disabled until mWatcher fires with all four fields filled.
		confirmBtn.setOnClickListener(send);
		
	}

	
	/**
	 * Flips the password-variation bit in the field's input type instead of changing the
	 * transformation method, and swaps the icon to match.
	 */
	@SuppressWarnings("unused")
	private void togglePassword(EditText et, ImageView img) {
		int type = et.getInputType();
		
		// A non-zero masked result means the field is masked, so the bit is cleared to reveal the
		// text.
		if ((type & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
			type &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
			img.setImageResource(R.drawable.ic_show_password_checked);
		} else {
			type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			img.setImageResource(R.drawable.ic_show_password_default);
		}
		et.setInputType(type);
		et.setSelection(et.getText().length());
	}

	/**
	 * The three toast helpers make the same ToastUtils call with 1000 and the anchor view; each
	 * posts to the UI thread because worker threads call them.
	 */
	private void toastMsgAfterReset(final String msg,final View v) {
		runOnUiThread(new Runnable() {
			public void run() {
				ToastUtils.showToast(SSOSmsForgotPassword.this, msg, 1000, v);
			}
		});
	}

	private void toastMessage(final String msg,final View v) {
		runOnUiThread(new Runnable() {
			public void run() {
				ToastUtils.showToast(SSOSmsForgotPassword.this, msg, 1000, v);
			}
		});
	}

	private void toastMessageForSuccess(final String msg,final View v) {
		runOnUiThread(new Runnable() {
			public void run() {
				ToastUtils.showToast(SSOSmsForgotPassword.this, msg, 1000, v);
			}
		});
	}

	/**
	 * Sends the phone number, the stored device uid, the code and the new password from a worker
	 * thread, then maps the reply code to a dialog or a toast.
	 */
	private void resetPhonePwd(final View v) {

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The device uid comes from default SharedPreferences under
					// "pref_app_device_uid" and falls back to an empty string.
					JSONObject data = smsResetPwd(emailTxt.getText()
							.toString(), prefs.getString(
							"pref_app_device_uid", ""), verify_text.getText()
							.toString(), password_input.getText().toString());
					if (data == null) {
						 toastMessage(getString(R.string.get_verify_fail),v);
					} else {
						try {
							// A reply without a "response" key throws JSONException and shows the
							// generic failure toast.
							response = (Integer) data.get("response");
							switch (response) {
							// The phone reset API signals success with 200, while the email APIs
							// use 0.
							case 200: {
								toastDialog();

							}
								break;
							case 339002:
								toastMessage(getString(R.string.invalid_phone_number),v);
								break;
							case 339003:
								toastMessage(getString(R.string.not_an_existed_phone_number),v);
								break;
							case 339004:
								toastMessage(getString(R.string.verify_code_not_matched),v);
								break;
							case 339005:
								toastMessage(getString(R.string.verify_code_has_been_expired),v);
								break;
							// Any code not listed produces no feedback at all.
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							toastMessage(getString(R.string.get_verify_fail),v);
						}
					}
				} catch (CloudTalkException e) {
					e.printStackTrace();
					toastMessage(getString(R.string.get_verify_fail),v);
				}
			}
		});
		t.start();

	}

	/**
	 * Moves dialog creation to the UI thread, since it is reached from a worker thread.
	 */
	private void toastDialog() {
		runOnUiThread(new Runnable() {

			public void run() {
				showDialog();

			}
		});

	}

	
	/**
	 * Views of the success dialog, looked up again each time showDialog runs.
	 */
	private TextView tvTitle;
	private TextView tvHint1;
	private RelativeLayout rlLayout1;
	private RelativeLayout rlLayout2;
	private TextView tvHint2;
	private TextView tvCancle;
	private TextView tvUpdate;
	private TextView tvConfirm;
	private ImageView ivLine;
	private RelativeLayout rlLayout3;

	/**
	 * Reuses the dialog_version layout as a one-button success notice by hiding its other
	 * sections.
	 */
	private void showDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_version, null);
		final Dialog dialog = new AlertDialog.Builder(this).create();
		// show() runs before setAttributes and setContentView, so the window exists and the
		// AlertDialog's own layout is replaced afterwards.
		dialog.show();
		LayoutParams params = dialog.getWindow().getAttributes();
		ScreenAdapterUtility sau=new ScreenAdapterUtility(this);
		
		int w = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		int height = view.getMeasuredHeight();
		int width = view.getMeasuredWidth();
		int scaledWidth = (int)(width*Const.Zoom);
		int scaledHeight = (int)(height*Const.Zoom);
		
		// The window is fixed at 250 by 156 dp, converted to pixels by the screen utility.
		params.width = sau.dip2px(250);
		params.height = sau.dip2px(156);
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
		ivLine = (ImageView)view.findViewById(R.id.Iv_line2);
		
		// Only the hint text and the third layout, which serves as the confirm button, remain
		// visible; the second hint stays invisible but still occupies space.
		rlLayout1.setVisibility(View.GONE);
		rlLayout2.setVisibility(View.GONE);
		tvHint2.setVisibility(View.INVISIBLE);
		ivLine.setVisibility(View.GONE);
		rlLayout3.setVisibility(View.VISIBLE);
		// Tells the user the password was reset and that they should log in again; the confirm
		// text reads "OK".
		tvHint1.setText("你已成功重置密码，请重新登录");
		tvConfirm.setText("确定");
		dialog.setContentView(view);

		
		// Confirming both dismisses the dialog and closes the reset screen.
		rlLayout3.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.cancel();
				finish();
			}
		});

	}

	/**
	 * The email counterpart of resetPhonePwd; it uses the same fields and device uid, with the
	 * email API's reply codes.
	 */
	private void resetEmailPwd(final View v) {

		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject data = emailResetPwd(emailTxt.getText()
							.toString(), prefs.getString(
							"pref_app_device_uid", ""), verify_text.getText()
							.toString(), password_input.getText().toString());
					if (data == null) {
						 toastMessage(getString(R.string.get_verify_fail),v);
									
					} else {
						try {
							response = (Integer) data.get("response");
							switch (response) {
							// 0 is success; 3, 4 and 5 mean unknown account, wrong code and
							// expired code.
							case 0: {
								toastDialog();
								}
								break;
							case 3:
								toastMessage(getString(R.string.email_account_not_exist),v);
								break;
							case 4:
								toastMessage(getString(R.string.verify_code_not_matched),v);
								break;
							case 5:
								toastMessage(getString(R.string.verify_code_has_been_expired),v);
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							toastMessage(getString(R.string.get_verify_fail),v);
								
						}
					}
				} catch (CloudTalkException e) {
					e.printStackTrace();
					toastMessage(getString(R.string.get_verify_fail),v);
				}
			}
		});

		t.start();
	}

	/**
	 * Requests an email code; unlike the SMS path, success starts no countdown.
	 */
	private void emailGetVerifyCode(final View v) {
	
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject data = emailResetPwdSendCode(emailTxt.getText()
							.toString(), prefs.getString(
							"pref_app_device_uid", ""));
					if (data == null) {
						 toastMessage(getString(R.string.get_verify_fail),v);
									
					} else {
						try {
							response = (Integer) data.get("response");
							switch (response) {
							// Success only tells the user to check their mailbox; 1 means an
							// invalid address and 5 means a request sent too soon.
							case 0: {
								toastMessageForSuccess(getString(R.string.check_email_code),v);
								}
								break;
							case 1:
								toastMessage(getString(R.string.invalid_email_account),v);
								break;
							case 5:
								toastMessage(getString(R.string.sending_interval_not_allowed),v);
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							toastMessage(getString(R.string.get_verify_fail),v);
						}
					}
				} catch (CloudTalkException e) {
					e.printStackTrace();
					toastMessage(getString(R.string.get_verify_fail),v);
				}
			}
		});

		t.start();
	}

	/**
	 * Requests an SMS code for the account text with the device uid; codes 338002 to 338005 map to
	 * specific toasts.
	 */
	private void phoneGetVerifyCode(final View v) {
		Thread	t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject data = smsResetPwdGetCode(emailTxt.getText()
							.toString(), prefs.getString(
							"pref_app_device_uid", ""));
					if (data == null) {
						toastMessage(getString(R.string.get_verify_fail),v);
									
					} else {
						try {
							response = (Integer) data.get("response");
							switch (response) {
							case 200: {
								// The countdown starts only after the server accepts the request,
								// so a failed request leaves the button usable.
								countDownInSecond();
								toastMessageForSuccess(getString(R.string.check_phone_code),v);
								
							}
								break;

							case 338002:
								toastMessage(getString(R.string.invalid_phone_number),v);
									
								break;
							case 338003:
								toastMessage(getString(R.string.not_an_existed_phone_number),v);
									
								break;
							case 338004:
								toastMessage(getString(R.string.failed_to_deliver_verify_message),v);
									
								break;
							case 338005:
								toastMessage(getString(R.string.sending_interval_not_allowed),v);
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							toastMessage(getString(R.string.get_verify_fail),v);

						}
					}
				} catch (CloudTalkException e) {
					e.printStackTrace();
					toastMessage(getString(R.string.get_verify_fail),v);
				}
			}
		});

		t.start();
	}

	
	// step 1 needs only the account field; any other step needs all four fields filled
	private boolean isConfrimOn(int step) {
	
		// isEmpty tests zero length only, so a field holding a single space counts as filled.
		boolean num;
		if (step == 1) {
			if (emailTxt.getText().toString().isEmpty()) {
				num = false;
			} else {
				num = true;
			}
		} else {
			boolean num1;
			boolean psw;
			boolean again;
			boolean num3;
			if (emailTxt.getText().toString().isEmpty()) {
				num1 = false;
			} else {
				num1 = true;
			}
			boolean verify;
			if (verify_text.getText().toString().isEmpty()) {
				verify = false;
			} else {
				verify = true;
			}

			if (password_input.getText().toString().isEmpty()) {
				psw = false;
			} else {
				psw = true;
			}
			
			if (again_password.getText().toString().isEmpty()) {
				again = false;
			} else {
				again = true;
			}
			// All four must be non-empty; for example a missing repeat password alone keeps
			// confirm disabled.
			if (num1 && verify && psw && again) {
				num3 = true;
			} else {
				num3 = false;
			}
			num = num3;
			Log.i("CTY", "result:" + num);
		}

		return num;
	}
}
