/*
 * Maps one device JSON object onto a Device, copying uid, name, description, firmware and online
 * state when each key is present.
 */
package com.VelreRel.parser.json;

import com.VelreRel.android.Device;
import com.VelreRel.exception.kindroidCredentialsException;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceParser extends AbstractParser<Device> {


	@Override
	public Device parse(JSONObject json) throws JSONException, kindroidCredentialsException {
		Device device = new Device();
		if(json.has("uid")){
			device.setUid(json.getString("uid"));
		}
		if(json.has("title")){
			device.setName(json.getString("title"));
		}
		// "name" is read after "title", so when both exist the name value wins.
		if(json.has("name")){
			device.setName(json.getString("name"));
		}
		if(json.has("description")){
			device.setDescription(json.getString("description"));
		}
		// setFirmware receives the whole device object, not just the "firmware" value.
		if(json.has("firmware")){
			device.setFirmware(json);
		}
		if(json.has("state")){
			int state = json.getInt("state");
			// Only state 1 means ONLINE; 0 and any other number, such as 2, give OFFLINE. A
			// missing key leaves the Device default.
			switch(state){
			case 0:
				device.setState(Device.State.OFFLINE);
				break;
			case 1:
				device.setState(Device.State.ONLINE);
				break;
			default:
				device.setState(Device.State.OFFLINE);
			}
		}
		return device;
	}

}
