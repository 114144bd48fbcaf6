package com.nordetra.analytics.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <code>PreferenceStore</code> - 实现偏好设置，可以将一些对象缓存到SharedPreferences中 <p>
 */

public final class PreferenceStore {
	private static PreferenceStore instance = null;
	public SharedPreferences preferences;
	
	private PreferenceStore() {
		super();
	}


	public synchronized static PreferenceStore getInstance(Context context) {

		// Each non-null context replaces the preferences with file "nordetra_analytics" in private
		// mode (0). A null context keeps the previous preferences, which may still be null.
		if (instance == null) {
			instance = new PreferenceStore();
		}
		if(context != null){
			instance.preferences = context.getSharedPreferences("nordetra_analytics", 0);
		}
		return instance;
	}
	
	public final void put(String key, String value){
		// commit() writes to disk synchronously on the calling thread.
		preferences.edit().putString(key, value).commit();
	}
}
