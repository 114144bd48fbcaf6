// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which no registry serves.
package com.tencent.mm.sdk.openapi;

/** Sharing a message to a WeChat chat. */
public class SendMessageToWX {
	public static class Req extends BaseReq {
		/** Scene: send to a chat the user picks. */
		public static final int WXSceneSession = 0;

		public WXMediaMessage message;
		public int scene;
	}
}
