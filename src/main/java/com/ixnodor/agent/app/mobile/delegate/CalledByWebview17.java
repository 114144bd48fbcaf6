/*
 * Subclass whose send override carries @JavascriptInterface, which Android 4.2 and later require
 * before page scripts may call a bridged method.
 */
package com.ixnodor.agent.app.mobile.delegate;

import android.webkit.JavascriptInterface;

/**
 * Javascript 接口类
 */
public class CalledByWebview17 extends CalledByWebview{

	public CalledByWebview17(){
		super();
	}
	
	@Override
	@JavascriptInterface
	public void send(String msg){
		super.send(msg);
	}
	
	@Override
	public long currentTimeMicro() {
		return super.currentTimeMicro();
	}
	
	@Override
	public long currentTimeMilli() {
		return super.currentTimeMilli();
	}	

}
