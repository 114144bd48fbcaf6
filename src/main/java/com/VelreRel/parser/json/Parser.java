/*
 * Contract for turning org.json values into KindroidType results: an object gives one T, an array
 * gives a Group, and either may raise a credentials exception.
 */
package com.VelreRel.parser.json;

import com.VelreRel.data.Group;
import com.VelreRel.data.KindroidType;
import com.VelreRel.exception.kindroidCredentialsException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface Parser<T extends KindroidType> {

	public T parse(JSONObject json) throws JSONException, kindroidCredentialsException;
	
	public Group<KindroidType> parse(JSONArray json) throws JSONException, kindroidCredentialsException;
}
