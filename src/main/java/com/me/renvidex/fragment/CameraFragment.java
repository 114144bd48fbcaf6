/*
 * Shows the user's cameras in a pull-to-refresh list. It fetches them from the cloud server on a
 * worker thread and hands them to the main thread through a Handler. The getCameraList runnable
 * parses the user's own cameras and those shared by others into Device objects. For each device it
 * posts message 1, which upserts the name into a local database, and then posts message 0, which
 * refills the adapter. After the refill, HandleList collects uids that have no cached jpg, and
 * getDevPicture asks the server for their image URLs. It downloads each image on its own thread
 * into the external cache and then re-notifies the adapter. Refreshes are started by onResume, the
 * pull-down gesture, the two broadcast receivers and a scanned QR share code; the fragment also
 * hosts the add-device popup, an app-update blocking dialog and a one-shot version check.
 */
package com.me.renvidex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.AddOneActivity;
import com.VelreRel.CamApplication;
import com.VelreRel.android.Device;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.me.renvidex.adapter.CameraAdapter;
import com.me.renvidex.utility.Bitmap2ByteArray;
import com.me.renvidex.utility.CameraInfoDBHelper;
import com.me.renvidex.utility.Data2Json;
import com.me.renvidex.utility.RefreshListView;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.me.renvidex.utility.VerUpUtil;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.VelreRel.QRScanActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;

/**
 * Use the {@link CameraFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CameraFragment extends Fragment implements RefreshListView.IReflashListener {
	
	
	/**
	 * Bundle keys that newInstance writes and onCreate reads back.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;
	private ImageButton ibAdd;				//添加设备直接添加窗口
	private ImageButton ibScanning;			//扫一扫
	private RefreshListView listView;
	CameraAdapter adapter;
	private OnFragmentInteractionListener mListener;
	/**
	 * Replaced by a new list at the start of each fetch on the worker thread; handler case 0
	 * copies whatever list is current into the adapter.
	 */
	private List<Device> tempdevlist;
	private SharedPreferences prefs;
	private StateChangeReceiver stateChangeReceiver;
	private StateUpdateReceiver stateUpdateReceiver;
	private TextView tvTitle,tvHint1,tvHint2,tvUpdate,tvCancle,tvConfirm;
	private RelativeLayout rlLayout1,rlLayout2,rlLayout3,ll_empty;
	private ImageView ivLine;
	/**
	 * Measured in onCreate and passed to the CameraAdapter built in onCreateView, which the
	 * lifecycle runs afterwards.
	 */
	int screenWidth,screenHeight;
	/**
	 * Uids from the last successful parse, own cameras first and then shared ones; it is cleared
	 * only when the response has a "cameras" array, and HandleList reads it.
	 */
	private List<String> uidLists=new ArrayList<String>();
	/**
	 * Rebuilt by HandleList as the uids whose cached jpg is missing; getDevPicture sends it as
	 * "Uids".
	 */
	private List<String> emptyLists=new ArrayList<String>();
	Bitmap bitmap;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment CameraFragment.
	 */
	public static CameraFragment newInstance(String param1, String param2) {
		// Putting the values in the arguments bundle keeps them available when the system
		// recreates the fragment with the empty constructor.
		CameraFragment fragment = new CameraFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public CameraFragment() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are null when the fragment is created with the constructor instead of
		// newInstance.
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
		
		//在这获取一下屏幕的分辨率：
		DisplayMetrics dm = new DisplayMetrics();  
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;
		
		Log.i("DDDDDDD", "KKKKKKKK"+screenWidth+"|sdfsdf|"+screenHeight);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The three receivers registered here are unregistered in onDestroy, so each registration
		// has exactly one matching removal.
		getActivity().registerReceiver(channel, new IntentFilter("CTALK_CLOUD_MESSAGE"));
		
		stateChangeReceiver = new StateChangeReceiver() ;
		getActivity().registerReceiver(stateChangeReceiver, new IntentFilter("CLOUD2ME_CAMERA_STATE_CHANGE"));
		
		stateUpdateReceiver = new StateUpdateReceiver() ;
		getActivity().registerReceiver(stateUpdateReceiver, new IntentFilter("CLOUD2ME_CAMERA_STATE_UPDATE"));
		// The flag is reset on every creation, so checkVerUp runs the version check at most once
		// per fragment instance.
		prefs.edit().putBoolean("isVerUp", true).commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        	Bundle savedInstanceState) {
		//初始化好UI和一系列的信息，设定相关监听事件。
		View view=inflater.inflate(R.layout.fragment_camera, container, false);
		ibAdd=(ImageButton) view.findViewById(R.id.ImgBut_Add);
		ibScanning=(ImageButton) view.findViewById(R.id.ImgBut_scanning);
		listView=(RefreshListView) view.findViewById(R.id.listview_Camera);
		ll_empty=(RelativeLayout) view.findViewById(R.id.notingbac);
		// Routes the list's onReflash and onDownPullRefresh callbacks to this fragment.
		listView.setInterface(this);
		adapter=new CameraAdapter(getActivity(), screenWidth, screenHeight);
		// The adapter receives the empty-state view; handler case 0 also toggles it directly.
		adapter.setEmptyBac(ll_empty);
		listView.setAdapter(adapter);
		addListener();
		Log.i("appupdate", "start CamApplication.isAppUpdate:"+CamApplication.isAppUpdate);
		//是App应用升级
		if(CamApplication.isAppUpdate){
			Log.i("appupdate", "start showdialog");
			showDowningWin();
		}else{
			Log.i("appupdate", "start doupdate");
			handler.sendEmptyMessageDelayed(123, 300);
		}
		
		return view;
	}
	
	
	private void showDowningWin(){
		// The dialog is shown first and then sized to 250 by 156 dp through ScreenAdapterUtility.
		// It is not cancelable, so the only way out is the rlLayout3 button, which also finishes
		// the host activity.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_version, null);
		final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.setCancelable(false);//点击屏幕和按返回键的时候不消失
		dialog.show();
		WindowManager.LayoutParams params=dialog.getWindow().getAttributes();
		ScreenAdapterUtility sau=new ScreenAdapterUtility(getActivity());
		params.width=sau.dip2px((float) 250);
		params.height=sau.dip2px((float) 156);
		
		dialog.getWindow().setAttributes(params);
		
		tvTitle=(TextView) view.findViewById(R.id.Tv_title);
		tvHint1=(TextView) view.findViewById(R.id.Tv_hint1);
		tvHint2=(TextView) view.findViewById(R.id.Tv_hint2);
		tvUpdate=(TextView) view.findViewById(R.id.Tv_update);
		tvCancle=(TextView) view.findViewById(R.id.Tv_cancel);
		tvConfirm=(TextView) view.findViewById(R.id.Tv_confirm);
		rlLayout1=(RelativeLayout) view.findViewById(R.id.Rl_layout1);
		rlLayout2=(RelativeLayout) view.findViewById(R.id.rl_layout2);
		rlLayout3=(RelativeLayout) view.findViewById(R.id.Rl_layout3);
		ivLine=(ImageView) view.findViewById(R.id.Iv_line2);
		// Layout1 and the divider are removed; layout2 stays INVISIBLE and so keeps its space,
		// leaving layout3 as the single visible button.
		ivLine.setVisibility(View.GONE);
		rlLayout1.setVisibility(View.GONE);
		rlLayout2.setVisibility(View.INVISIBLE);
		tvHint2.setVisibility(View.INVISIBLE);
		rlLayout3.setVisibility(View.VISIBLE);
		tvHint1.setText("App升级中，请稍后使用...");
		tvConfirm.setText("我知道了");
		
		dialog.setContentView(view);
		
		rlLayout3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				getActivity().finish();
			}
		});

	}
	
	
	
	
	/**
	 * APP的版本更新处理
	 * 
	 */
	private void checkVerUp(){
		VerUpUtil ver=new VerUpUtil(getActivity());
		// A missing key defaults to true, so the first check after install also runs.
		boolean isVerUp=prefs.getBoolean("isVerUp", true);
		if(isVerUp){
			Log.i("VerUp", "start checkVerison");
			// The flag is cleared before the check, so a second message 123 in the same instance
			// skips it.
			prefs.edit().putBoolean("isVerUp", false).commit();
			ver.checkVerison();
			
		}
		
		
	}
	
	
	private void addListener(){
		ibAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dims the host window to alpha 0.8 while the popup is up; the popup's touch
				// interceptor sets it back to 1.
				prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				prefs.getBoolean("Wifi", false);
				showPopupWindow(v);
				
				WindowManager.LayoutParams params=getActivity().getWindow().getAttributes();
				params.alpha=0.8f;
				getActivity().getWindow().setAttributes(params);
				
				
			}
		});
		
		ibScanning.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				prefs.getBoolean("Wifi", false);
				// Request code 100 is the one that onActivityResult matches to treat the scan
				// result as a share code.
				startActivityForResult(new Intent(getActivity(),QRScanActivity.class),100);
			} 
		});
		
	}
	
	
	/**
	 * 弹出选择添加设备方式的窗口
	 * 
	 * @param view
	 */
	private void showPopupWindow(View view) {
        // 一个自定义的布局，作为显示的内容
		View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.add_dep_layout, null);
		View Sound=convertView.findViewById(R.id.Tv_sound);
		View QrCode=convertView.findViewById(R.id.Tv_Qr_code);
		ScreenAdapterUtility sau=new ScreenAdapterUtility(getActivity());
    
        // The popup is 132 by 98 dp; the final true makes it focusable, so it receives touches and
        // key events.
        final PopupWindow popupWindow = new PopupWindow(convertView, sau.dip2px((float) 132), sau.dip2px((float)98), true);
       
        // 设置按钮的点击事件
        Sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	//执行声波
            	popupWindow.dismiss();
            	Intent intent=new Intent(getActivity(), AddOneActivity.class);
            	intent.putExtra("type", "tone");
            	startActivity(intent);
            	        
            }
        });
        
        QrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	//执行二维码
            	popupWindow.dismiss();
            	Intent intent=new Intent(getActivity(), AddOneActivity.class);
				intent.putExtra("type", "qr");
				startActivity(intent);
            	
            }
        });
            popupWindow.setTouchable(true);     					//初始化弹窗的监听函数。
            // Any touch on the popup restores full window opacity, and returning false lets the
            // touch continue to the popup's own views.
            popupWindow.setTouchInterceptor(new View.OnTouchListener() { 
            
            public boolean onTouch(View arg0, MotionEvent arg1) {
                     // 触摸时恢复窗口的透明度
            	Log.i("mengdd", "onTouch : ");
            	WindowManager.LayoutParams params=getActivity().getWindow().getAttributes();
				params.alpha=1f;
				getActivity().getWindow().setAttributes(params);
                return false; 
            }
         
        });
                 
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_window_image_background));
        // The popup drops below the anchor button, shifted horizontally by the adapted width of
        // -218.
        popupWindow.showAsDropDown(view,sau.getWidthAfterAdapt2(-218), 0);

    }
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled scans deliver a null intent and are ignored, and other request codes never
		// come here.
		if(requestCode==100&&intent!=null){
			Log.i("CTY", "分享22222222222222222222");
			final String qrcode=intent.getStringExtra("EXTRA_QRCODE");
			Log.i("replaygo", "扫描得到的字串:"+qrcode);
			
			try {
				// doShare makes a blocking network call, so it runs off the main thread.
				new Thread(){

					public void run(){
						try {		
							//这里处理到时候的分享信息。
							
							Log.i("CTY", "分享3333333333333333");
							doShare(qrcode);
							
						} catch (Exception e) {
							// doShare catches its checked failures itself. A runtime exception,
							// for example from a null response object, reaches this catch and
							// shows the invalid-code toast on the UI thread.
							getActivity().runOnUiThread(new Runnable() {
							    public void run() {
							    	Toast.makeText(getActivity(), getActivity().getString(R.string.qrcode_is_invalid), Toast.LENGTH_SHORT).show();
							    }
							});
						}finally{
							// The list refresh starts whether the share succeeded or failed, so a
							// newly shared camera appears without a manual pull.
							Thread t = new Thread(getCameraList);
							t.start();
						}
						
					}
					
				}.start();
			} catch (Exception e1) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.qrcode_is_invalid), Toast.LENGTH_SHORT).show();
			}
			
			
		}
		
	}
	
	
	private void doShare(String id){
		try {
			Log.i("replaygo", "分享的id:"+id);
			// Uses a client timeout argument of 15000, compared with 5000 for the camera list.
			CloudTalkUserClient userClient=new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", 15000);
			JSONObject object=userClient.doShare2(prefs.getString("pref_app_token", ""), prefs.getString("pref_app_sid", ""), id);
			// Starts at 0, so a response without "code" takes the success path and shows no toast.
			int code = 0 ;
			try {
				code = object.getInt("code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i("replaygo", "分享4444444444444444444 object:"+object);
			Log.i("replaygo", "分享接口的返回值: "+code);
			
			if(code!=0){
				//分享出问题了
				toastError(code);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			// URI and client failures are mapped to 10000, which matches none of toastError's
			// specific codes and so shows the general failure message.
			toastError(10000);
		} catch (CloudTalkException e) {
			e.printStackTrace();
			toastError(10000);
		} 
	}


	/**
	 * Posts to the main looper because doShare calls it from a worker thread. Codes 322104 to
	 * 322106 mean an invalid id, 322107 sharing with oneself and 322109 the share limit; any other
	 * code, such as 10000, shows the general failure text.
	 */
	private void toastError(final int code) {
		Log.i("CTY", "分享55555555555555");
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
		    public void run() {
		    	if(code ==322104||code==322105||code==322106){
					//无效id
					Toast.makeText(getActivity(), getString(R.string.share_id_invalid), Toast.LENGTH_SHORT).show();
				}else if(code==322107){
					Toast.makeText(getActivity(), getString(R.string.share_myself), Toast.LENGTH_SHORT).show();
				}
				else if(code==322109){
					Toast.makeText(getActivity(), getString(R.string.share_limit), Toast.LENGTH_SHORT).show();
				}
				else {
					//分享失败
					Toast.makeText(getActivity(), getString(R.string.share_failure), Toast.LENGTH_SHORT).show();
				}
		    }
		});
	}


	public void onButtonPressed(Uri uri) {
		// Forwards only when a listener is set; onDetach clears it.
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}


	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The channel registered in onCreate is handed to the adapter again on each resume, and
		// each resume refetches the camera list.
		adapter.setChannel(channel);
		Log.i("MANGE", " CF onResume");
		Thread t = new Thread(getCameraList);
		t.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters exactly the three receivers registered in onCreate; unregistering one twice
		// or one never registered would throw IllegalArgumentException.
		getActivity().unregisterReceiver(channel);
		getActivity().unregisterReceiver(stateChangeReceiver) ;
		getActivity().unregisterReceiver(stateUpdateReceiver);
		
	}
	
	public final BroadcastReceiverChannel channel = new BroadcastReceiverChannel();
	
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	
	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the fragment and
	 * runs its cases on the main thread. Messages that arrive after the fragment has detached are
	 * dropped by the getActivity check.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Log.i("SC", "CCCCCCCCC");
			if (getActivity() == null)
				return;
			switch(msg.what){
			case 123:
				checkVerUp();
				break;
			case 0:
				Log.i("MANGE", "notifyDataSetChanged");
				// The adapter's contents are replaced wholesale from tempdevlist, and the
				// empty-state view is shown only when the fetch produced zero devices.
				adapter.clear();
				adapter.addAll(tempdevlist);
				if(tempdevlist.size()==0){
					ll_empty.setVisibility(View.VISIBLE);
				}else{
					ll_empty.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
				// The new rows end a pull-down refresh (and a load-more the list started).
				listView.refreshComplete();
				// Image fetching runs only when some uid lacks a cached file. For example, with 3
				// uids of which 2 are cached, emptyLists holds 1 uid and one request is sent.
				HandleList();
				if(emptyLists.size()==0){
					Log.i("LLL", "222222222");
					
				}else{
					Log.i("LLL", "333333333");
					getDevPicture();
				}
				
				break;
			case 1:
				Log.i("DBTest", "start updateDB");
				// Case 1 arrives once per parsed device and writes that device's name on the main
				// thread.
				Device device=(Device) msg.obj;
				updateDB(device);
				break;
			}
		};
	};
	
	
	/**
	 * Upserts one row keyed by _uid that holds only _uid and _name. A query with no match leaves
	 * the cursor after the last row even after moveToFirst, and that case inserts; otherwise the
	 * row's name is updated.
	 */
	protected void updateDB(Device device)
	{
		CameraInfoDBHelper msgdb = new CameraInfoDBHelper(getActivity(), 
				"CameraInfoDataBase",null, 1);
		String sql = "select * from " + "CameraMSG" + 
				" where _uid=?";
		String[] selectionArgs = new String[]{device.getUid()};
		ContentValues cv = new ContentValues();
		cv.put("_uid", device.getUid());
		cv.put("_name", device.getName());
		Cursor c = msgdb.query(sql, selectionArgs);
		c.moveToFirst();
		if(c.isAfterLast()){
			Log.i("cameraDB", "insert");
			msgdb.insert("CameraMSG", cv);
		}
		else {
			String updatesql = "_uid=?";
			String[] updaterule=new String[]{device.getUid()};			
			Log.i("cameraDB", "update");
			msgdb.update("CameraMSG", cv, updatesql, updaterule);
		}
		c.close();
	}
	
	
	/**
	 * Set while a fetch is running; a trigger that arrives in the meantime returns at once instead
	 * of queuing a second fetch.
	 */
	boolean bGetCameras = false;
	
	private Runnable getCameraList = new Runnable() {
		
		@Override
		public void run() {
			
			if(bGetCameras)
				return;
			bGetCameras = true;
			
			try {
				CloudTalkUserClient userClient=new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", 5000);
				
				JSONObject data=userClient.cameras_list(prefs.getString("pref_app_token", ""), prefs.getString("pref_app_sid", ""));
				
				Log.i("CAMERALIST", "camera_list:"+data);
				
				// A fresh list per run means the main thread never sees the previous run's list
				// being cleared.
				tempdevlist = new ArrayList<Device>();
				
				Log.i("DBTest", "start");
				// When the response has no "cameras" key, nothing is posted. The adapter keeps its
				// old rows and the pull-down indicator is not ended, because only case 0 calls
				// refreshComplete.
				if(data.has("cameras")){
					try {
						JSONArray cameras=data.getJSONArray("cameras");
						uidLists.clear();
						for (int i = 0; i < cameras.length(); i++) {
							JSONObject json_data = cameras.getJSONObject(i);
							Device device = new Device();	
							device.setUid(json_data.getString("uid"));
							device.setName(json_data.getString("title"));
							uidLists.add(json_data.getString("uid"));
							device.setState(json_data.getBoolean("online")?Device.State.ONLINE:Device.State.OFFLINE);
							// share_status is read here but overwritten with 0 at the end of the
							// loop, so own cameras always end with 0 and shared ones with 1.
							if(json_data.has("share_status")){
								device.setShareStatus(json_data.getInt("share_status"));
							}
							
							device.setFirmware(json_data);
							JSONObject http_data = json_data.getJSONObject("http");
							device.setHttpPort(http_data.getInt("port"));
							device.setHttpUri(http_data.getString("uri"));
							JSONObject messaging_data = json_data.getJSONObject("messaging");
							device.setMsgServer(messaging_data.getString("server"));
							device.setMsgUrl(messaging_data.getString("url"));
							device.setMsgToken(messaging_data.getString("mtoken"));
							// Only own cameras carry a "location" object with address, NAT type
							// and router; the shared loop never reads it.
							JSONObject natObj = json_data.getJSONObject("location");
							device.setAddress(natObj.getString("address"));
							device.setNat(natObj.getInt("nat"));
							device.setRouter(natObj.getString("router"));
							device.setShareStatus(0);	//设置管理员本人设备的共享状态
							
							tempdevlist.add(device);
							
							// A missing key reads as 0, so this branch runs. It resets the DV flag
							// to false and stores the current firmware status. Once UPS<uid> holds
							// -1, both keys are left alone.
							if(prefs.getInt("UPS"+device.getUid(), 0)!=-1)
							{
								prefs.edit().putBoolean("DV"+device.getUid(), false).commit();
								prefs.edit().putInt("UPS"+device.getUid(), device.getFirmware().getStatus()).commit();
							}
							
							Message msg = new Message();
							msg.what = 1;
							msg.obj = device;
							handler.sendMessage(msg);
							
						}
						
						//cameras_of_others 是其他用户分享过来的设备
						cameras=data.getJSONArray("cameras_of_others");
						Log.i("CTYY","cameras (分享设备的长度 = ) " + cameras.length());
						for (int i = 0; i < cameras.length(); i++) {
							JSONObject json_data = cameras.getJSONObject(i);
							Device device = new Device();						
							device.setUid(json_data.getString("uid"));
							uidLists.add(json_data.getString("uid"));
							device.setName(json_data.getString("title"));
							device.setState(json_data.getBoolean("online")?Device.State.ONLINE:Device.State.OFFLINE);
							device.setFirmware(json_data);
							JSONObject http_data = json_data.getJSONObject("http");
							device.setHttpPort(http_data.getInt("port"));
							device.setHttpUri(http_data.getString("uri"));
							JSONObject messaging_data = json_data.getJSONObject("messaging");
							device.setMsgServer(messaging_data.getString("server"));
							device.setMsgUrl(messaging_data.getString("url"));
							device.setMsgToken(messaging_data.getString("mtoken"));
							device.setShareStatus(1);						
							
							tempdevlist.add(device);
							
							Log.i("MANGE", "device.getFirmware().getStatus():"+device.getFirmware().getStatus());
							
							Message msg = new Message();
							msg.what = 1;
							msg.obj = device;
							handler.sendMessage(msg);
						}
						Log.i("SC", "tempdevlist.size:"+tempdevlist.size());
						
						Log.i("SC", "addAll");
						// Sent once, after both arrays have been parsed, so the adapter is
						// refilled with the complete list.
						handler.sendEmptyMessage(0);
						Log.i("SC", "sendEmptyMessage");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (CloudTalkException e) {
				e.printStackTrace();
			}
			
			Log.i("DBTest", "end");
			
			
			bGetCameras = false;
			
		}
	};
	
	/**
	 * Both receivers start a fresh fetch thread; bGetCameras makes overlapping ones return
	 * immediately.
	 */
	class StateChangeReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("SERVER", "getCameraList");
			Thread t = new Thread(getCameraList);
			t.start();
			
		}
	}
	
	class StateUpdateReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Thread t = new Thread(getCameraList);
			t.start();
			
		}
	}

	@Override
	public void onDownPullRefresh() {
		// The whole list comes in one page: there is no more to load.
		listView.updatelistDisplay();
	}

	@Override
	public void onReflash() {
		// Only starts the fetch; the refresh indicator is ended later by handler case 0.
		listView.UpdateTime();
		Thread t = new Thread(getCameraList);
		t.start();
	}
	
	
	/**
	 * 获得server返回值的头像里面的数组
	 */
	private void getDevPicture(){
		Log.i("LLL", "44444444444");
		// Posts {token, Uids} as a JSON body to /app/devMap with a 10000 ms connection timeout.
		// The reply carries "ret" and a "tasks" list of {url, uid} pairs.
		RequestParams params=new RequestParams();
		LinkedHashMap<String, Object> map= new LinkedHashMap<String, Object>();
		map.put("token", prefs.getString("pref_app_token", ""));
		map.put("Uids", emptyLists);
		
		StringEntity entity=Data2Json.DataToJson(map);
		params.setBodyEntity(entity);
		final String url=Const.APP_SERVER_DOMAIN+"/v1/app/devMap";
		HttpUtils utils=new HttpUtils(10000);
		Log.i("CloudPB", "getPicture data:"+map);
		Log.i("CloudPB", "url:"+url);
		utils.send(HttpRequest.HttpMethod.POST, url,params,new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i("CloudPB", "getPicture(获取设备图片成功):"+responseInfo.result);
				try {
					JSONObject jsObject=new JSONObject(responseInfo.result);
					Log.i("CloudPB", "000000000000000");
					int ret=jsObject.getInt("ret");
					if(ret==0){
						Log.i("CloudPB", "KKKKKKKKKKKKKKKKK");
						// getString returns the text form even when "tasks" is a JSON array, and
						// new JSONArray parses that text back into the array.
						String  tasks=jsObject.getString("tasks");
						Log.i("CloudPB", "FFFFFFFFFFFFFFFFFFFF");
						JSONArray jsArray=new JSONArray(tasks);
						Log.i("CloudPB", "1111111111111111");
			
						for(int i=0;i<jsArray.length();i++){
							Log.i("CloudPB", "22222222222222");
							JSONObject object=jsArray.getJSONObject(i);
							final String url=object.getString("url");
							Log.i("CloudPB", "url"+url);
							Log.i("CloudPB", "33333333333333");
							final String uid=object.getString("uid");
							Log.i("CloudPB", "444444444444444444444");
							
							
							/**
							 * 在子线程中获取图片
							 */
			
							 new Thread(new Runnable() {
								@Override
								public void run() {
									getHttpBitmap(url, uid);
								}
							}).start();
							
						}
						
					} 
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("CloudPB", "解析异常 "+e);
				}
				
			}
			
			@Override
			public void onFailure(HttpException e, String s) {
				Log.i("CloudPB", "getPicture(获取设备图片失败):"+s+"   |||   "+e);
			}
		});
	}
	
	
	/**
	 * 将String转化为Bitmap 并保存在sd中
	 * @param imgStr
	 * @param imgPath
	 * @return
	 */
	public static int saveToImgByStr(String imgStr, String imgPath) {
		Log.i("CloudPB", "8888888888888888888");
		// Returns 1 both after a successful write and when the input is null or empty, in which
		// case nothing is written. It returns 0 on any exception. The decoded bytes are copied to
		// the file in 1024-byte chunks.
		int stateInt = 1;
        if (imgStr != null && imgStr.length() > 0) {
            try {
            	byte[] imgByte = Bitmap2ByteArray.decode(imgStr);
                InputStream in = new ByteArrayInputStream(imgByte);
                File file = new File(imgPath);
                FileOutputStream fos = new FileOutputStream(file);
                byte[] b = new byte[1024];
                int nRead = 0;
                while ((nRead = in.read(b)) != -1) {
                    fos.write(b, 0, nRead);
                }
                fos.flush();
                fos.close();
                in.close();
            } catch (Exception e) {
            	stateInt = 0;
                e.printStackTrace();
            }
        }
        return stateInt;
    }
	
	
	/**
	 * 在子线程中获取网络图片
	 * @param url
	 * @param uid
	 */
	public void getHttpBitmap(String url,String uid){
		// Runs on a worker thread because openStream blocks.
		try {
			
			URL pictureUrl = new URL(url);

			InputStream in = pictureUrl.openStream();

			// decodeStream returns null for data it cannot decode; that case returns without
			// saving anything.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			
			in.close();	
			
			// The activity is read once, so the null check and runOnUiThread use the same
			// reference.
			final Activity activity = getActivity();
			if (bitmap == null || activity == null) {
				return;
			}
			savePicture(bitmap, uid);
		    
		    activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The adapter is notified only after the file exists, so it can pick up the
					// newly cached image.
					adapter.notifyDataSetChanged();
				}
			});
		


		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * 保存图像
	 */
	public void savePicture(Bitmap bitmap,String uid){
		// Writes <external cache>/temp/<uid>.jpg, the same path HandleList checks. An existing
		// file is kept, so each uid's image is downloaded and written only once. JPEG quality is
		// 100.
		File SDcacheDir=new File(getActivity().getExternalCacheDir()+"/temp");
		String path=SDcacheDir.getPath()+File.separator+uid+".jpg";
		File cameraFile=new File(path);
		if(!cameraFile.exists()){
			Log.i("CloudPB", "5555555555555555");
			FileOutputStream out;
			try {
				out = new FileOutputStream(cameraFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100,out);
			    out.flush();
			    out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();

			}
		}
	}
	
	
	/**
	 * 现在来处理一下Devices的UIDList,看看到底哪些没有处理头像。
	 */
	private void HandleList(){
		Log.i("LLL", "1111111111111111");
		// Marks a uid as missing when its jpg is not in the cache. For example, for uids [a, b]
		// with only a.jpg present, emptyLists becomes [b].
		emptyLists.clear();
		for(int i=0;i<uidLists.size();i++){
			File SDcacheDir=new File(getActivity().getExternalCacheDir()+"/temp");
			String path=SDcacheDir.getPath()+File.separator+uidLists.get(i)+".jpg";
			File cameraFile=new File(path);
			if(!cameraFile.exists()){
				emptyLists.add(uidLists.get(i));
			}
			
		}
		Log.i("LLL", "emptyLists 的长度 = "+emptyLists.size());
	}
}
