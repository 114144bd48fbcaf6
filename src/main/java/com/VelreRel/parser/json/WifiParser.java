/*
 * Builds a Wifi record from a JSON object with uppercase keys, copying only the keys present. It
 * derives a level from SIGNAL and an auth type from AUTH, then stamps the parse time.
 */
package com.VelreRel.parser.json;

import com.VelreRel.data.Wifi;
import com.VelreRel.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiParser extends AbstractParser<Wifi> {

	@Override
	public Wifi parse(JSONObject json) throws JSONException {
		Wifi wifi = new Wifi();

		if (json.has("SSID")){
			wifi.setSSID(json.getString("SSID"));
		}
		if (json.has("BSSID")) {
			wifi.setBSSID(json.getString("BSSID"));
		}
		if (json.has("MODE")) {
			wifi.setMODE(json.getString("MODE"));
		}
		if (json.has("FREQ")) {
			wifi.setFREQ(json.getString("FREQ"));
		}
		if (json.has("RATE")) {
			wifi.setRATE(json.getString("RATE"));
		}
		if (json.has("SIGNAL")) {
			wifi.setSIGNAL(json.getString("SIGNAL"));
			try {
				// Integer division by 25, so "80" gives level 3; a non-numeric SIGNAL is only
				// printed and leaves the level unset.
				wifi.setLevel(Integer.parseInt(wifi.getSIGNAL()) / 25);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (json.has("AUTH")) {
			wifi.setAUTH(json.getString("AUTH"));
			// Runs after setAUTH because the auth type is computed from the Wifi that now holds
			// AUTH.
			wifi.setAUTHTYPE(Utils.getAuth(wifi));
		}
		if (json.has("ACTIVE")) {
			wifi.setACTIVE(json.getString("ACTIVE"));
		}

		// Set in milliseconds on every parse, whatever keys were present.
		wifi.setTIMESTAMP(System.currentTimeMillis());
		
		return wifi;
	}

}
