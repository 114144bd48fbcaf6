// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which no registry serves.
package com.tencent.mm.sdk.openapi;

/** Sign-in with WeChat: the app asks for a scope, WeChat answers with a one-time code. */
public class SendAuth {
	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		public String code;
	}
}
