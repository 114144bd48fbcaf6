// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which no registry serves.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInWXAPI(context, appId);
	}
}
