/*
 * Builds a Firmware from a firmware-check response. Top-level code and reason are read first. Then
 * the download and version fields are read from the nested "firmware" object, which must be an
 * object when present, each only when its key exists.
 */
package com.VelreRel.parser.json;

import com.VelreRel.data.Firmware;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareParser extends AbstractParser<Firmware> {



	@Override
	public Firmware parse(JSONObject json) throws JSONException {
		Firmware frimware = new Firmware();
		
		// code must be an int and reason a string, otherwise JSONException is thrown.
		if(json.has("code")){
			frimware.setCode(json.getInt("code"));
		}
		if(json.has("reason")){
			frimware.setReason(json.getString("reason"));
		}
		if(json.has("firmware")){
			JSONObject jfirmware = json.getJSONObject("firmware");
			if(jfirmware.has("url")){
				frimware.setUrl(jfirmware.getString("url"));
			}
			if(jfirmware.has("versionname")){
				frimware.setVersionname(jfirmware.getString("versionname"));
			}
			if(jfirmware.has("md5")){
				frimware.setMd5(jfirmware.getString("md5"));
			}
			if(jfirmware.has("status")){
				frimware.setStatus(jfirmware.getInt("status"));
			}
			if(jfirmware.has("compel")){
				frimware.setCompel(jfirmware.getInt("compel"));
			}
			if(jfirmware.has("appversion")){
				frimware.setAppVersion(jfirmware.getString("appversion"));
			}
			if(jfirmware.has("curFmversion")){
				frimware.setCurFmversion(jfirmware.getString("curFmversion"));
			}
		}
		
		return frimware;
	}

}
