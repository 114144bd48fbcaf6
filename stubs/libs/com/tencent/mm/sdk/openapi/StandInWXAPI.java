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

	static final String EXTRA_RESP_TYPE = "standin_wx_resp_type";
	static final String EXTRA_CODE = "standin_wx_code";
	static final String RESP_AUTH = "auth";

	private static final SecureRandom random = new SecureRandom();

	private final Context context;
	StandInWXAPI(Context context, String appId) {
		this.context = context;
	}

	@Override
	public boolean registerApp(String appId) {
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		sentReqs.add(req);
		if (req instanceof SendAuth.Req) {
			// The user agrees in WeChat, which issues a one-time code for this app.
			byte[] b = new byte[16];
			random.nextBytes(b);
			StringBuilder code = new StringBuilder();
			for (byte x : b)
				code.append(String.format("%02x", x & 0xff));

			final Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_RESP_TYPE, RESP_AUTH);
			intent.putExtra(EXTRA_CODE, code.toString());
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
		resp.code = intent.getStringExtra(EXTRA_CODE);
		handler.onResp(resp);
		return true;
	}
}
