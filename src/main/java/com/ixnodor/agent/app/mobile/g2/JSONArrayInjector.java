/*
 * Builds org.json JSONArray objects for callers and records each build as a "Json" interaction
 * event, timed from just before construction to just after. Each overload passes className and
 * methodName through to the event; they differ in what happens when construction fails.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.events.MInteractionEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class JSONArrayInjector {
	
	/**
	 * An instance method, not a constructor, despite the name; it returns an empty array, or null
	 * if anything throws.
	 */
	public JSONArray JSONArrayInjector(String className,String methodName){
		JSONArray retVal = null;
		try {
			long start = IxnodorTimer.getIxnodorTimeMilli();
			retVal = new JSONArray();
			insertJSONEvent(start,className,methodName);
		} catch (Exception ignored) {
		}
		return retVal;
	}

	/**
	 * Any exception from construction or from recording the event is swallowed, and null is
	 * returned.
	 */
	public static JSONArray JSONArrayInjector(Collection copyFrom,final String className,final String methodName) {
		JSONArray retVal = null;
		try {
			long start = IxnodorTimer.getIxnodorTimeMilli();
			retVal = new JSONArray(copyFrom);
			insertJSONEvent(start,className,methodName);
		} catch (Exception ignored) {
		}
		return retVal;
	}

	public static JSONArray JSONArrayInjector(JSONTokener readFrom,final String className,final String methodName) {
		JSONArray retVal = null;
		try {
			long start = IxnodorTimer.getIxnodorTimeMilli();
			// On malformed input the JSONException reaches the caller, as with the constructor.
			retVal = new JSONArray(readFrom);
			insertJSONEvent(start,className,methodName);
		} catch (JSONException e) {
			JSONObjectInjector.<RuntimeException>rethrow(e);
		}
		return retVal;
	}

	public static JSONArray JSONArrayInjector(String json,final String className,final String methodName) {
		JSONArray retVal = null;
		try {
			long start = IxnodorTimer.getIxnodorTimeMilli();
			retVal = new JSONArray(json);
			insertJSONEvent(start,className,methodName);
		} catch (JSONException e) {
			JSONObjectInjector.<RuntimeException>rethrow(e);
		}

		return retVal;
	}

	/**
	 * Only JSONException is caught, giving null; other runtime exceptions from the copy reach the
	 * caller.
	 */
	public static JSONArray JSONArrayInjector(Object copyFrom,final String className,final String methodName) {

		JSONArray retVal = null;
		try {
			long start = IxnodorTimer.getIxnodorTimeMilli();
			retVal = new JSONArray(copyFrom);
			insertJSONEvent(start,className,methodName);
		} catch (JSONException e) {
		}

		return retVal;
	}

	/**
	 * Duration is now minus start, so the event covers the construction; thread id 1 gets
	 * threadType 0 and any other id gets 1. The event string is written to MobileDispatcher.db
	 * with "t", and any failure is dropped so the caller's JSON result is unaffected.
	 */
	public static void insertJSONEvent(long start,String className,String methodName){
		try {
			MInteractionEvent e = new MInteractionEvent();

			e.startTimeMilli = start;
			e.durationTimeMilli = IxnodorTimer.getIxnodorTimeMilli() - start;

			Thread thread = Thread.currentThread();
			e.threadType = ((thread.getId() == 1L) ? 0 : 1);
			e.threadID = (thread.getId() + "");
			e.threadName = thread.getName();
			e.className = className;
			e.methodName = methodName;
			e.eventType = "Json";

			MobileDispatcher.db.insert(e.toString(), "t");
		} catch (Exception ignored){

		}
	}
}
