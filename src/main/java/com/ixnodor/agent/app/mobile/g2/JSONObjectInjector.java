/*
 * Mirrors JSONArrayInjector for JSONObject: each overload constructs the object, then records a
 * "Json" interaction event timed over the construction. Parse errors from string or tokener input
 * are rethrown through rethrow. The Map overload has no handler at all, and the names overload
 * prints the error and returns null.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.events.MInteractionEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONObjectInjector {
	
	/**
	 * An instance method named like the class; it returns an empty object, or null on any
	 * exception.
	 */
	public JSONObject JSONObjectInjector(String className,String methodName){
		JSONObject retVal = null;
		try {
			long start = IxnodorTimer.getIxnodorTimeMilli();
			retVal = new JSONObject();
			insertJSONEvent(start,className,methodName);
		} catch (Exception ignored) {
		}
		return retVal;
	}

	/**
	 * No try block: any exception from the copy reaches the caller and no event is recorded.
	 */
	public static JSONObject JSONObjectInjector(Map copyFrom,String className,String methodName) {
		long start = IxnodorTimer.getIxnodorTimeMilli();
		JSONObject retVal = new JSONObject(copyFrom);
		insertJSONEvent(start,className,methodName);

		return retVal;
	}

	public static JSONObject JSONObjectInjector(JSONTokener readFrom,String className,final String methodName) {
		JSONObject retVal = null;
		try {
			long start = IxnodorTimer.getIxnodorTimeMilli();
			retVal = new JSONObject(readFrom);
			insertJSONEvent(start,className,methodName);
		} catch (JSONException e) {
			// rethrow always throws, so the return below is reached only after a successful parse.
			JSONObjectInjector.<RuntimeException>rethrow(e);
		}
		return retVal;
	}

	public static JSONObject JSONObjectInjector(String json,String className,final String methodName) {
		JSONObject retVal = null;
		try {
			long start = IxnodorTimer.getIxnodorTimeMilli();
			retVal = new JSONObject(json);
			insertJSONEvent(start,className,methodName);
		} catch (JSONException e) {
			JSONObjectInjector.<RuntimeException>rethrow(e);
		}

		return retVal;
	}

	public static JSONObject JSONObjectInjector(JSONObject copyFrom,String[] names,String className,String methodName) {
		JSONObject retVal = null;
		try {
			long start = IxnodorTimer.getIxnodorTimeMilli();
			retVal = new JSONObject(copyFrom, names);
			insertJSONEvent(start,className,methodName);
		} catch (JSONException e) {
			// On a JSONException the trace is printed and null is returned with no event recorded.
			e.printStackTrace();
		}

		return retVal;
	}

	/** Throws t unchanged, checked or not; JSONArrayInjector uses it too. */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> void rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Builds the same event as JSONArrayInjector.insertJSONEvent, except that a failure here
	 * prints its stack trace instead of being dropped silently.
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
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

}
