package com.me.renvidex.utility;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.util.Map;

/**
 * Request bodies of the app API calls made through xUtils.
 */
public class Data2Json {

	/**
	 * The map as one JSON object, UTF-8, content type application/json. Strings and numbers become
	 * JSON values and a List becomes a JSON array, so {token:"t", Uids:[a,b]} is sent as
	 * {"token":"t","Uids":["a","b"]}.
	 */
	public static StringEntity DataToJson(Map<String, Object> map) {
		String json = new JSONObject(map).toString();
		StringEntity entity = new StringEntity(json, "UTF-8");
		entity.setContentType("application/json");
		return entity;
	}
}
