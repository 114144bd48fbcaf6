/*
 * Reads a JSON response into a Head built with the Android context, copying each known key only
 * when it is present. A "code" of 401 raises a credentials exception before any other key is read.
 * The nested "header" object supplies version and name, and the nested "message" object supplies
 * cmd, op and resp. Top-level cmd, op and resp are read afterward, so they override the nested
 * values.
 */
package com.VelreRel.parser.json;

import android.content.Context;

import com.VelreRel.data.Head;
import com.VelreRel.exception.kindroidCredentialsException;
import org.json.JSONException;
import org.json.JSONObject;

public class HeadParser extends AbstractParser<Head> {

	/**
	 * Handed to every Head this parser builds.
	 */
	private Context context;

	public HeadParser(Context context) {
		this.context = context;
	}

	@Override
	public Head parse(JSONObject json) throws JSONException, kindroidCredentialsException {
		Head responseHead = new Head(context);

		if (json.has("code")) {
			responseHead.setCode(json.getInt("code"));

			// Throwing here means the caller gets no Head at all for an authentication failure.
			if (responseHead.getCode() == 401) {
				throw new kindroidCredentialsException("HeadParser Authentication failed"); 
			}
		}
		if (json.has("reason")) {
			responseHead.setReason(json.getString("reason"));
		}
		// "msg" is read after "reason" and goes to the same field, so it wins when both keys
		// exist.
		if (json.has("msg")) {
			responseHead.setReason(json.getString("msg"));
		}
		if (json.has("namespace")) {
			responseHead.setNamespace(json.getString("namespace"));
		}
		if (json.has("header")) {
			JSONObject header = json.getJSONObject("header");
			if (header.has("version")) {
				responseHead.setVersion(header.getInt("version"));
			}
			if (header.has("name")) {
				responseHead.setName(header.getString("name"));
			}
		}

		if (json.has("message")) {
			JSONObject message = json.getJSONObject("message");
			if (message.has("cmd")) {
				responseHead.setCmd(message.getInt("cmd"));
			}
			if (message.has("op")) {
				responseHead.setOp(message.getInt("op"));
			}
			if (message.has("resp")) {
				responseHead.setResp(message.getInt("resp"));
			}
		}
		// These run after the "message" block, so a top-level value replaces a nested one.
		if (json.has("cmd")) {
			responseHead.setCmd(json.getInt("cmd"));
		}
		if (json.has("op")) {
			responseHead.setOp(json.getInt("op"));
		}
		if (json.has("resp")) {
			responseHead.setResp(json.getInt("resp"));
		}
		if (json.has("token")) {
			responseHead.setToken(json.getString("token"));
		}
		if (json.has("phone")) {
			responseHead.setPhone(json.getString("phone"));
		}
		if (json.has("email")) {
			responseHead.setEmail(json.getString("email"));
		}
		if (json.has("download_progress")) {
			responseHead.setDownloadProgress(json.getString("download_progress"));
		}

		return responseHead;
	}

}
