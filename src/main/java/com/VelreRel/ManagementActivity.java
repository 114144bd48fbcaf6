/*
 * Manages one camera handed in through the launching intent. It shows and toggles the microphone,
 * lamp, mirror and alarm switches, opens the info, nickname and authorization screens, and unbinds
 * the camera. Switch states are first read from a cached CameraDetailMSG row keyed by the device
 * uid. When no row exists, isupdateUI lets replies from the device set the switches instead. Each
 * background task sends a JSON command {"cmd":1,"op":N,...} over its own messaging client to the
 * device's message URL, and handler classes process the replies. User toggles set by-user flags,
 * so later device replies do not overwrite those cached columns.
 */
package com.VelreRel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.android.Device;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.VelreRel.data.AllSetting;
import com.VelreRel.exception.kindroidCredentialsException;
import com.VelreRel.parser.json.AllSettingParser;
import com.VelreRel.sys.TaskExecutor;
import com.me.renvidex.utility.CameraDetailDBHelper;
import com.me.renvidex.utility.CameraInfoDBHelper;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkCallback;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.CloudTalkResponse;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * The device and Name are taken from the intent in onCreate. Only Name changes later, when a
 * nickname edit returns a new one.
 */
@SuppressLint("NewApi")
public class ManagementActivity extends BaseActivity{

	private ImageButton ibVoiceSwitch;
	private ImageButton ibLampSwitch;
	private Button butRemove;
	private RelativeLayout rlAlarmInformSwitch;
	private ImageButton ibAlarmInformSwitch;  
	private RelativeLayout rlCameraInformation;
	private RelativeLayout rlEquipmentNickname;
	private RelativeLayout rlImageSetup;
	private RelativeLayout rlAuthorizationManagement;
	private TextView tvTitle;
	private TextView tvHint1;
	private TextView tvHint2;
	private TextView tvUpdate;
	private TextView tvCancle;
	private TextView tvConfirm;
	private RelativeLayout rlLayout3;
	private RelativeLayout rlLayout1;
	private RelativeLayout rlLayout2;
	private ImageView ivLine;
	/**
	 * Every messaging client in this class is built with this channel. onCreate registers it for
	 * "CTALK_CLOUD_MESSAGE" broadcasts and onDestroy unregisters it.
	 */
	protected BroadcastReceiverChannel channel = new BroadcastReceiverChannel();
	Bundle bundle;
	Device device;
	private TextView tvNickname;
	/**
	 * These four network values are filled by CameraInfoHandler and forwarded to
	 * CameraInformationActivity. They stay empty or 0 until an op 44 reply has arrived.
	 */
	private String MacAd="";
	private String IpAd="";
	private int WiFiSignal=0;
	private String WIFIname="";
	/**
	 * The nickname row displays this label. It is the device name, or the device label when the
	 * name is null.
	 */
	private String Name="";
	private ImageButton ibLampMirror;
	public ImageButton ibHorizontalMirror;
	public ImageButton ibVerticalMirror;
	public ImageButton ibShut;
	private AllSetting mAllSetting;
	private AllSettingParser mAllSettingParser;
	/**
	 * These type codes choose which CameraDetailMSG column updateToDB writes: _mico, _lamp,
	 * _mirror or _motion.
	 */
	public static final int TYPE_VOICE = 1;
	public static final int TYPE_LAMP = 2;
	public static final int TYPE_MIRROR = 3;
	public static final int TYPE_ALARM = 4;
	/**
	 * Each flag is set once the user taps the matching switch and is never cleared while the
	 * activity lives. From then on, device replies no longer overwrite that column in the cache.
	 */
	private boolean isMicoByUser = false;
	private boolean isLampByUser = false;
	private boolean isMirrorByUser = false;
	private boolean isMotionByUser = false;
	/**
	 * This is true when no cached row was found, so device replies (op 17 and op 43) update the
	 * switches. It is false when the switches were already set from the cached row.
	 */
	private boolean isupdateUI = false;
	private String lastverison;
	private SharedPreferences prefs;
	/**
	 * The helper is opened in getStatusFromDB and shared by updateToDB and updateSettingToDB.
	 * clearDetailData replaces it with a fresh helper.
	 */
	private CameraDetailDBHelper msgdb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_management);
		mAllSetting = new AllSetting();
		mAllSettingParser = new AllSettingParser(this);
		bundle = getIntent().getExtras();
		device = (Device) bundle.getSerializable("Device");
		if(device.getName()!=null){
			Name=device.getName();
		}else{
			Name=device.getLabel();
		}
		initView();
		initEvents();
		IntentFilter intentfilter = new IntentFilter("CTALK_CLOUD_MESSAGE");
		registerReceiver(channel, intentfilter);
		getStatusFromDB();
	}
	
	/**
	 * The cached row for this uid sets the switches when it exists. In either case the op 17 (all
	 * settings) and op 43 (flip status) requests are started, so the device can still refresh the
	 * cache.
	 */
	private void getStatusFromDB(){
		msgdb=new CameraDetailDBHelper(this,"CameraDetailDataBase", null, 1);
		String sql = "select * from CameraDetailMSG where _uid=?";
		String[] selectionArgs = { device.getUid()};
		
		Cursor c = msgdb.query(sql, selectionArgs);
		if (c != null) {
			c.moveToFirst();
			// If the cursor is after the last row right after moveToFirst, the query returned no
			// rows.
			if(c.isAfterLast()){
				Log.i("cameraDB", "get server");
				isupdateUI = true;
			}else{
				Log.i("cameraDB", "get db");
				int _mico = c.getInt(c.getColumnIndex("_mico"));
				int _lamp = c.getInt(c.getColumnIndex("_lamp"));
				int _mirror = c.getInt(c.getColumnIndex("_mirror"));
				int _motion = c.getInt(c.getColumnIndex("_motion"));
				// The voice switch is selected when _mico is 0, because that column holds the
				// inverted state. For example, a row with _mico=0, _lamp=1, _motion=0 and
				// _mirror=1 selects voice, lamp and mirror, and leaves alarm unselected.
				ibVoiceSwitch.setSelected(_mico==0);
				ibLampSwitch.setSelected(_lamp!=0);
				ibAlarmInformSwitch.setSelected(_motion!=0);
				ibLampMirror.setSelected(_mirror!=0);
				isupdateUI = false;
			}
		}else{
			isupdateUI = true;
		}
		TaskExecutor.Execute(new dogetCamPropsTask());
		TaskExecutor.Execute(new getFlipStatusTask());
		// The cursor is closed only after both tasks have been queued. The tasks do not use it.
		if (c != null) {
			c.close();
		}
	}

	@Override
	 protected void onPause()
	 {
	  super.onPause();
	 }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("cameraDB", "onDestroy");
		unregisterReceiver(channel);
	}

	/**
	 * For an offline device, all four switches get the same drawable and are disabled, so their
	 * click listeners cannot fire.
	 */
	private void initView() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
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
		
		if (device.getState() == Device.State.OFFLINE) {
			ibVoiceSwitch.setImageResource(R.drawable.img_guan);
			ibLampSwitch.setImageResource(R.drawable.img_guan);
			ibLampMirror.setImageResource(R.drawable.img_guan);
			ibAlarmInformSwitch.setImageResource(R.drawable.img_guan);
			ibVoiceSwitch.setEnabled(false);
			ibLampSwitch.setEnabled(false);
			ibLampMirror.setEnabled(false);
			ibAlarmInformSwitch.setEnabled(false);
		}
	}

	@SuppressLint("InflateParams")
	private void initEvents() {
		butRemove.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog reuses the dialog_version layout with its third row hidden and its
				// texts replaced. The dialog is shown before its window size and content are set.
				View view = LayoutInflater.from(ManagementActivity.this).inflate(R.layout.dialog_version, null);
				final Dialog dialog = new AlertDialog.Builder(ManagementActivity.this).create();
				dialog.show();
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                ScreenAdapterUtility sau = new ScreenAdapterUtility(ManagementActivity.this); 
                int w = View.MeasureSpec.makeMeasureSpec(0,  
                        View.MeasureSpec.UNSPECIFIED);  
                int h = View.MeasureSpec.makeMeasureSpec(0,  
                        View.MeasureSpec.UNSPECIFIED);  
                view.measure(w, h);  
                int height =view.getMeasuredHeight();  
                int width =view.getMeasuredWidth();  
                int scaledWidth = (int) (width * Const.Zoom);  
    			int scaledHeight = (int) (height * Const.Zoom); 
                // The window is forced to 250 by 156 dip, converted to pixels for this screen. The
                // measured view size does not decide it.
                params.width = sau.dip2px(250);
                params.height = sau.dip2px(156);
                dialog.getWindow().setAttributes(params);
				tvTitle = (TextView) view.findViewById(R.id.Tv_title);
				tvHint1 = (TextView) view.findViewById(R.id.Tv_hint1);
				tvHint2 = (TextView) view.findViewById(R.id.Tv_hint2);
				tvUpdate = (TextView) view.findViewById(R.id.Tv_update);
				tvCancle = (TextView) view.findViewById(R.id.Tv_cancel);
				tvConfirm = (TextView) view.findViewById(R.id.Tv_confirm);
				rlLayout1 = (RelativeLayout) view.findViewById(R.id.Rl_layout1);
				rlLayout2 = (RelativeLayout) view.findViewById(R.id.rl_layout2);
				rlLayout3 = (RelativeLayout) view.findViewById(R.id.Rl_layout3);
				ivLine = (ImageView) view.findViewById(R.id.Iv_line2);

				rlLayout3.setVisibility(View.GONE);

				tvHint1.setText("解除摄像头将取消所有的对外分享");
				tvHint2.setGravity(Gravity.CENTER);
				tvHint2.setText("确定继续？");
				tvUpdate.setText("取消");
				tvCancle.setText("确定");	
				dialog.setContentView(view);
				// rlLayout1 only dismisses the dialog. rlLayout2 dismisses it and starts the
				// unbinding.
				rlLayout1.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
					
				});
				rlLayout2.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						dialog.cancel();
						// runAdandonTask makes blocking HTTP calls, so it runs on the executor
						// rather than on the click thread.
						TaskExecutor.Execute(new Runnable() {
							@Override
							public void run() {
								runAdandonTask(device.getUid());
							}
						});
					}
					
				});
			}
		});
				
		// Request code 200 is what onActivityResult checks for to pick up the edited name.
		rlEquipmentNickname.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ManagementActivity.this,CameraDetailsSettingsActivity.class);
				intent.putExtra("uid", device.getUid());
				intent.putExtra("name", Name);
				intent.putExtra("description", device.getDescription());
				startActivityForResult(intent,200);
			}
			
		});

		rlAuthorizationManagement.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Toast.makeText(ManagementActivity.this, "授权管理,敬请期待！", Toast.LENGTH_SHORT).show();
			}
			
		});

		
		// Each tap flips the selection, sends op 128, and caches the new state. The value sent is
		// the inverse of the selection. For example, selecting the switch sends value 0, and
		// updateToDB then stores _mico=0.
		ibVoiceSwitch.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(ibVoiceSwitch.isSelected()){
					ibVoiceSwitch.setSelected(false);
				}else{
					ibVoiceSwitch.setSelected(true);
				}
				Log.i("MANGE","ibVoiceSwitch.isSelected(): " + ibVoiceSwitch.isSelected());
				TaskExecutor.Execute(new SettingTask(128, ibVoiceSwitch.isSelected()?0:1));
				isMicoByUser = true;
				updateToDB(TYPE_VOICE, ibVoiceSwitch.isSelected());
			}
		});
		
		// Both branches send op 40 with status 0 and op 41 with the new selection, 1 when selected
		// and 0 when not. Only the selection step differs between the branches.
		ibLampMirror.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(ibLampMirror.isSelected()){
					ibLampMirror.setSelected(false);
					TaskExecutor.Execute(new SettingMirrorStatusTask(0));
					TaskExecutor.Execute(new SettingFlipStatusTask(ibLampMirror.isSelected()?1:0));
				}else{
					ibLampMirror.setSelected(true);
					TaskExecutor.Execute(new SettingMirrorStatusTask(0));
					TaskExecutor.Execute(new SettingFlipStatusTask(ibLampMirror.isSelected()?1:0));
				}
				isMirrorByUser = true;
				updateToDB(TYPE_MIRROR, ibLampMirror.isSelected());
			}
		});
		
				
		// The lamp sends op 18 with 1 when selected and 0 otherwise. The same 1 or 0 is cached in
		// _lamp.
		ibLampSwitch.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(ibLampSwitch.isSelected()){
					ibLampSwitch.setSelected(false);
				}else{
					ibLampSwitch.setSelected(true);
				}
				TaskExecutor.Execute(new SettingTask(18, ibLampSwitch.isSelected()?1:0));
				isLampByUser = true;
				updateToDB(TYPE_LAMP, ibLampSwitch.isSelected());
			}
		});
		
		// The alarm writes _motion to the cache before sending op 26. A failed send therefore
		// still leaves the new value cached.
		ibAlarmInformSwitch.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(ibAlarmInformSwitch.isSelected()){
					ibAlarmInformSwitch.setSelected(false);
				}else{
					ibAlarmInformSwitch.setSelected(true);
				}
				isMotionByUser = true;
			    updateToDB(TYPE_ALARM, ibAlarmInformSwitch.isSelected());
				TaskExecutor.Execute(new SettingTask(26, ibAlarmInformSwitch.isSelected()?1:0));
			}
		});

		// The extras carry whatever the last op 44 reply stored. Before any reply they are "", "",
		// 0 and "".
		rlCameraInformation.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ManagementActivity.this,CameraInformationActivity.class);
				intent.putExtra("Device", device);
				intent.putExtra("Ip", IpAd);
				intent.putExtra("Mac", MacAd);
				intent.putExtra("Signal", WiFiSignal);
				intent.putExtra("WIFIname", WIFIname);
				Log.i("JXX", "Ip : "+IpAd+"Mac :"+MacAd+"WIFIname :"+WIFIname+"WIFI信号："+WiFiSignal );
				startActivity(intent);
			}
			
		});
		
		// Names longer than five characters are cut to their first five plus "...". For example,
		// "FrontDoor" becomes "Front...", while "Hall" is shown unchanged.
		if(Name.length()>5){
			String name = Name.substring(0, 5)+"...";
			tvNickname.setText(name);
		}else{
			tvNickname.setText(Name);
		}
	}
	
	/**
	 * This upserts one switch column for this uid. The query only decides between insert and
	 * update. _uid and _name are rewritten each time along with the chosen column.
	 */
	private void updateToDB(int type,boolean status){
		String updaterow = "";
		Log.i("cameraDB", "type:" + type);
		Log.i("cameraDB", "status:" + status);
		switch (type) {
		case TYPE_VOICE:
			updaterow = "_mico";
			break;
		case TYPE_LAMP:
			updaterow = "_lamp";
			break;
		case TYPE_MIRROR:
			updaterow = "_mirror";
			break;
		case TYPE_ALARM:
			updaterow = "_motion";	
			break;
		default:
			break;
		}
		String sql = "select * from CameraDetailMSG where _uid=?";
		String[] selectionArgs = { device.getUid()};
		
		ContentValues cv = new ContentValues();
		cv.put("_uid", device.getUid());
		cv.put("_name", device.getName());
		// the voice column stores the inverted switch state
		if(type!=TYPE_VOICE)
			cv.put(updaterow, status?1:0);
		else
			cv.put(updaterow, status?0:1);

		Cursor c = msgdb.query(sql, selectionArgs);
		c.moveToFirst();
		// With no row, a new one is inserted holding only _uid, _name and this one column. Other
		// columns get whatever the table defines as their defaults.
		if (c.isAfterLast()) {
			msgdb.insert("CameraDetailMSG", cv);
			Log.i("cameraDB", "insert");
		} else {
			String updatesql = "_uid=?";
			String[] updaterule = { device.getUid()};
			msgdb.update("CameraDetailMSG", cv, updatesql,
					updaterule);
			Log.i("cameraDB", "update");
		}
		c.close();
	}


	/**
	 * The View parameter is not used. The call only closes the screen.
	 */
	public void onBack(View view) {
		finish();
	}
	
	/**
	 * Handles replies to the switch, flip and mirror setting commands and to the volume task. Both
	 * the reply and failures are only logged.
	 */
	private class SettingHandler implements CloudTalkCallback
	{
		@Override
		public void onResponse(CloudTalkRequest request, CloudTalkResponse res)
		{
			final JSONObject message = res.getMessage();
			
			Log.i("MANGE","SettingHandler OK");	
			Log.i("MANGE","message:" + message.toString());
			if(message.has("resp"))
			{
				// response stays 0 when "resp" cannot be read as an int, so that case is treated
				// like any reply other than 1.
				int response = 0;
				try {
					response = message.getInt("resp");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (response != 1){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						}
					});	
				}
			}

		}

		@Override
		public void onError(CloudTalkRequest request, Throwable caught) {
			Log.i("MANGE","SettingHandler NG");
		}
	}
	
	
    /**
     * mirror_status 1 deselects the mirror switch and any other value selects it. This is the
     * opposite sense of flip_status.
     */
    private class MirrorHandler implements CloudTalkCallback
    {
		@Override
		public void onResponse(CloudTalkRequest request, CloudTalkResponse res) {
			
			final JSONObject message = res.getMessage();
			
			
			try {
				final int status = message.getJSONObject("data").getInt("mirror_status");
				if(status == 1)
				{
					ibLampMirror.setSelected(false);
				}
				else
				{
				    ibLampMirror.setSelected(true);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(CloudTalkRequest request, Throwable caught) {
		}
    }
    
    
    /**
     * flip_status 1 selects the mirror switch and any other value deselects it. A reply without
     * data or flip_status is only logged.
     */
    private class FlipHandler implements CloudTalkCallback
    {
		@Override
		public void onResponse(CloudTalkRequest request, CloudTalkResponse res) {
			
			final JSONObject message = res.getMessage();
			
			
			try {
				final int status = message.getJSONObject("data").getInt("flip_status");
				if(status == 1)
				{
					ibLampMirror.setSelected(true);
				}
				else
				{
				    ibLampMirror.setSelected(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(CloudTalkRequest request, Throwable caught) {
		}
    }
    
    	

    /**
     * Sends a cmd 1 setting with the given op and {"value": value}, with a 30 s request
     * timeout. Each run builds and starts its own client. Nothing is sent when the device has no
     * message URL.
     */
    class SettingTask implements Runnable {

		int op;
		int value;
		
		public SettingTask( int op, int value)
		{
			this.op = op;
			this.value = value;
		}
		
		@Override
		public void run() {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ManagementActivity.this.getApplicationContext());
			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", op);
				JSONObject data = new JSONObject();
				data.put("value", value);
				message.put("data", data);
				
				final CloudTalkClient client = new CloudTalkClient(channel, prefs.getString("pref_app_messaging_token", null), device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""), prefs.getString("pref_app_device_uid", null));
				client.start();
				if(device.getMsgUrl() != null)
				{
					client.request(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new SettingHandler());
				}
				
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
    }
    

    /**
     * Sends op 21 with both the value and the volume in data. The client setup and the missing-URL
     * behaviour are the same as in SettingTask.
     */
    class SettingVolumeTask implements Runnable {

		int volume;
		int value;
		
		public SettingVolumeTask( int volume, int value)
		{
			this.volume = volume;
			this.value = value;
		}

		@Override
		public void run() {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ManagementActivity.this.getApplicationContext());
			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 21);
				JSONObject data = new JSONObject();
				data.put("value", value);
				data.put("volume", volume);
				message.put("data", data);
				
				// The client takes the app messaging token, the device's message token, the
				// messaging server (default ""), and the app device uid from preferences.
				final CloudTalkClient client = new CloudTalkClient(channel, prefs.getString("pref_app_messaging_token", null), device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""), prefs.getString("pref_app_device_uid", null));
				client.start();
				if(device.getMsgUrl() != null)
				{
					client.request(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new SettingHandler());
				}
				
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
    	
    }

	  /**
	   * Shared by the op 17 and op 43 requests, this dispatches on the "op" field of each reply.
	   * Op 42 sets the mirror switch (online only). Op 43 sets it when isupdateUI is true and
	   * caches it. Op 44 rebroadcasts the camera info. Op 17 parses all settings. Replies arriving
	   * after device is null are ignored.
	   */
	  private class AllSettingHandler implements CloudTalkCallback
	    {
			@Override
			public void onResponse(CloudTalkRequest request, CloudTalkResponse res) {
				if(device != null){	
					final JSONObject message = res.getMessage();
					
					Log.i("cameraDB", "onResponse onResponse");
					Log.i("cameraDB", "All message: " + message);
					
					try {
					    // A reply without an int "op" throws here and is caught by the outer
					    // handler, so nothing is updated.
					    int op = message.getInt("op");
					    if(op == 42){
							try {
								JSONObject data = message.getJSONObject("data");
								// Mirror status from op 42 touches the switch only while the
								// device is online, and it is never cached.
								if(device.getState()==Device.State.ONLINE)
								{
										int status = data.getInt("mirror_status");
								    	  if(status == 1)
								    	  {
								    		  	ibLampMirror.setSelected(false);
								    	  }
								    	  else
								    	  {
								    			ibLampMirror.setSelected(true);
								    	  }
								}
								
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
					    }else if(op == 43){
					    	 try {
								final JSONObject data = message.getJSONObject("data");
								
										int status = data.getInt("flip_status");
										// Example: with no cached row, flip_status 1 selects the
										// mirror switch. If the user has not tapped the mirror
										// switch, _mirror=1 is also cached. A user tap blocks only
										// the cache write, not the UI update.
										if(isupdateUI){
							    		    if(status == 1)
							    			{
												ibLampMirror.setSelected(true);
							    			}
							    		    else
							    			{
													ibLampMirror.setSelected(false);
							    			}
										}
										if(!isMirrorByUser){
											updateToDB(TYPE_MIRROR, status==1?true:false);
										}

							} catch (JSONException e) {
								e.printStackTrace();
							}
					    }else if(op == 44){
							try {
								final JSONObject data = message.getJSONObject("data");
								
								    	  
								    	// The op 44 data is rebroadcast under the same keys as
								    	// "GET_CAMERA_INFO". Unlike CameraInfoHandler, this path
								    	// does not fill the cached fields.
								    	Intent intent = new Intent("GET_CAMERA_INFO");
								    	intent.putExtra("mac_addr", data.getString("mac_addr"));
								    	intent.putExtra("ip_addr", data.getString("ip_addr"));
								    	intent.putExtra("wifi_signal", data.getInt("wifi_signal"));
								    	intent.putExtra("wifi_ssid", data.getString("wifi_ssid"));
								    	sendBroadcast(intent);
								    	  
								
							} catch (JSONException e1) {
								e1.printStackTrace();
								Log.d("ming", e1.toString());
							}
					    }else if(op == 17){
					    	try {
					    		Log.i("cameraDB","op == 17");
					    		// If parsing throws, the assignment does not happen and
					    		// mAllSetting keeps its previous value. Settings are applied only
					    		// while the device is online.
					    		mAllSetting = mAllSettingParser.parse(message);
					    		if(device.getState()==Device.State.ONLINE)
					    			setSettings();
							} catch (kindroidCredentialsException e) {
								e.printStackTrace();
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
					    }
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
			
			@Override
			public void onError(CloudTalkRequest request, Throwable caught) {
				Log.d("ming", "All error: " + caught);
			}
	    }

	/**
	 * The mapping is: voice selected when mic status is 0, lamp when LED status is above 0, alarm
	 * when event status is above 0. Example: mic 1, LED 2, event 0 leaves voice off, lamp on and
	 * alarm off. The cache is written even when the UI was left alone.
	 */
	private void setSettings(){
		Log.i("cameraDB", "Voice:" + mAllSetting.getAudioStatus());
		Log.i("cameraDB", "Led:" + mAllSetting.getLedStatus());
		Log.i("cameraDB", "Mic:" + mAllSetting.getMicStatus());
    	if(isupdateUI){
			ibVoiceSwitch.setSelected(mAllSetting.getMicStatus() == 0);
			ibLampSwitch.setSelected(mAllSetting.getLedStatus() > 0);
			ibAlarmInformSwitch.setSelected(mAllSetting.getEventStatus() > 0);
    	}
    	updateSettingToDB();
	}
	
	/**
	 * Raw device values are stored as received. The mic status goes straight into _mico, which
	 * matches the inverted convention in updateToDB. Columns the user has toggled are left out. If
	 * all three flags are set, only _uid and _name are written. _mirror is not touched here.
	 */
	private void updateSettingToDB(){
		String sql = "select * from CameraDetailMSG where _uid=?";
		String[] selectionArgs = { device.getUid()};
		
		ContentValues cv = new ContentValues();
		cv.put("_uid", device.getUid());
		cv.put("_name", device.getName());
		if(!isMicoByUser)
			cv.put("_mico", mAllSetting.getMicStatus());
		if(!isLampByUser)
			cv.put("_lamp", mAllSetting.getLedStatus());
		if(!isMotionByUser)
			cv.put("_motion", mAllSetting.getEventStatus());
		
		Cursor c = msgdb.query(sql, selectionArgs);
		c.moveToFirst();
		if (c.isAfterLast()) {
			Log.i("cameraDB", "insert");
			msgdb.insert("CameraDetailMSG", cv);
		} else {
			String updatesql = "_uid=?";
			String[] updaterule = { device.getUid()};
			Log.i("cameraDB", "update");
			msgdb.update("CameraDetailMSG", cv, updatesql,
					updaterule);
		}
		c.close();
	}


	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 200 && resultCode == RESULT_OK){
			Name = data.getStringExtra("dvname");
			if(Name.length()>5){
				tvNickname.setText(Name.substring(0, 5)+"...");
			}else{
				tvNickname.setText(Name);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}   

    @Override
	protected void onResume() {
		super.onResume();
		TaskExecutor.Execute(new GetCameraInfoTask());
    }
    
    
    /**
     * Sends op 44 with no data. setCallback and request both get the same URI and uid, equal
     * request arguments, and their own CameraInfoHandler instances.
     */
    class GetCameraInfoTask implements Runnable {

		@Override
		public void run() {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ManagementActivity.this.getApplicationContext());
				try {
					JSONObject message = new JSONObject();
					message.put("cmd", 1);
					message.put("op", 44);
					
					final CloudTalkClient client = new CloudTalkClient(channel, prefs.getString("pref_app_messaging_token", null), device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""), prefs.getString("pref_app_device_uid", null));
					client.start();
					if(device.getMsgUrl() != null)
					{
						client.setCallback(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new CameraInfoHandler());
						client.request(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new CameraInfoHandler());
					}
					
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
    }
    
	  /**
	   * The reply's four values are stored in the fields read by the camera-information row, then
	   * rebroadcast as "GET_CAMERA_INFO".
	   */
	  private class CameraInfoHandler implements CloudTalkCallback
	    {
			@Override
			public void onResponse(CloudTalkRequest request, CloudTalkResponse res) {
				final JSONObject obj = res.getMessage();
               
    	        Log.i("camerinfo","info: " + obj.toString());
				try {
					final JSONObject data = obj.getJSONObject("data");
					// The fields are set one by one. If a key is missing, for example wifi_ssid,
					// the earlier fields keep their new values and no broadcast is sent.
					MacAd = data.getString("mac_addr");
					IpAd = data.getString("ip_addr");
					WiFiSignal = data.getInt("wifi_signal");
					WIFIname = data.getString("wifi_ssid");
							Intent intent = new Intent("GET_CAMERA_INFO");
					    	intent.putExtra("mac_addr", data.getString("mac_addr"));
					    	intent.putExtra("ip_addr", data.getString("ip_addr"));
					    	intent.putExtra("wifi_signal", data.getInt("wifi_signal"));
					    	intent.putExtra("wifi_ssid", data.getString("wifi_ssid"));
					    	sendBroadcast(intent);
					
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
     * This runs on a worker thread and blocks on two calls. motion_remove comes first, and its
     * failure is only logged, so abandon is still attempted. An HTTP 200 from abandon clears local
     * data and closes the screen. Any other code shows a toast on the UI thread.
     */
    private void runAdandonTask(String uid){
    	// The preference is in seconds, default 15. A stored 20 gives 20000 ms.
    	int timeout = prefs.getInt("pref_http_timeout", 15)*1000;
    	CloudTalkUserClient userClient = null;
		try {
			userClient = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", timeout);
		} catch (URISyntaxException e2) {
			e2.printStackTrace();
		}
    	try {
			userClient.motion_remove(prefs.getString("pref_app_token", ""), uid);
		} catch (CloudTalkException e1) {
			e1.printStackTrace();
		}
    	try {
			// Both calls use the stored app token, or "" when none is saved.
			int res = userClient.abandon(prefs.getString("pref_app_token", ""), uid);
			if (res == HttpURLConnection.HTTP_OK) {
				// Deletes the cached cover the camera list shows, <external cache>/temp/<uid>.jpg,
				// if it exists.
				File file = new File(getExternalCacheDir() + "/temp", uid + ".jpg");
				if (file.exists()) {
					file.delete();
				}
				// The result is set before finish so the launching screen receives RESULT_OK.
				setResult(RESULT_OK);
				CameraInfoDBHelper msgdb = new CameraInfoDBHelper(this,
						"CameraInfoDataBase", null, 1);
				// The CameraMSG row is matched by uid and is renamed to "my camera" rather than
				// deleted. Nothing happens when no row matches.
				String sql = "select * from CameraMSG where _uid=?";
				String[] selectionArgs = { uid };

				ContentValues cv = new ContentValues();
				cv.put("_name", "my camera");
				Cursor c = msgdb.query(sql, selectionArgs);
				c.moveToFirst();
				if (!c.isAfterLast()) {
					String updatesql = "_uid=?";
					String[] updaterule = { uid };
					Log.i("cameraDB", "update更新成功");
					msgdb.update("CameraMSG", cv, updatesql,
							updaterule);
				}
				c.close();

				// Removing the cached switch row means a later rebind starts with isupdateUI true
				// and takes its states from the device.
				clearDetailData();
				finish();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ManagementActivity.this, getString(R.string.error_connect_to_server), Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (CloudTalkException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * A new helper is opened and every CameraDetailMSG row for this uid is deleted.
     */
    private void clearDetailData(){
    	msgdb=new CameraDetailDBHelper(this,"CameraDetailDataBase", null, 1);
		String[] selectionArgs = {device.getUid()};
    	msgdb.delete("CameraDetailMSG", "_uid=?", selectionArgs);
    }
    
    /**
     * Sends op 43 with no data. The reply goes through AllSettingHandler's op 43 branch.
     */
    class getFlipStatusTask implements Runnable{

		@Override
		public void run() {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ManagementActivity.this.getApplicationContext());
			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 43);
				
				final CloudTalkClient client = new CloudTalkClient(channel, prefs.getString("pref_app_messaging_token", null), device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""), prefs.getString("pref_app_device_uid", null));
				client.start();
				if(device.getMsgUrl() != null)
				{
					client.setCallback(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new AllSettingHandler());
					client.request(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new AllSettingHandler());
				}
				
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
    }
    
    /**
     * Sends op 42 with no data. Its replies are handled by MirrorHandler rather than
     * AllSettingHandler.
     */
    class getMirrorStatusTask implements Runnable{

		@Override
		public void run() {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ManagementActivity.this.getApplicationContext());
			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 42);
				
				final CloudTalkClient client = new CloudTalkClient(channel, prefs.getString("pref_app_messaging_token", null), device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""), prefs.getString("pref_app_device_uid", null));
				client.start();
				if(device.getMsgUrl() != null)
				{
					client.setCallback(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new MirrorHandler());
					client.request(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new MirrorHandler());
				}
				
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
    }
    
    
    /**
     * Sends op 17 with no data. AllSettingHandler parses the reply into mAllSetting and applies it
     * through setSettings.
     */
    class dogetCamPropsTask implements Runnable{

		@Override
		public void run() {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ManagementActivity.this.getApplicationContext());
			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 17);
				
				final CloudTalkClient client = new CloudTalkClient(channel, prefs.getString("pref_app_messaging_token", null), device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""), prefs.getString("pref_app_device_uid", null));
				client.start();
				if(device.getMsgUrl() != null)
				{
					client.setCallback(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new AllSettingHandler());
					client.request(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new AllSettingHandler());
				}
				
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Sends op 41 with {"status": value}, and SettingHandler handles the replies. With no message
     * URL, nothing is sent.
     */
    class SettingFlipStatusTask implements Runnable{
    	
    	int value;
    	
    	public SettingFlipStatusTask(int value){
    		this.value = value;
    	}

		@Override
		public void run() {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ManagementActivity.this.getApplicationContext());
			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 41);
				JSONObject data = new JSONObject();
				data.put("status", value);
				message.put("data", data);
				
				final CloudTalkClient client = new CloudTalkClient(channel, prefs.getString("pref_app_messaging_token", null), device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""), prefs.getString("pref_app_device_uid", null));
				client.start();
				if(device.getMsgUrl() != null)
				{
					client.setCallback(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new SettingHandler());
					client.request(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new SettingHandler());
				}
				
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
    }
        
    /**
     * Sends op 40 with {"status": value}, using the same client setup and SettingHandler replies
     * as the flip task.
     */
    class SettingMirrorStatusTask implements Runnable{
       	
    	int value;
    	
    	public SettingMirrorStatusTask(int value){
    		this.value = value;
    	}

		@Override
		public void run() {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ManagementActivity.this.getApplicationContext());
			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 1);
				message.put("op", 40);
				JSONObject data = new JSONObject();
				data.put("status", value);
				message.put("data", data);
				
				final CloudTalkClient client = new CloudTalkClient(channel, prefs.getString("pref_app_messaging_token", null), device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""), prefs.getString("pref_app_device_uid", null));
				client.start();
				if(device.getMsgUrl() != null)
				{
					client.setCallback(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new SettingHandler());
					client.request(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new SettingHandler());
				}
				
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}	
    }
}
