/*
 * Builds an AllSetting from a camera-settings response. The response head is parsed first by
 * HeadParser. Then ten integer settings are copied from message.data and from a top-level data
 * object, each only when its key is present, so a missing key leaves the AllSetting default
 * untouched.
 */
package com.VelreRel.parser.json;

import android.content.Context;

import com.VelreRel.data.AllSetting;
import com.VelreRel.exception.kindroidCredentialsException;
import org.json.JSONException;
import org.json.JSONObject;

public class AllSettingParser extends AbstractParser<AllSetting> {

	/**
	 * Kept only to construct the HeadParser on each parse call.
	 */
	private Context context;

	public AllSettingParser(Context context) {
		this.context = context;
	}

	@Override
	public AllSetting parse(JSONObject json) throws JSONException, kindroidCredentialsException {
		AllSetting camera = new AllSetting();
		HeadParser headParser = new HeadParser(context);
		camera.setResponseHead(headParser.parse(json));
		// When "message" exists it must hold a "data" object, or getJSONObject throws
		// JSONException. Each present setting must be an int, or getInt throws.
		if(json.has("message")){
			JSONObject message = json.getJSONObject("message");
			JSONObject data = message.getJSONObject("data");
			if(data.has("camera_onoff")){
				camera.setCameraStatus(data.getInt("camera_onoff"));
			}
			if(data.has("even_onoff")){
				camera.setEventStatus(data.getInt("even_onoff"));
			}
			if(data.has("led_onoff")){
				camera.setLedStatus(data.getInt("led_onoff"));
			}
			if(data.has("night_onoff")){
				camera.setNightStatus(data.getInt("night_onoff"));
			}
			if(data.has("video_rotation_angle")){
				camera.setRotationStatus(data.getInt("video_rotation_angle"));
			}
			if(data.has("audio_onoff")){
				camera.setAudioStatus(data.getInt("audio_onoff"));
			}
			if(data.has("volume_value")){
				camera.setVolumeValue(data.getInt("volume_value"));
			}
			if(data.has("mic_mute")){
				camera.setMicStatus(data.getInt("mic_mute"));
			}
			if(data.has("audio_alarm")){
				camera.setSoundStatus(data.getInt("audio_alarm"));
			}
			if(data.has("motion_onoff")){
				camera.setMotionStatus(data.getInt("motion_onoff"));
			}
		}
		// Top-level data is read after message.data. So if both carry, say, led_onoff as 0 and 1,
		// the final value is 1 from the top-level object.
		if(json.has("data")){
			JSONObject data = json.getJSONObject("data");
			if(data.has("camera_onoff")){
				camera.setCameraStatus(data.getInt("camera_onoff"));
			}
			if(data.has("even_onoff")){
				camera.setEventStatus(data.getInt("even_onoff"));
			}
			if(data.has("led_onoff")){
				camera.setLedStatus(data.getInt("led_onoff"));
			}
			if(data.has("night_onoff")){
				camera.setNightStatus(data.getInt("night_onoff"));
			}
			if(data.has("video_rotation_angle")){
				camera.setRotationStatus(data.getInt("video_rotation_angle"));
			}
			if(data.has("audio_onoff")){
				camera.setAudioStatus(data.getInt("audio_onoff"));
			}
			if(data.has("mic_mute")){
				camera.setMicStatus(data.getInt("mic_mute"));
			}
			if(data.has("volume_value")){
				camera.setVolumeValue(data.getInt("volume_value"));
			}
			if(data.has("audio_alarm")){
				camera.setSoundStatus(data.getInt("audio_alarm"));
			}
			if(data.has("motion_onoff")){
				camera.setMotionStatus(data.getInt("motion_onoff"));
			}
		}
		return camera;
	}
}
