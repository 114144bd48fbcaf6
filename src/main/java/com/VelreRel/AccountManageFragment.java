package com.VelreRel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.VelreRel.sso.SSOLoginActivity;
import com.VelreRel.sso.SSOLoginSelect;
import com.VelreRel.utils.AccUtil;
import com.renvidex.R;

/**
 * Account page inside DeviceListActivity. It shows the signed-in account and offers password
 * change and sign-out.
 */
public class AccountManageFragment extends Fragment implements View.OnClickListener{
    private DeviceListActivity mActivity;
    private SharedPreferences prefs;
    private AccUtil mAccUtil;
    private View mFixPwdEntry;
    private TextView fix_pwd_text;
    private boolean isChina = false;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // As with the other fragments, only a DeviceListActivity host is accepted; any other
        // activity fails this cast.
        mActivity = (DeviceListActivity)activity;
        mAccUtil = AccUtil.getInstance(activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_account_manage, null);
        init(root);
        return root;
    }
    private void init(View root) {
    	root.findViewById(R.id.btn_showDialog).setOnClickListener(this);
        fix_pwd_text = (TextView)root.findViewById(R.id.fix_pwd_text);
    	TextView tv_account_name = (TextView) root.findViewById(R.id.account_name);
    	// If reading the account throws, the name is left blank instead of failing the page.
    	try {
                tv_account_name.setText(mAccUtil.getAccount());
    	} catch (Exception e) {
    		tv_account_name.setText("");
    	}
    	// setFixPwdEntry must run first, because showFixPassword hides mFixPwdEntry and needs it
    	// assigned.
    	setFixPwdEntry(root);
    	showFixPassword();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    private void showFixPassword() {
        // accounts signed in through OAuth have no password to change
        if (!(prefs.getString("pref_app_oauth", "").equals(""))){
    		fix_pwd_text.setVisibility(View.GONE);
    		mFixPwdEntry.setVisibility(View.GONE);
    	}
    }

    /**
     * Sign-out clears the user token and the WeChat code, account, OAuth and session id
     * preferences. It then opens a login screen and closes the host activity.
     */
    public void accountExit() {
        mAccUtil.removeUserToken();
        prefs.edit().putString("pref_wechat_code", "").commit();
        prefs.edit().putString("pref_app_account", "").commit();
        prefs.edit().putString("pref_app_oauth", "").commit();
        prefs.edit().putString("pref_wechat_code", "").commit();  
        prefs.edit().putString("pref_app_sid", "").commit();
        Intent intent;
        // isChina is only ever false in this class, so SSOLoginActivity is the screen opened.
        if (isChina) {
		    intent = new Intent(mActivity, SSOLoginSelect.class);
        } else {
            intent = new Intent(mActivity, SSOLoginActivity.class);
        }
        // REORDER_TO_FRONT brings an existing login activity forward instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        mActivity.finish();
    }

	/**
	 * Confirmation dialog. Only the positive button signs out; the negative button just closes it.
	 */
	public void btnShowDialog() {
                    CamAlertDialog.Builder builder = new CamAlertDialog.Builder(mActivity);
                    builder.setIsError(true);
					builder.setTitle(R.string.kc_exit_login);
                    builder.setMessage(R.string.kc_exit_hint);
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    accountExit();
                                }
                            });
                    builder.setNegativeButton(getString(R.string.login_dialog_cancel), null);
                    builder.show();
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_showDialog:
			btnShowDialog();
			break;
		default:
			break;
		}
	}

    private void setFixPwdEntry(View root) {
    	mFixPwdEntry = root.findViewById(R.id.fix_pwd_entry);
    	((TextView)mFixPwdEntry.findViewById(R.id.setting_name)).setText(R.string.fix_your_password);
    	mFixPwdEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, ResetPassword.class);
				// Request code 200 links this ResetPassword result to the check in
				// onActivityResult.
				startActivityForResult(i, 200);
			}
		});
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode 20000 for request 200 forces sign-out. Any other result keeps the
		// session.
		if (resultCode == 20000){
			if (requestCode == 200) {
				accountExit();
			}
		}
	}


}
