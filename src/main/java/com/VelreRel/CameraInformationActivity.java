/*
 * Shows a camera's identity, network details, firmware version and online state, and lets the user
 * start a firmware upgrade. Details arrive first through the launching intent's extras, then are
 * refreshed on every resume by a cloud request whose reply fills the same text views. A per-device
 * upgrade status is kept in default shared preferences under "UPS" plus the device UID. The
 * upgrade dialog sets that status to -1, and the broadcast receiver sets it to 0 when a new
 * version is reported or to 1 on failure. The upgrade button reads the status to decide whether to
 * offer an update.
 */
package com.VelreRel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.android.Device;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.VelreRel.sys.TaskExecutor;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkCallback;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.CloudTalkResponse;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

public class CameraInformationActivity extends BaseActivity
{
	private TextView tvState;
	private TextView tvUID;
	private TextView tvMAC;
	private TextView tvIP;
	private TextView tvWiFiSignal;
	private TextView tvWIFIname;
	private TextView tvVersion;
	/**
	 * Both cloud tasks build their clients on this receiver, so it must stay registered while
	 * requests are in flight; it is registered in onCreate and unregistered in onDestroy.
	 */
	protected BroadcastReceiverChannel channel = new BroadcastReceiverChannel();
	private TextView tvTitle;
	private TextView tvHint1;
	private TextView tvHint2;
	private TextView tvUpdate;
	private TextView tvCancle;
	private TextView tvConfirm;
	private RelativeLayout rlLayout1;
	private RelativeLayout rlLayout2;
	private RelativeLayout rlLayout3;
	private ImageView ivLine;
	private ImageButton ibReturnCameraInformation;
	private RelativeLayout rlCameraUpgrade;
	private Device device;
	/**
	 * The next four fields are copied from the launch extras and used only to fill the initial
	 * view; later replies write straight to the text views instead.
	 */
	private String MacAd; 
	private String IpAd;
	/**
	 * Bundle.getInt returns 0 when "Signal" is absent, so a missing extra shows as 0 rather than
	 * unknown.
	 */
	private int    WiFiSignal;
	/**
	 * Firmware version parsed by getLastVerison, shown after a successful upgrade has been
	 * recorded.
	 */
	private String lastverison;
	private String WifiName;
	/**
	 * Static, so it is shared by every instance of this screen; this class only ever sets it to
	 * true.
	 */
	public static boolean isupdating = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_camera_information);
		// getExtras returns null if the activity is started without extras, and the next line
		// would then throw, so callers must always pass a "Device" extra.
		Bundle bundle = getIntent().getExtras(); 
        device = (Device) bundle.getSerializable("Device");
        MacAd = bundle.getString("Mac");
        IpAd = bundle.getString("Ip");
        WiFiSignal = bundle.getInt("Signal");
        WifiName = bundle.getString("WIFIname");
        
		// initView must run before initEvents, which writes to the views it looks up.
		initView();

		initEvents();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("GET_CAMERA_INFO");
		filter.addAction("GET_LAST_VERISON");
		filter.addAction("UPDATE_FAILED");
		registerReceiver(receiver, filter);
		// The replies to this screen's own op 44 and op 11 requests arrive on this channel.
		registerReceiver(channel, new IntentFilter("CTALK_CLOUD_MESSAGE"));
	}
	
	protected void onDestroy() 
	{
		super.onDestroy();
		unregisterReceiver(receiver);
		unregisterReceiver(channel);
	}

	private void initView()
	{
		ibReturnCameraInformation = (ImageButton)findViewById(R.id.Ib_return_camera_information);
		rlCameraUpgrade = (RelativeLayout)findViewById(R.id.Rl_camera_upgrade);
		tvUID = (TextView)findViewById(R.id.Tv_equipmentID_name);
		tvMAC = (TextView)findViewById(R.id.Tv_MAC_address_name);
		tvIP = (TextView)findViewById(R.id.Tv_IP_address_name);
		tvWiFiSignal = (TextView)findViewById(R.id.Tv_WIFI_signal_strength_state);
		tvWIFIname = (TextView)findViewById(R.id.Tv_WIFI_address_name);
		tvState = (TextView)findViewById(R.id.Tv_state);
		tvVersion = (TextView)findViewById(R.id.Tv_camera_version);
	}
	
	private void getLastVerison()
	{
        // Example: a URL ending ".../cam_fw_v2_1.4.0.bin" splits on "/" into several parts, so the
        // last part "cam_fw_v2_1.4.0.bin" is split on "_" and index 3 gives "1.4.0.bin".
        String[] fwVersion = device.getFirmware().getUrl().split("/");
        Log.i("MANGE", "fwVersion length:" + fwVersion.length);
        if(fwVersion.length > 1)
        {
            // The file name must contain at least three underscores, or indexing element 3 throws
            // ArrayIndexOutOfBoundsException.
            lastverison = fwVersion[fwVersion.length - 1].split("_")[3];
            Log.i("MANGE", "lastverison1:" + lastverison);
        }
        else
        {
            // A URL without any "/" yields a one-element array, so the firmware's own version name
            // is used instead.
            lastverison = device.getFirmware().getVersionname();
            Log.i("MANGE", "lastverison2:" + lastverison);
        }
	}
	
	private void setLastVerison()
	{
        tvVersion.setText(lastverison);
		
	}
	
	private void initEvents()
	{
		ibReturnCameraInformation.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		
		rlCameraUpgrade.setOnClickListener(new View.OnClickListener()
		{
            
			@Override
			public void onClick(View v) 
			{	              	                
                Log.i("MANGE", "update info" + device.getFirmware().getjson().toString());
                Log.i("MANGE", "getStatus" + device.getFirmware().getStatus());
                
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CameraInformationActivity.this);
                // The saved status takes priority, and the firmware's reported status is only the
                // default when nothing has been saved for this UID.
                int stat = prefs.getInt("UPS" + device.getUid(), device.getFirmware().getStatus());
                Log.i("MANGE", "UPS stat:" + stat);
                
                // 1 and 2 both offer the update dialog, 0 means already latest, and any other
                // value, such as the -1 written when an upgrade starts, shows an in-progress
                // toast.
                if(stat == 1 || stat == 2)
                {
                    showUpdataDialog(device.getFirmware().getjson());                  
                }
                else if(stat == 0)
                {
                    Toast.makeText(CameraInformationActivity.this, getString(R.string.kc_firmware_latest), Toast.LENGTH_SHORT).show();
                }
                else
                {
                	Toast.makeText(CameraInformationActivity.this, "正在升级中...请稍候", Toast.LENGTH_SHORT).show();
                }                          
            }
            
        });
		
		
		tvUID.setText(device.getUid());
		Log.i("CTY", "MacAd:" + MacAd);
		Log.i("CTY", "IpAd:" + IpAd);
		Log.i("CTY", "WiFiSignal:" + WiFiSignal);
		
		
		// Empty and null extras both show the "unknown" text.
		if(MacAd == null || MacAd.isEmpty())
		{
            tvMAC.setText(getString(R.string.unknow));		    
		}
		else
		{
		    tvMAC.setText(MacAd);
		}
		
		if( IpAd == null || IpAd.isEmpty())
		{
            tvIP.setText(getString(R.string.unknow));		    
		}
		else
		{
		    tvIP.setText(IpAd);
		}
		     
        tvWiFiSignal.setText(String.valueOf(WiFiSignal));
        if(device.getState() == Device.State.ONLINE)
        {
        	tvState.setText(getString(R.string.device_state_online));
        }
        else
        {
        	tvState.setText(getString(R.string.device_state_offline));
        }

        // With no Wi-Fi name the view keeps whatever text the layout gives it.
        if(WifiName != null)
        {
           tvWIFIname.setText(WifiName);
        }
 
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "DV" becomes true only after the receiver handles GET_LAST_VERISON, so until then the
        // firmware's own version name is displayed.
        Boolean stat = prefs.getBoolean("DV" + device.getUid(), false);
        Log.i("MANGE", "oncreate DV stat:" + stat);
        if(!stat){
            tvVersion.setText(device.getFirmware().getVersionname());
        }else
        {
            getLastVerison();               
            setLastVerison(); 
        }
        int upstat = prefs.getInt("UPS" + device.getUid(), device.getFirmware().getStatus());
        Log.i("MANGE", "oncreate UPS upstat:" + upstat);
        
        // This check runs after the version text is set, so an upgrade still in progress overrides
        // whichever version was just shown.
        if(upstat == -1)
        {
    		tvVersion.setText("升级中...");                       
        }        		
        
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	
		// Runs on every resume, not just the first, so returning to the screen re-queries the
		// camera.
		TaskExecutor.Execute(new GetCameraInfoTask());
	}

	public void showUpdataDialog(JSONObject data) 
	{
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_version, null);
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED specs gives the view's natural size, which is then scaled by
        // Const.Zoom.
        view.measure(w, h);
        int height = view.getMeasuredHeight();
        int width = view.getMeasuredWidth();
        Log.i("shipei", "height:"+height);
        Log.i("shipei", "width:"+width);
        width = (int) (width * Const.Zoom);
        height = (int) (height * Const.Zoom);
        
        final Dialog dialog = new AlertDialog.Builder(this).create();
      
		// The dialog is shown before its window attributes and content view are set, because an
		// AlertDialog builds its own layout when shown and setContentView afterwards replaces it.
		dialog.show();	
		
		final JSONObject fdata = data;
        
        WindowManager.LayoutParams params =dialog.getWindow().getAttributes();
        ScreenAdapterUtility sau = new ScreenAdapterUtility(this);
        // The window size is fixed at 250 by 156 dp, converted to pixels for the current screen.
        params.width = sau.dip2px(250f);
        params.height =sau.dip2px(156f);
        dialog.getWindow().setAttributes(params);

        tvTitle = (TextView)view.findViewById(R.id.Tv_title);
        tvHint1 = (TextView)view.findViewById(R.id.Tv_hint1);
        tvHint2 = (TextView)view.findViewById(R.id.Tv_hint2);
        tvUpdate = (TextView)view.findViewById(R.id.Tv_update);
        tvCancle = (TextView)view.findViewById(R.id.Tv_cancel);
        tvConfirm = (TextView)view.findViewById(R.id.Tv_confirm);
        rlLayout1 = (RelativeLayout)view.findViewById(R.id.Rl_layout1);
        rlLayout2 = (RelativeLayout)view.findViewById(R.id.rl_layout2);
        rlLayout3 = (RelativeLayout)view.findViewById(R.id.Rl_layout3);
        ivLine = (ImageView)view.findViewById(R.id.Iv_line2);
    	// The third row is hidden, leaving two choices: rlLayout1 only dismisses, and rlLayout2
    	// starts the upgrade.
    	rlLayout3.setVisibility(View.GONE);

    	tvHint1.setText("发现最新的摄像机版本");
    	tvHint2.setGravity(Gravity.CENTER);
    	tvHint2.setText("是否更新?");
    	// The labels cross the view names: the view named tvUpdate gets the cancel text, and the
    	// one named tvCancle gets the update-now text.
    	tvUpdate.setText("取消");
    	tvCancle.setText("现在更新");

        dialog.setContentView(view);   
                
		rlLayout1.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	dialog.cancel();
            } 
        });
		
		rlLayout2.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	dialog.cancel(); 
            	

            	// Offline devices get only a toast, and no status changes are made, so the upgrade
            	// can be offered again.
            	if(device != null) 
                {
                    if(device.getState() != Device.State.ONLINE)
                    {
                        Toast.makeText(getApplicationContext(), "摄像头不在线", Toast.LENGTH_SHORT).show();
                	}
                    else
                    {                        
                        Toast.makeText(getApplicationContext(), getString(R.string.kc_update_camer_firmware_please_wait), Toast.LENGTH_SHORT).show();
                		
                		// The task is queued before the status is marked -1 in memory and in
                		// preferences; both writes happen on this thread regardless of the
                		// request's outcome.
                		TaskExecutor.Execute(new FrimwareDownloadTask(fdata));	
                		device.getFirmware().setStatus(-1);
                		tvVersion.setText("升级中...");
                		isupdating = true;                                      	 
                		
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CameraInformationActivity.this);
                        // commit writes synchronously, so the -1 is stored before the handler
                        // returns and the upgrade button sees it immediately.
                        prefs.edit().putInt("UPS" + device.getUid(), -1).commit();

                	}
            	}
            	
            }
 
        });
	}
	
    BroadcastReceiver receiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CameraInformationActivity.this);
            // Extras missing from the broadcast give null strings and a signal of 0.
            if(action.equals("GET_CAMERA_INFO")) 
            {
                tvMAC.setText(intent.getStringExtra("mac_addr"));
                tvIP.setText(intent.getStringExtra("ip_addr"));
                tvWiFiSignal.setText("" + intent.getIntExtra("wifi_signal", 0));
                tvWIFIname.setText(intent.getStringExtra("wifi_ssid"));
            }
            else if(action.equals("GET_LAST_VERISON")) 
            {
            	Log.i("MANGE", "RECEIVE GET_LAST_VERISON");
            	
            	// Clears the in-memory status as well as the saved one, so both the button and a
            	// recreated screen treat the firmware as current.
            	device.getFirmware().setStatus(0);
                getLastVerison();               
                setLastVerison(); 
                // Setting "DV" makes later launches parse the version from the firmware URL
                // instead of using the stored version name.
                prefs.edit().putBoolean("DV" + device.getUid(), true).commit();
                
            	prefs.edit().putInt("UPS" + device.getUid(), 0).commit();

            }
            else if(action.equals("UPDATE_FAILED"))
            {
            	// Status 1 lets the upgrade button offer the dialog again after a failure.
            	prefs.edit().putInt("UPS" + device.getUid(), 1).commit();
            }          
        }
    };
	
	class GetCameraInfoTask implements Runnable 
	{
        public GetCameraInfoTask() 
        {
			
		}
		
		public void run() 
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			try 
			{
				JSONObject message = new JSONObject();
				// cmd 1 with op 44 asks the camera for its network details; the reply is parsed by
				// CameraInfoHandler.
				message.put("cmd",     1);
				message.put("op",      44);
				// The app token, server and UID come from preferences, and a missing server falls
				// back to an empty string.
				CloudTalkClient client = new CloudTalkClient(channel, prefs.getString("pref_app_messaging_token", null), device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""), prefs.getString("pref_app_device_uid", null));
				client.start();
				// Without a message URL no request is sent, and the view keeps the values from the
				// launch extras.
				if(device.getMsgUrl() != null) 
				{
					// The same request is registered as a callback and then sent, each with its
					// own CameraInfoHandler instance.
					client.setCallback(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new CameraInfoHandler());
					client.request(    new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), new CameraInfoHandler());
				}
			}
			catch (URISyntaxException e) { e.printStackTrace(); }
			catch (JSONException e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Expects the reply message to hold a "data" object with four keys.
	 */
	private class CameraInfoHandler implements CloudTalkCallback
    { 
        public void onResponse(CloudTalkRequest request, CloudTalkResponse response)
        {
            JSONObject obj = response.getMessage();   
            
            Log.i("camerinfo2", "info: "+ obj.toString());
            
            try 
            {
            	JSONObject data = obj.getJSONObject("data");
            	
            	// Fields are set in order, so if a later key is missing the JSONException leaves
            	// the earlier views updated and the rest unchanged.
            	tvMAC.setText(data.getString("mac_addr"));
            	tvIP.setText(data.getString("ip_addr"));
            	tvWiFiSignal.setText("" + data.getInt("wifi_signal"));
            	tvWIFIname.setText(data.getString("wifi_ssid"));
            
            } 
            catch (JSONException e) 
            {
                e.printStackTrace();
                Log.d("ming", e.toString());
            } 

        }
        
        public void onError(CloudTalkRequest request, Throwable caught)
        {
        	// Errors are only logged; the views keep their previous values.
        	Log.d("ming", caught.toString());
        }
    }
    
    class FrimwareDownloadTask implements Runnable
    {
        JSONObject data;
        
        public FrimwareDownloadTask(JSONObject data) 
        {
			this.data = data;		   
		}
		
		public void run() 
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			try 
			{
				JSONObject message = new JSONObject();
				// cmd 4 with op 11 carries the firmware JSON from the device to the camera as
				// "data".
				message.put("cmd",     4);
				message.put("op",      11);
				message.put("data",    data);
				CloudTalkClient client = new CloudTalkClient(channel, prefs.getString("pref_app_messaging_token", null), device.getMsgToken(), prefs.getString("pref_app_messaging_server", ""), prefs.getString("pref_app_device_uid", null));
				client.start();
				if(device.getMsgUrl() != null) 
				{
					// No callback is passed, so this task handles no reply itself.
					client.request(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null, message, 30), null);
				}
			} 
			catch (URISyntaxException e) { e.printStackTrace(); }
			catch (JSONException e) { e.printStackTrace(); }
        }
    }
}
