// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which no registry serves.
package com.tencent.mm.sdk.openapi;

/** App data shared into a chat; extInfo is handed back to the app when the message is opened. */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public String extInfo;
}
