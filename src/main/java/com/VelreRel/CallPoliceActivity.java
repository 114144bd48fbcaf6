/*
 * Shows and edits the settings of one camera, which arrives as a serialized "Device" extra. Every
 * switch click and every screen load is turned into a background Runnable. Each task builds a JSON
 * message with cmd 1 and an op code, opens a CloudTalkClient over the shared channel using tokens
 * from the default shared preferences, and sends the message to the device's message URL. A
 * callback class for each kind of request reads the reply and updates switch selection, the cached
 * network fields, or a toast. The receiver registration in onCreate and its removal in onDestroy
 * bracket every request this screen makes.
 */
package com.VelreRel;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.android.Device;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.VelreRel.data.AllSetting;
import com.VelreRel.exception.kindroidCredentialsException;
import com.VelreRel.parser.json.AllSettingParser;
import com.VelreRel.sys.TaskExecutor;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkCallback;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.CloudTalkResponse;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Holds the views, the device and the cached network values that the inner tasks and handlers read
 * and write.
 */
public class CallPoliceActivity extends BaseActivity {
	

	private ImageButton ibVoiceSwitch;
	private ImageButton ibLampSwitch;
	private Button butRemove;
	private RelativeLayout rlAlarmInformSwitch;
	private ImageButton ibAlarmInformSwitch;
	private RelativeLayout rlCameraInformation;
	private RelativeLayout rlEquipmentNickname;
	private RelativeLayout rlImageSetup;
	private RelativeLayout rlAuthorizationManagement;
	private ImageButton ibLampMirror;
	public  ImageButton ibVerticalMirror;//垂直镜像
	public  ImageButton ibShut;
	public  ImageButton ibHorizontalMirror;
	
	private String lastverison;
	private TextView tvNickname;
	/**
	 * Text shown in tvNickname; onCreate fills it from the device name, or from the label when the
	 * name is null.
	 */
	private String Name = "";

	/**
	 * Deserialized from the starting extras; every task reads its message token, URL and uid from
	 * here.
	 */
	Device device;
	/**
	 * Kept so the remove button can forward the same extras unchanged to CameraDeleteActivity.
	 */
	Bundle bundle;
	
	/**
	 * Replaced by the parser's result when an op 17 reply arrives; setSettings reads its status
	 * getters.
	 */
	private AllSetting mAllSetting;
	private AllSettingParser mAllSettingParser;
	
	/**
	 * Passed to every CloudTalkClient and registered for "CTALK_CLOUD_MESSAGE" while the activity
	 * lives.
	 */
	protected BroadcastReceiverChannel channel = new BroadcastReceiverChannel();
	
	/**
	 * MacAd, IpAd, WiFiSignal and WIFIname are written by CameraInfoHandler and keep their initial
	 * values until an op 44 reply is parsed.
	 */
	private String MacAd = "";
	private String IpAd = "";
	private int WiFiSignal = 0;
	private String WIFIname = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_police);

		mAllSetting = new AllSetting();
		mAllSettingParser = new AllSettingParser(this);

		bundle = this.getIntent().getExtras();
		// Callers must put a Device under the key "Device", because the lookup result is used
		// without a null check.
		device = (Device)bundle.getSerializable("Device");
		if (device.getName() != null) {
			Name = device.getName();
		}
		else {
			Name = device.getLabel();
		}

		// initView must run first: it assigns the views that initEvents attaches listeners to, and
		// it disables controls for an offline device.
		initView();
		initEvents();

		// The receiver is registered before the two tasks are handed to TaskExecutor, so the
		// channel is already listening when their clients start.
		IntentFilter _filter = new IntentFilter("CTALK_CLOUD_MESSAGE");
		registerReceiver(channel, _filter);

		// The op 17 reply goes through AllSettingHandler into setSettings, and the op 43 reply
		// sets the mirror button through FlipHandler; the two requests run independently.
		TaskExecutor.Execute(new dogetCamPropsTask());
		TaskExecutor.Execute(new getFlipStatusTask());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(channel);
	}

	private void initView(){

		ibVoiceSwitch = (ImageButton) findViewById(R.id.Ib_voice_switch);
		ibLampSwitch = (ImageButton) findViewById(R.id.Ib_lamp_switch);
		butRemove = (Button) findViewById(R.id.But_remove);
		rlAlarmInformSwitch = (RelativeLayout) findViewById(R.id.Rl_alarm_inform_switch);
		ibAlarmInformSwitch = (ImageButton) findViewById(R.id.Ib_alarm_inform_switch);
		rlCameraInformation = (RelativeLayout) findViewById(R.id.Rl_camera_information);
		rlEquipmentNickname = (RelativeLayout) findViewById(R.id.Rl_equipment_nickname);
		rlImageSetup = (RelativeLayout) findViewById(R.id.Rl_image_setup);
		rlAuthorizationManagement = (RelativeLayout) findViewById(R.id.Rl_authorization_management);
		
		ibLampMirror = (ImageButton) findViewById(R.id.Ib_lamp_mirror);
		tvNickname = (TextView) findViewById(R.id.Tv_nickname);

		// Offline devices get the lamp, mirror and alarm controls disabled and drawn with the
		// disabled image; the voice switch and the row listeners stay active.
		if(device.getState() == Device.State.OFFLINE)
		{
			ibLampSwitch.setImageResource(R.drawable.btn_disable);
			ibLampMirror.setImageResource(R.drawable.btn_disable);
			ibAlarmInformSwitch.setImageResource(R.drawable.btn_disable);

			ibLampSwitch.setEnabled(false);
			ibLampMirror.setEnabled(false);
			ibAlarmInformSwitch.setEnabled(false);
		}
	}
	private void initEvents(){
		butRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This screen is finished before the delete screen starts, so going back from the
				// delete screen does not return here.
				finish();
				Intent intent = new Intent(CallPoliceActivity.this,CameraDeleteActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		rlEquipmentNickname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CallPoliceActivity.this,CameraDetailsSettingsActivity.class);
				intent.putExtra("uid", device.getUid());
				intent.putExtra("name", device.getName());
				intent.putExtra("description", device.getDescription());
				// Request code 200 is the case handled in onActivityResult.
				startActivityForResult(intent, 200);
			}
		});
		rlAuthorizationManagement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(CallPoliceActivity.this, "授权管理,敬请期待！", Toast.LENGTH_SHORT).show();
			}
		});
		ibVoiceSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection is flipped first, so the value sent below is the new state.
				if(ibVoiceSwitch.isSelected())
					ibVoiceSwitch.setSelected(false);
				else
					ibVoiceSwitch.setSelected(true);
				
				// The volume is always 70; only the on/off value changes. Example: turning the
				// switch on sends op 21 with value 1 and volume 70.
				final int volume = 70;
				Log.i("MANGE", "ibVoiceSwitch.isSelected(): " + ibVoiceSwitch.isSelected());
				TaskExecutor.Execute(new SettingVolumeTask(volume, ibVoiceSwitch.isSelected()? 1: 0));
			}
		});
		ibLampMirror.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both branches send op 40 with status 0 and then op 41 with the new selection.
				// Only the op 41 value depends on the toggle: going from selected to unselected
				// sends status 0, and the reverse sends status 1.
				if(ibLampMirror.isSelected()){
					ibLampMirror.setSelected(false);
					TaskExecutor.Execute(new SettingMirrorStatusTask(0));

					TaskExecutor.Execute(new SettingFlipStatusTask(ibLampMirror.isSelected()? 1: 0));
				}
				else{
					ibLampMirror.setSelected(true);
					TaskExecutor.Execute(new SettingMirrorStatusTask(0));

					TaskExecutor.Execute(new SettingFlipStatusTask(ibLampMirror.isSelected()? 1: 0));
				}
			}
		});
		ibLampSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles first, then sends op 18 with value 1 when now selected and 0 otherwise.
				if(ibLampSwitch.isSelected())
					ibLampSwitch.setSelected(false);
				else
					ibLampSwitch.setSelected(true);
				TaskExecutor.Execute(new SettingTask(18, ibLampSwitch.isSelected()? 1: 0));
			}
		});

		rlAlarmInformSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The switch is toggled first, so the value sent is the new state.
				ibAlarmInformSwitch.setSelected(!ibAlarmInformSwitch.isSelected());
				// Sends op 26 through the same SettingTask path as the lamp switch.
				TaskExecutor.Execute(new SettingTask(26, ibAlarmInformSwitch.isSelected()? 1: 0));
			}
		});

		rlCameraInformation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes whatever CameraInfoHandler has cached; if no op 44 reply has arrived yet,
				// the initial values are sent.
				Intent intent=new Intent(CallPoliceActivity.this,CameraInformationActivity.class);
				intent.putExtra("Device",device);
				intent.putExtra("Ip",IpAd);
				intent.putExtra("Mac",MacAd);
				intent.putExtra("Signal",WiFiSignal);
				intent.putExtra("WIFIname",WIFIname);
				startActivity(intent);
			}
		});
		tvNickname.setText(Name);
	}

	public void onBack(View view) {

		finish();
	}

	/**
	 * Any positive status counts as on; for example, an audio status of 2 selects the voice
	 * switch. Only AllSettingHandler calls this, and only for an online device.
	 */
	private void setSettings()
	{
		Log.i("MANGE", "Voice:" + mAllSetting.getAudioStatus());
		Log.i("MANGE", "Led:" + mAllSetting.getLedStatus());
		ibVoiceSwitch.setSelected(mAllSetting.getAudioStatus() > 0);
		ibLampSwitch.setSelected(mAllSetting.getLedStatus() > 0);
		ibAlarmInformSwitch.setSelected(mAllSetting.getEventStatus() > 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
			// A RESULT_OK from the nickname editor closes this screen as well; any other result
			// leaves it open. The super call runs for every request code.
			case 200: // 修改设备名
				if (resultCode == RESULT_OK) {
					finish();
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
		return;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because onResume runs after onCreate and again on every return to the screen, the op 44
		// network info is requested each time the screen comes to the front.
		TaskExecutor.Execute(new GetCameraInfoTask());
	}
	/**
	 * Fields are assigned in order, so a missing key stops the update partway. Example: with no
	 * "wifi_ssid", the MAC, IP and signal are updated while WIFIname keeps its old value.
	 */
	private class CameraInfoHandler implements CloudTalkCallback {
		@Override
		public void onResponse(CloudTalkRequest request, CloudTalkResponse res) {
			JSONObject message = res.getMessage();
			Log.d("ming", "info: " + message.toString());

			try {
				JSONObject data = message.getJSONObject("data");
				MacAd = data.getString("mac_addr");
				IpAd = data.getString("ip_addr");
				WiFiSignal = data.getInt("wifi_signal");
				WIFIname = data.getString("wifi_ssid");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("ming", e.toString());
			}
		}

		@Override
		public void onError(CloudTalkRequest request, Throwable caught) {
			Log.d("ming", caught.toString());
		}
	}

	
	/**
	 * Requests op 44 and routes the reply to CameraInfoHandler.
	 */
	class GetCameraInfoTask implements Runnable {
		public GetCameraInfoTask() {}

		@Override
		public void run() {
			// The messaging token and device uid default to null and the server to an empty string
			// when the preferences lack them.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 44);

				CloudTalkClient client = new CloudTalkClient(channel,
						prefs.getString("pref_app_messaging_token", null),
						device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""),
						prefs.getString("pref_app_device_uid", null));

				// The client is started even when the device has no message URL; in that case
				// nothing is sent.
				client.start();
				if(device.getMsgUrl() != null)
				{
					// Every task uses this same request name, arguments and 30 value; only the
					// JSON message differs between them.
					CloudTalkRequest request = new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30);
					// A malformed message URL makes the URI constructor throw URISyntaxException,
					// which is caught below, so the task ends with only a stack trace.
					client.request(new URI(device.getMsgUrl()), device.getUid(), request, new CameraInfoHandler());
				}

			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dispatches on the reply's op value. The outer catch covers a reply without an int "op", and
	 * each branch catches its own missing keys.
	 */
	private class AllSettingHandler implements CloudTalkCallback {
		@Override
		public void onResponse(CloudTalkRequest request, CloudTalkResponse res) {
			JSONObject message = res.getMessage();
			Log.i("MANGE", "onResponse onResponse");
			Log.i("MANGE", "All message: " + message);

			try
			{
				int op = message.getInt("op");
				if(op == 42)
				{
					try {
						JSONObject data = message.getJSONObject("data");

						// The mirror reply is applied only while the device is online.
						if (device.getState() == Device.State.ONLINE) {
							// A mirror_status of 1 clears the selection and any other value sets
							// it, the reverse of the flip_status mapping in the op 43 branch.
							int status = data.getInt("mirror_status");
							if(status == 1)
								ibLampMirror.setSelected(false);
							else
								ibLampMirror.setSelected(true);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}



				}
				else if(op == 43) {
					try {
						JSONObject data = message.getJSONObject("data");
						int status = data.getInt("flip_status");
						if(status == 1)
							ibLampMirror.setSelected(true);
						else
							ibLampMirror.setSelected(false);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}else if(op == 44) {
					try {
						JSONObject data = message.getJSONObject("data");
						// Rebroadcasts the MAC, IP and signal as a "GET_CAMERA_INFO" intent; the
						// SSID is not included here.
						Intent intent = new Intent("GET_CAMERA_INFO");
						intent.putExtra("mac_addr", data.getString("mac_addr"));
						intent.putExtra("ip_addr", data.getString("ip_addr"));
						intent.putExtra("wifi_signal", data.getInt("wifi_signal"));
						sendBroadcast(intent);
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d("ming", e.toString());
					}
				}
				else if(op == 17) {
					try {
						// On a kindroidCredentialsException or JSONException, the previous
						// mAllSetting stays in place and the switches are left unchanged.
						mAllSetting = mAllSettingParser.parse(message);
						if (device.getState() == Device.State.ONLINE) {
							setSettings();
						}

					} catch (kindroidCredentialsException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		
		@Override
		public void onError(CloudTalkRequest request, Throwable caught) {
			Log.d("ming", "All error: " + caught);
		}
		
	}


	
	/**
	 * Uses the same inverted mirror_status mapping as the op 42 branch, without the online check;
	 * errors are ignored.
	 */
	private class MirrorHandler implements CloudTalkCallback {
		@Override
		public void onResponse(CloudTalkRequest request, CloudTalkResponse res) {
			JSONObject message = res.getMessage();

			try {
				JSONObject data = message.getJSONObject("data");
				int status = data.getInt("mirror_status");
				if (status == 1)
					ibLampMirror.setSelected(false);
				else
					ibLampMirror.setSelected(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(CloudTalkRequest request, Throwable caught) {
		}
	}
	/**
	 * A flip_status of 1 selects the mirror button and any other value clears it; the
	 * getFlipStatusTask reply lands here.
	 */
	private class FlipHandler implements CloudTalkCallback
	{
		@Override
		public void onResponse(CloudTalkRequest request, CloudTalkResponse res)
		{
			JSONObject message = res.getMessage();
			try
			{
				JSONObject data = message.getJSONObject("data");
				int status = data.getInt("flip_status");
				if(status == 1)
					ibLampMirror.setSelected(true);
				else
					ibLampMirror.setSelected(false);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		@Override
		public void onError(CloudTalkRequest request, Throwable caught)
		{
		}
	}
	/**
	 * Shared by every setting task. It shows a failure toast only when the reply carries a "resp"
	 * value other than 1.
	 */
	private class SettingHandler implements CloudTalkCallback {
		@Override
		public void onResponse(CloudTalkRequest request, CloudTalkResponse res) {
			JSONObject message = res.getMessage();
			Log.i("MANGE", "SettingHandler OK");
			Log.i("MANGE", "message:" + message.toString());



			// If "resp" exists but is not an int, getInt fails, the response stays 0 and the toast
			// is still shown; a reply without "resp" shows nothing.
			int response = 0;
			if (message.has("resp")) {
				try {
					response = message.getInt("resp");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (response != 1) {
					// The toast is posted through runOnUiThread, so it runs on the main thread
					// whichever thread delivers the callback.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CallPoliceActivity.this, getString(R.string.get_list_fail), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
		
		@Override
		public void onError(CloudTalkRequest request, Throwable caught) {
			Log.i("MANGE", "SettingHandler NG");
		}
	}
	
	/**
	 * Requests op 43 with no data object and hands the reply to FlipHandler.
	 */
	class getFlipStatusTask implements Runnable {
	
		@Override
		public void run() {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 43);
				
				CloudTalkClient client = new CloudTalkClient(channel,
						prefs.getString("pref_app_messaging_token", null),
						device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""),
						prefs.getString("pref_app_device_uid", null));
				client.start();
				
				if(device.getMsgUrl() != null) {
					CloudTalkRequest request = new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30);
					client.request(new URI(device.getMsgUrl()), device.getUid(), request, new FlipHandler());
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Requests op 42 with no data object and hands the reply to MirrorHandler.
	 */
	class getMirrorStatusTask implements Runnable {
	
		@Override
		public void run() {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 42);
				
				CloudTalkClient client = new CloudTalkClient(channel,
						prefs.getString("pref_app_messaging_token", null),
						device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""),
						prefs.getString("pref_app_device_uid", null));
				client.start();
				
				if(device.getMsgUrl() != null) {
					CloudTalkRequest request = new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30);
					
					client.request(new URI(device.getMsgUrl()), device.getUid(), request, new MirrorHandler());
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sends op 41 with the flip value under the data key "status".
	 */
	class SettingFlipStatusTask implements Runnable {
		
		int value = 0;
		public SettingFlipStatusTask(int value) {this.value = value;}
		
		@Override
		public void run() {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 41);

				JSONObject data = new JSONObject();
				data.put("status", value);
				message.put("data", data);
				
				CloudTalkClient client = new CloudTalkClient(channel,
						prefs.getString("pref_app_messaging_token", null),
						device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""),
						prefs.getString("pref_app_device_uid", null));
				
				client.start();
				
				if(device.getMsgUrl() != null) {
					CloudTalkRequest request = new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30);
					client.request(new URI(device.getMsgUrl()), device.getUid(), request, new SettingHandler());
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends op 40 with its value under the data key "status", the same layout as the flip task.
	 */
	class SettingMirrorStatusTask implements Runnable {
		
		int value = 0;
		public SettingMirrorStatusTask(int value) {this.value = value;}
		
		@Override
		public void run() {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 40);

				JSONObject data = new JSONObject();
				data.put("status", value);
				message.put("data", data);
				
				CloudTalkClient client = new CloudTalkClient(channel,
						prefs.getString("pref_app_messaging_token", null),
						device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""),
						prefs.getString("pref_app_device_uid", null));
				
				client.start();

				if(device.getMsgUrl() != null) {
					CloudTalkRequest request = new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30);
					client.request(new URI(device.getMsgUrl()), device.getUid(), request, new SettingHandler());
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A generic setter that puts the value under the data key "value"; the click handlers use it
	 * for op 18 and op 26.
	 */
	class SettingTask implements Runnable {
		
		int op = 0;
		int value = 0;
		public SettingTask(int op, int value) {this.op = op; this.value = value;}
		
		@Override
		public void run() {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", op);
				
				JSONObject data = new JSONObject();
				data.put("value", value);
				message.put("data", data);

				CloudTalkClient client = new CloudTalkClient(channel,
						prefs.getString("pref_app_messaging_token", null),
						device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""),
						prefs.getString("pref_app_device_uid", null));
				
				client.start();

				if(device.getMsgUrl() != null) {
					CloudTalkRequest request = new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30);
					
					client.request(new URI(device.getMsgUrl()), device.getUid(), request, new SettingHandler());
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends op 21 with both "value" (on/off) and "volume" in the data object.
	 */
	class SettingVolumeTask implements Runnable {
		
		int volume = 0;
		int value = 0;
		public SettingVolumeTask(int volume, int value) {this.volume = volume; this.value = value;}
		
		@Override
		public void run() {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 21);
				
				JSONObject data = new JSONObject();
				data.put("value", value);
				data.put("volume", volume);
				message.put("data", data);

				CloudTalkClient client = new CloudTalkClient(channel,
						prefs.getString("pref_app_messaging_token", null),
						device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""),
						prefs.getString("pref_app_device_uid", null));
			
				client.start();

				if(device.getMsgUrl() != null) {
					CloudTalkRequest request = new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30);
					client.request(new URI(device.getMsgUrl()), device.getUid(), request, new SettingHandler());
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Requests op 17, the full settings reply, which AllSettingHandler parses into mAllSetting.
	 */
	class dogetCamPropsTask implements Runnable {

		@Override
		public void run() {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 17);

				CloudTalkClient client = new CloudTalkClient(channel,
						prefs.getString("pref_app_messaging_token", null),
						device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""),
						prefs.getString("pref_app_device_uid", null));

				client.start();

				if(device.getMsgUrl() != null) {
					CloudTalkRequest request = new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30);

					client.request(new URI(device.getMsgUrl()), device.getUid(), request, new AllSettingHandler());
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
