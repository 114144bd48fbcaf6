// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which no registry serves.
package com.tencent.mm.sdk.openapi;

/** A shared message: a title, a description and one media object. */
public class WXMediaMessage {
	public String title;
	public String description;
	public IMediaObject mediaObject;

	public interface IMediaObject {
	}
}
