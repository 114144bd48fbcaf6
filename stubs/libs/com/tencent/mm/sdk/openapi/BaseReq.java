// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which no registry serves.
package com.tencent.mm.sdk.openapi;

/** A request the app sends to WeChat, named by its transaction. */
public abstract class BaseReq {
	public String transaction;
}
