/*
 * Receives JSON messages from page scripts and records each one as a web_click user event. The
 * payload's linkText and linkUrl fill the tag, title and link fields. The current activity's
 * simple class name becomes the target. The event is inserted under nest_event_tracking and also
 * stored as MUserEvent.globalUserEvent, which later request and stall records read for their page
 * context. Two helpers expose the agent clock to scripts.
 */
package com.ixnodor.agent.app.mobile.delegate;

import android.util.Log;

import com.ixnodor.agent.app.mobile.events.MUserEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Javascript 接口类
 */
public class CalledByWebview{

	public CalledByWebview(){
	}
	
	/**
	 * msg must be a JSON object holding a "payload" object. Otherwise the outer catch logs the
	 * failure and nothing is recorded.
	 */
	public void send(String msg){
		try{
			JSONTokener	 jsonParser = new JSONTokener(msg);
			JSONObject  person = (JSONObject) jsonParser.nextValue();
			
			person=person.getJSONObject("payload");
			String linkText=null;
			String linkUrl=null;
			// A missing key only skips the rest of this block. linkText is read first, so a
			// payload with linkText but no linkUrl keeps the text and leaves the URL null.
			try{
			 linkText= person.getString("linkText");
			 linkUrl= person.getString("linkUrl");
			}catch (Exception e) {
				
				Log.v("qxm",e.getMessage());
			}
			
			MUserEvent me= new MUserEvent();
			me.event_type="web_click";
			me.event_type_raw="web_click";
			me.timestamp=IxnodorTimer.getIxnodorTimeMicro();
			
			me.action_name="web_click";
			me.action_name_raw="web_click";
			me.action_tile=linkText==null?"web_click":linkText;
			me.action_tile_raw=linkText;
			// With linkText "Buy" the tag becomes "web_Buy"; without link text both title and tag
			// fall back to "web_click".
			me.event_tag=linkText==null?"web_click":("web_"+linkText);
			me.event_tag_raw=me.event_tag;
			me.sender_name="";
			me.sender_name_raw="";
			me.superview_name="";
			me.superview_name_raw=me.superview_name;
			// Keeps the part after the last dot, so "com.example.MainActivity" gives
			// "MainActivity". It is "N" when no activity is current.
			me.target_name=MobileDispatcher.currentActivity==null?"N":
				MobileDispatcher.currentActivity.getClass().getName().substring(MobileDispatcher.currentActivity.getClass().getName().lastIndexOf(".")+1);
			me.target_name_raw=me.target_name;
			me.link_url=linkUrl==null?"N":linkUrl;
			me.link_url_raw=me.link_url;
			MobileDispatcher.db.insert(me.toString(),"nest_event_tracking");
			// Set after the insert, so every record serialized from now on reports this click as
			// its context.
			MUserEvent.globalUserEvent = me;
			Log.v("qxm",  "----data-->" +me.toString());

		}catch (Exception e) {
			e.printStackTrace();
			Log.v("qxm", "----Exception-->"+e.getMessage());
		}
	}
	
	
	public long currentTimeMicro() {
		return IxnodorTimer.getIxnodorTimeMicro();
	}
	
	
	public long currentTimeMilli() {
		return IxnodorTimer.getIxnodorTimeMilli();
	}	

}
