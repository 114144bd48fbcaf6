// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which no registry serves.
package com.tencent.mm.sdk.openapi;

/** A response WeChat hands back to the app; errCode 0 means the user agreed. */
public abstract class BaseResp {
	public int errCode;
}
