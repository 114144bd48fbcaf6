// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which no registry serves.
// Plays both the SDK and the WeChat app: it keeps every request it was sent (for tests to read), and
// answers a SendAuth.Req the way WeChat does, by starting the app's <package>.wxapi.WXEntryActivity
// with the response, which that activity reads back through handleIntent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInWXAPI implements IWXAPI {
	/** Every request sent through any IWXAPI, oldest first. */
	public static final List<BaseReq> sentReqs = Collections.synchronizedList(new ArrayList<BaseReq>());
	/** Every sign-in code handed out, oldest first. */
	public static final List<String> issuedCodes = Collections.synchronizedList(new ArrayList<String>());
	/** App ids passed to registerApp. */
	public static final List<String> registeredAppIds = Collections.synchronizedList(new ArrayList<String>());

	static final String EXTRA_RESP_TYPE = "standin_wx_resp_type";
	static final String EXTRA_ERR_CODE = "standin_wx_err_code";
	static final String EXTRA_TRANSACTION = "standin_wx_transaction";
	static final String EXTRA_CODE = "standin_wx_code";
	static final String EXTRA_STATE = "standin_wx_state";
	static final String RESP_AUTH = "auth";

	private static final SecureRandom random = new SecureRandom();

	private final Context context;
	StandInWXAPI(Context context, String appId) {
		this.context = context;
	}

	@Override
	public boolean registerApp(String appId) {
		registeredAppIds.add(appId);
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		sentReqs.add(req);
		if (req instanceof SendAuth.Req) {
			SendAuth.Req auth = (SendAuth.Req) req;
			// The user agrees in WeChat, which issues a one-time code for this app.
			byte[] b = new byte[16];
			random.nextBytes(b);
			StringBuilder code = new StringBuilder();
			for (byte x : b)
				code.append(String.format("%02x", x & 0xff));
			issuedCodes.add(code.toString());

			final Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_RESP_TYPE, RESP_AUTH);
			intent.putExtra(EXTRA_ERR_CODE, 0);
			intent.putExtra(EXTRA_TRANSACTION, auth.transaction);
			intent.putExtra(EXTRA_CODE, code.toString());
			intent.putExtra(EXTRA_STATE, auth.state);
			// WeChat answers after the app has gone to the background, never inside sendReq.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					try {
						context.startActivity(intent);
					} catch (Exception e) {
						Log.w("StandInWXAPI", "no wxapi.WXEntryActivity to deliver the sign-in code to", e);
					}
				}
			});
		}
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !RESP_AUTH.equals(intent.getStringExtra(EXTRA_RESP_TYPE)))
			return false;
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
		resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
		resp.code = intent.getStringExtra(EXTRA_CODE);
		resp.state = intent.getStringExtra(EXTRA_STATE);
		handler.onResp(resp);
		return true;
	}
}
