package com.renvidex.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Where WeChat returns after a sign-in: the code it hands back is kept as pref_wechat_code, which
 * the login screens read on resume to log in with oauth WeChat.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp && resp.errCode == 0) {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("pref_wechat_code", ((SendAuth.Resp) resp).code).commit();
		}
		finish();
	}
}
