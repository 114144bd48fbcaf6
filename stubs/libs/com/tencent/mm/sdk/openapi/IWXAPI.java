// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which no registry serves.
// Written from the app's calls (SSOLoginSelect, ShareDialog) and the WXEntryActivity receiver the app needs.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * The app's handle on WeChat: registers the app id, sends requests to WeChat and reads the
 * answers WeChat hands back to the app's wxapi.WXEntryActivity.
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	/** Reads a response that WeChat delivered in an intent; returns false if the intent holds none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
