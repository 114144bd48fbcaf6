/*
 * Shows and edits one camera's settings: notification interval, alert switch, speaker switch and
 * volume, name, delete and firmware update. onCreate builds every entry, fills the alert and
 * volume from locally saved values, then asks the camera for its current properties in the
 * background, and the reply overwrites those controls through setSettings. Each change made by the
 * user is sent as a JSON command through a fresh CloudTalkClient on the TaskExecutor, and the
 * inherited success and failure hooks react by the same numbers the tasks use as op. A broadcast
 * receiver keeps the inherited device's online state current while the screen lives, which the
 * firmware entry checks before offering an update.
 */
package com.VelreRel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.VelreRel.android.Device;
import com.VelreRel.data.AllSetting;
import com.VelreRel.data.Head;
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

public class SettingItemActivity extends NetBaseActivity {
	/**
	 * Holds the last camera properties received; setSettings and the op 21 failure path read it,
	 * so until a reply arrives it is a freshly built empty AllSetting.
	 */
	private AllSetting mAllSetting;
	private AllSettingParser mAllSettingParser;
	private SharedPreferences mPrefs;
	private View mCameraNameEntry;

	private View mSettingsView;

	private View mDeleteCameraEntry;
	private TextView mCameraSNText;

	private SwitchSettingItem alertCamerSwitch;
	private SwitchSettingItem mVolumeSwitch;
	private SeekBarSettingItem mMicVolumeBar;

	private View mFirmwareUpdateEntry;
	private StateChangeReceiver stateChangeReceiver;
	AlertDialog aDialog;
	TextView txt_miunute_show;
	private String Name = "";
	private Spinner setMiunteSpinner;
	/**
	 * Spinner items; position p stands for p + 1 minutes, so position 0 is one minute and position
	 * 4 is five.
	 */
	private String[] minute = { "1", "2", "3", "4", "5" };
	/**
	 * Minutes read from preferences in onCreate; both the spinner listener and the interval dialog
	 * compare with or start from this value.
	 */
	int minuteSetting = 5;
	LinearLayout setting_notify;
	TextView des;
	private TextView mFirmwareUpdateTextview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_camera_settings);

		mAllSetting = new AllSetting();
		mAllSettingParser = new AllSettingParser(this);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		setMiunteSpinner = (Spinner) findViewById(R.id.miunte_spinner);
		ArrayAdapter<String> lunchList = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, minute);
		// The key holds minutes: the spinner listener writes the minutes of the chosen item and
		// the time dialog hours * 60 + minutes. The spinner shows it when it is one of its items.
		minuteSetting = mPrefs.getInt("CURRENT_SERVICE_POSITION", 0);
		setMiunteSpinner.setAdapter(lunchList);
		// Only values 1 to 5 can be selected in the spinner; a stored 90 from the time dialog is
		// shown only in txt_miunute_show.
		if (minuteSetting >= 1 && minuteSetting <= minute.length)
			setMiunteSpinner.setSelection(minuteSetting - 1);
		setMiunteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// This compares against the value read in onCreate. minuteSetting is not updated
				// here, so the comparison always uses that first value. A stored value the spinner
				// cannot show is left to the time dialog.
				if (position + 1 != minuteSetting && minuteSetting <= minute.length)
					mPrefs.edit()
							.putInt("CURRENT_SERVICE_POSITION",
									position + 1).commit();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		txt_miunute_show = (TextView) findViewById(R.id.txt_miunute_show);
		Log.d("SettingItem", "minute set =" + minuteSetting);
		// Worked example: a stored 135 gives {2, 15}, shown as "2 hour 15 minute" with the
		// localized words.
		int[] result = timeChanger(minuteSetting);
		txt_miunute_show.setText(result[0] + " "
				+ getString(R.string.hour)
				+ " " + result[1] + " " + getString(R.string.minute));

		mCameraSNText = (TextView) findViewById(R.id.camera_sn_text);
		mCameraSNText.setText(getString(
				R.string.device_setting_camera_uid, device.getUid()));
		// Name must be set before setCameraNameEntry runs below, since that method copies it into
		// the entry's description.
		if (device.getName() != null)
			Name = device.getName();
		else
			Name = device.getLabel();

		// setting notify listener
		setting_notify = (LinearLayout) findViewById(R.id.setting_notify);
		setting_notify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reopening the dialog in this session starts from the value read in onCreate,
				// because the dialog's OK button writes preferences but not minuteSetting.
				int[] result = timeChanger(minuteSetting);
				openDialog(result[0], result[1]);
			}
		});

		mSettingsView = findViewById(R.id.settings_view);

		// initPropSettingsView must run before getPref and before any reply reaches setSettings,
		// since both use the switch and bar objects it creates.
		setCameraNameEntry();
		initPropSettingsView();
		setDeleteCameraEntry();
		setFirmwareUpdateEntry();
		// mFirmwareUpdateEntry is only assigned inside setFirmwareUpdateEntry, so this line
		// depends on the call just above.
		mFirmwareUpdateEntry.setVisibility(View.VISIBLE);

		showSettingsView(true);
		// Fills the alert switch and volume bar from values saved in onDestroy, so the screen
		// shows something before the camera answers.
		getPref();

		// Asks the camera for all properties (op 17); AllSettingHandler parses the reply and
		// overwrites the controls.
		TaskExecutor.Execute(new dogetCamPropsTask());

		stateChangeReceiver = new StateChangeReceiver();
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// this activity.
		registerReceiver(stateChangeReceiver, new IntentFilter(
				"CLOUD2ME_CAMERA_STATE_CHANGE"));
	}

	// splits a minute count into hours and remaining minutes
	private int[] timeChanger(int minute) {
		int[] result = new int[2];
		result[0] = (int) (minute / 60);
		result[1] = (int) (minute % 60);

		return result;
	}

	/**
	 * Acts as a toggle: if the dialog is already showing it is dismissed, otherwise a new one is
	 * built with the picker set to the given time.
	 */
	private void openDialog(int hours, int minute) {

		if (aDialog != null && aDialog.isShowing()) {
			aDialog.dismiss();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			View dialogView = LayoutInflater.from(this).inflate(
					R.layout.dialog_timepicker, null);

			builder.setTitle(getString(R.string.motion_detect_time_setting));
			builder.setView(dialogView);

			final TimePicker tp_notify_time_set = (TimePicker) dialogView
					.findViewById(R.id.tp_notify_time_set);
			tp_notify_time_set.setIs24HourView(true);
			tp_notify_time_set.setCurrentHour(hours);
			tp_notify_time_set.setCurrentMinute(minute);

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stores the total in minutes: 1 hour 30 minutes becomes 30 + 1 * 60 =
							// 90, which timeChanger splits back into {1, 30}.
							int time = tp_notify_time_set.getCurrentMinute();
							time = time + (tp_notify_time_set.getCurrentHour())
									* 60;

							mPrefs.edit()
									.putInt("CURRENT_SERVICE_POSITION", time)
									.commit();
							txt_miunute_show.setText(tp_notify_time_set
									.getCurrentHour()
									+ " "
									+ getString(R.string.hour)
									+ " "
									+ tp_notify_time_set.getCurrentMinute()
									+ " " + getString(R.string.minute));
						}
					});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							aDialog.dismiss();
						}
					});

			aDialog = builder.show();
			// Touching outside does not close it, so only OK, Cancel or a second openDialog call
			// ends it.
			aDialog.setCanceledOnTouchOutside(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Saves the current volume and alert state so getPref can show them on the next open
		// before the camera replies.
		prefs.edit().putInt("Volume", mMicVolumeBar.getProgress()).commit();
		prefs.edit()
				.putInt("Alert", alertCamerSwitch.isChecked() ? 1 : 0).commit();
		unregisterReceiver(stateChangeReceiver);
	}

	/**
	 * Copies mAllSetting into the controls; any positive audio or event status counts as on.
	 */
	private void setSettings() {
		mVolumeSwitch.setChecked(mAllSetting.getAudioStatus() > 0);
		mMicVolumeBar.setProgress(mAllSetting.getVolumeValue());
		alertCamerSwitch.setChecked(mAllSetting.getEventStatus() > 0);
	}

	private void setCameraNameEntry() {
		mCameraNameEntry = findViewById(R.id.camera_name_entry);
		((TextView) mCameraNameEntry.findViewById(R.id.setting_name))
				.setText(R.string.device_setting_camera_name);

		((TextView) mCameraNameEntry.findViewById(R.id.setting_desc))
				.setText(Name);
		((TextView) mCameraNameEntry.findViewById(R.id.setting_desc))
				.requestFocus();
		mCameraNameEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cameraDetailsSettings = new Intent(
						SettingItemActivity.this,
						CameraDetailsSettingsActivity.class);
				cameraDetailsSettings.putExtra("uid", device.getUid());
				cameraDetailsSettings.putExtra("name", device.getName());
				cameraDetailsSettings.putExtra("description",
						device.getDescription());
				// Request code 200 is shared with the delete entry; onActivityResult closes this
				// screen when either returns RESULT_OK.
				startActivityForResult(cameraDetailsSettings, 200);
			}
		});
	}

	private void setDeleteCameraEntry() {
		mDeleteCameraEntry = findViewById(R.id.delete_camera);
		((TextView) mDeleteCameraEntry.findViewById(R.id.setting_name))
				.setText(R.string.kc_delete_camera);
		mDeleteCameraEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(SettingItemActivity.this,
						CameraDeleteActivity.class);
				// Passes on the inherited bundle unchanged to the delete screen.
				i.putExtras(bundle);
				startActivityForResult(i, 200);
			}
		});
	}

	private void setFirmwareUpdateEntry() {
		mFirmwareUpdateEntry = findViewById(R.id.firmware_update);
		mFirmwareUpdateEntry.findViewById(R.id.right_arrows).setVisibility(
				View.GONE);
		mFirmwareUpdateTextview = (TextView) mFirmwareUpdateEntry
				.findViewById(R.id.setting_name);
		des = (TextView) mFirmwareUpdateEntry.findViewById(R.id.setting_desc);
		String fmStatus;
		// Status 1 shows the new-version marker with the bare title; any other status appends the
		// text from getFrimwareStatus, for example "(…)" for status 2 and nothing for 0.
		if (device.getFirmware().getStatus() == 1) {
			mFirmwareUpdateEntry.findViewById(R.id.setting_new)
					.setVisibility(View.VISIBLE);
			fmStatus = getString(R.string.kc_firmware_update);
		} else {
			fmStatus = getString(R.string.kc_firmware_update)
					+ getFrimwareStatus();
		}

		mFirmwareUpdateTextview.setText(fmStatus);

		String curFmVersion = device.getFirmware().getVersionname();
		des.setText(curFmVersion);
		// The description and the whole entry share the same rule: with status 1 and the camera
		// ONLINE the update dialog opens, status 1 while offline shows an offline toast, and any
		// other status says the firmware is already the latest.
		des.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (device.getFirmware().getStatus() == 1) {
					if (device.getState() != Device.State.ONLINE) {
						Toast.makeText(SettingItemActivity.this,
								getString(R.string.kc_camera_offline),
								Toast.LENGTH_SHORT).show();
					} else {
						showUpdataDialog(device.getFirmware().getjson());
					}
				} else {
					Toast.makeText(SettingItemActivity.this,
							getString(R.string.kc_firmware_latest),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		mFirmwareUpdateEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (device.getFirmware().getStatus() == 1) {
					if (device.getState() != Device.State.ONLINE) {
						Toast.makeText(SettingItemActivity.this,
								getString(R.string.kc_camera_offline),
								Toast.LENGTH_SHORT).show();
					} else {
						showUpdataDialog(device.getFirmware().getjson());
					}
				} else {
					Toast.makeText(SettingItemActivity.this,
							getString(R.string.kc_firmware_latest),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void initPropSettingsView() {
		alertCamerSwitch = new SwitchSettingItem(
				findViewById(R.id.alert_switch), 
				getString(R.string.kc_alert_switch)) {

			@Override
			public void changeSetting() {
				// Op 26 carries 1 when the switch is now checked and 0 otherwise; doRequestFailure
				// case 26 restores the switch if it fails.
				TaskExecutor.Execute(new SettingTask(26,
						(alertCamerSwitch.isChecked() ? 1 : 0)));
			}
		};

		mVolumeSwitch = new SwitchSettingItem(
				findViewById(R.id.volume_switch),
				getString(R.string.device_setting_camera_voice_switch)) {

			@Override
			public void changeSetting() {
				// The speaker switch and the volume bar send the same op 21 with both the current
				// volume and the switch state, so either change sends the full pair.
				TaskExecutor.Execute(new SettingVolumeTask(mMicVolumeBar
						.getProgress(), mVolumeSwitch.isChecked() ? 1 : 0));
			}
		};

		mMicVolumeBar = new SeekBarSettingItem(
				findViewById(R.id.mic_volume_bar),
				getString(R.string.device_setting_camera_voice)) {

			@Override
			public void changeSetting() {
				TaskExecutor.Execute(new SettingVolumeTask(mMicVolumeBar
						.getProgress(), mVolumeSwitch.isChecked() ? 1 : 0));
			}
		};
		// The bar spans 0 to 100, the same range whose value is saved under "Volume" and sent as
		// volume in op 21.
		mMicVolumeBar.setMax(100);
	}

	private void showSettingsView(boolean show) {
		if (show)
			mSettingsView.setVisibility(View.VISIBLE);
		else
			mSettingsView.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning true consumes the back key after closing this screen; every other key goes
			// to the default handling.
			ret = true;
			SettingItemActivity.this.finish();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	public void onBack(View v) {
		SettingItemActivity.this.finish();
	}

	public void OnCommit(View v) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both child screens use request 200; a RESULT_OK from either, such as a finished delete,
		// also closes this settings screen.
		if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showDownloadDialog(Device device, final JSONObject data)
			throws JSONException {

		int message, positive;
		// A compel value of 1 switches to the forced-download message and the update button label;
		// anything else offers a plain download.
		if (device.getFirmware().getCompel() == 1) {
			message = R.string.kc_firmware_force_download_message;
			positive = R.string.kc_update;
		} else {
			message = R.string.kc_firmware_download_message;
			positive = R.string.kc_download;
		}

		String serverVersion = data.getString("service_version");

		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(R.string.kc_firmware_update);
		// Only the part after the first dot is shown: "2.1.5" becomes "1.5", and a version with no
		// dot is shown whole because indexOf gives -1 and the substring starts at 0.
		builder.setMessage(getString(message, serverVersion
				.substring(serverVersion.indexOf(".") + 1)));
		builder.setPositiveButton(getString(positive),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TaskExecutor.Execute(new FrimwareDownloadTask(data));
					}
				});
		builder.setNegativeButton(getString(R.string.kc_ignore),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.show();
	}

	public void showUpdataDialog(final JSONObject data) {

		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(R.string.kc_firmware_update);
		try {
			String[] version = device.getFirmware().getUrl().split("/")[6]
					.split("_");
			builder.setMessage(getString(R.string.kc_firmware_update_message)
					+ " (" + version[3] + ")?");
		} catch (Exception e) {
			builder.setMessage(getString(R.string.kc_firmware_update_message)
					+ "?");
		}

		builder.setPositiveButton(getString(R.string.kc_update),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The online state is checked again on confirm, since the receiver may
						// have marked the camera offline while the dialog was open.
						if (device != null) {
							if (device.getState() != Device.State.ONLINE) {
								Toast.makeText(getApplicationContext(),
										"摄像头不在线", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.kc_update_camer_firmware_please_wait),
										Toast.LENGTH_SHORT).show();
								TaskExecutor
										.Execute(new FrimwareDownloadTask(data));
							}
						}
					}
				});
		builder.setNegativeButton(getString(R.string.login_dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.show();
	}

	public String getFrimwareStatus() {

		String[] frimwarestatus = getResources().getStringArray(
				R.array.frimwarestatus);

		// Status 0 gives an empty string; any other status indexes the frimwarestatus array and
		// wraps the entry in parentheses.
		return device.getFirmware().getStatus() != 0 ? "("
				+ frimwarestatus[device.getFirmware().getStatus()] + ")" : "";

	}

	@Override
	protected void doRequestSuccess(Message msg) {
		// arg1 carries the same numbers the tasks send as op: 17 for all properties, 8 and 6 for
		// firmware replies, and anything else, including 21 and 26, falls to the default branch.
		switch (msg.arg1) {
		case 17:
			mAllSetting = (AllSetting) msg.obj;
			Head phead = mAllSetting.getResponseHead();
			// A response code of 1 means success here; otherwise the controls keep what getPref
			// loaded.
			if (phead.getResp() == 1) {
				setSettings();
				mFirmwareUpdateEntry.setVisibility(View.VISIBLE);
				showSettingsView(true);
			}
			break;
		case 8: {
			Head uhead = (Head) msg.obj;
			if (uhead.getResp() == 1) {
				Toast.makeText(this,
						getString(R.string.kc_firmware_now_update),
						Toast.LENGTH_SHORT).show();
				// After a successful firmware command the screen closes instead of staying on the
				// old state.
				finish();
			} else
				Toast.makeText(this,
						getString(R.string.abnormal_communication),
						Toast.LENGTH_SHORT).show();
			break;
		}
		case 6:
			Head fhead = (Head) msg.obj;
			if (fhead.getResp() == 1) {
				Toast.makeText(this,
						getString(R.string.kc_firmware_download),
						Toast.LENGTH_SHORT).show();
				finish();
			} else
				Toast.makeText(this,
						getString(R.string.abnormal_communication),
						Toast.LENGTH_SHORT).show();
			break;
		default:
			// Starts from an empty Head so that a msg.obj of another type, whose cast failure is
			// swallowed below, still gives a head to read.
			Head head = new Head(this);
			try {
				head = (Head) msg.obj;
			} catch (Exception e) {
			}

			// Success shows nothing; every other response code, listed or not, shows the same
			// setting_failed toast.
			if (head.getResp() == 1) {

			} else if (head.getResp() == 5
					|| head.getResp() == 2
					|| head.getResp() == 3
					|| head.getResp() == 0
					|| head.getResp() == 4
					|| head.getResp() == 6
					|| head.getResp() == 10) {
				Toast.makeText(
						SettingItemActivity.this,
						getString(R.string.setting_failed),
						Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(
						SettingItemActivity.this,
						getString(R.string.setting_failed),
						Toast.LENGTH_SHORT).show();

			}
			break;
		}
	}

	@Override
	protected void doRequestFailure(Message msg) {
		switch (msg.arg1) {
		case 17:
			// A failed property request marks the camera offline in the inherited flag.
			isDeviceOnline = false;
			break;
		case 21:
			// Puts both volume controls back to the last values the camera reported, undoing the
			// change that op 21 failed to apply.
			mVolumeSwitch.setChecked(!(mAllSetting.getAudioStatus() <= 0));
			mMicVolumeBar.setProgress(mAllSetting.getVolumeValue());
			break;
		case 26:
			alertCamerSwitch.restore();
			break;
		}
	}

	/**
	 * Reads back what onDestroy stored; with nothing stored both default to 0, giving volume 0 and
	 * the alert switch off.
	 */
	private void getPref() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		mMicVolumeBar.setProgress(prefs.getInt("Volume", 0));
		alertCamerSwitch.setChecked(prefs.getInt("Alert", 0) > 0);
	}

	@Override
	protected void InitSuccess(Message msg) {
		if (!isFinishing()) {
		}
	}

	@Override
	protected void InitFailure(Message msg) {
		if (!isFinishing()) {
			isDeviceOnline = false;
		}
	}

	/**
	 * Sends one setting as {"cmd":1,"op":op,"data":{"value":value}}; the reply goes to
	 * SettingHandler.
	 */
	class SettingTask implements Runnable {
		int op;
		int value;

		public SettingTask(int op, int value) {
			this.op = op;
			this.value = value;
		}

		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", op);
				JSONObject data = new JSONObject();
				data.put("value", value);
				message.put("data", data);
				// Each run builds and starts a new client from the stored messaging token, server
				// and device uid together with the device's own message token.
				CloudTalkClient client = new CloudTalkClient(
						channel, prefs.getString(
								"pref_app_messaging_token",
								null), device.getMsgToken(), prefs.getString(
								"pref_app_messaging_server",
								""), prefs.getString(
								"pref_app_device_uid",
								null));
				client.start();
				// With no message URL on the device nothing is sent and no callback follows.
				if (device.getMsgUrl() != null)
					client.request(new URI(device.getMsgUrl()), device.getUid(),
							new CloudTalkRequest("custom",
									1,
									"getMemoryUsage", null,
									message,
									30),
							new SettingHandler());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Like SettingTask but always op 21, with both value (switch state) and volume (0 to 100) in
	 * data.
	 */
	class SettingVolumeTask implements Runnable {
		int volume;
		int value;

		public SettingVolumeTask(int volume, int value) {
			this.volume = volume;
			this.value = value;
		}

		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 21);
				JSONObject data = new JSONObject();
				data.put("value", value);
				data.put("volume", volume);
				message.put("data", data);
				CloudTalkClient client = new CloudTalkClient(
						channel, prefs.getString(
								"pref_app_messaging_token",
								null), device.getMsgToken(), prefs.getString(
								"pref_app_messaging_server",
								""), prefs.getString(
								"pref_app_device_uid",
								null));
				client.start();
				if (device.getMsgUrl() != null)
					client.request(new URI(device.getMsgUrl()), device.getUid(),
							new CloudTalkRequest("custom",
									1,
									"getMemoryUsage", null,
									message,
									30),
							new SettingHandler());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends cmd 4 op 11 with the firmware JSON from the device as data; no callback is passed, so
	 * the reply is not handled here.
	 */
	class FrimwareDownloadTask implements Runnable {
		JSONObject data;

		public FrimwareDownloadTask(JSONObject data) {
			this.data = data;
		}

		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 4);
				message.put("op", 11);
				message.put("data", data);
				CloudTalkClient client = new CloudTalkClient(
						channel, prefs.getString(
								"pref_app_messaging_token",
								null), device.getMsgToken(), prefs.getString(
								"pref_app_messaging_server",
								""), prefs.getString(
								"pref_app_device_uid",
								null));
				client.start();
				if (device.getMsgUrl() != null)
					client.request(new URI(device.getMsgUrl()), device.getUid(),
							new CloudTalkRequest("custom",
									1,
									"getMemoryUsage", null, message,
									30), null);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends op 17 with no data to fetch every property; used once from onCreate.
	 */
	class dogetCamPropsTask implements Runnable {

		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 17);
				CloudTalkClient client = new CloudTalkClient(
						channel, prefs.getString(
								"pref_app_messaging_token",
								null), device.getMsgToken(), prefs.getString(
								"pref_app_messaging_server",
								""), prefs.getString(
								"pref_app_device_uid",
								null));
				client.start();
				if (device.getMsgUrl() != null)
					client.request(new URI(device.getMsgUrl()), device.getUid(),
							new CloudTalkRequest("custom",
									1,
									"getMemoryUsage", null,
									message,
									30),
							new AllSettingHandler());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the reply into mAllSetting and pushes it into the controls; a parse error leaves both
	 * unchanged.
	 */
	private class AllSettingHandler implements CloudTalkCallback {

		@Override
		public void onResponse(CloudTalkRequest request, CloudTalkResponse res) {
			JSONObject message = res.getMessage();
			try {
				mAllSetting = mAllSettingParser.parse(message);
				setSettings();
			} catch (kindroidCredentialsException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(CloudTalkRequest request, Throwable caught) {

		}

	}

	/**
	 * Replies to single setting changes are ignored here, so the controls keep whatever the user
	 * set.
	 */
	private class SettingHandler implements CloudTalkCallback {

		@Override
		public void onResponse(CloudTalkRequest request, CloudTalkResponse res) {
		}

		@Override
		public void onError(CloudTalkRequest request, Throwable caught) {
		}

	}

	/**
	 * Keeps device.getState() current for the firmware entry and update dialog, which both refuse
	 * to start an update unless it is ONLINE.
	 */
	class StateChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A state extra that is missing or 0 marks the device OFFLINE and clears its URL. Any
			// other value marks it ONLINE. Only broadcasts for this device's uid count.
			if (device.getUid() != null && device.getUid().equals(intent.getStringExtra("uid"))) {
				int state = intent.getIntExtra("state", 0);
				if (state == 0) {
					device.setUrl(null);
				}
				device.setState(state == 0 ? Device.State.OFFLINE
						: Device.State.ONLINE);
			}
		}
	}
}
