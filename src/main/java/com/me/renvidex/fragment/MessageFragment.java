/*
 * Shows a paged list of camera event messages from the app server, filtered by all devices, by one
 * device or by one date. onCreateView wires the list, adapter and buttons, then onReflash resets
 * paging and dispatches on the static Search_type to one of three request methods; a pull-down
 * calls onDownPullRefresh, which continues from the last timestamp. Each request posts a JSON body
 * with the stored token, a ts cursor (-1 for the first page) and count 5, and its callback appends
 * parsed rows to listadd, which the adapter shows. A camera picker popup, filled on a background
 * thread, and a calendar popup change Search_type and restart the listing, and requestSeq lets
 * each restart discard responses to older requests.
 */
package com.me.renvidex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.CamApplication;
import com.VelreRel.android.Device;
import com.VelreRel.data.Event;
import com.VelreRel.data.Group;
import com.bumptech.glide.Glide;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.me.renvidex.adapter.AllInfoAdapter;
import com.me.renvidex.adapter.CameraListAdapter;
import com.me.renvidex.calendar.CalendarShow;
import com.me.renvidex.entity.AllInfoList;
import com.me.renvidex.entity.DbDataBean;
import com.me.renvidex.inter.OnClearFloatCalendar;
import com.me.renvidex.utility.CameraInfoDBHelper;
import com.me.renvidex.utility.Data2Json;
import com.me.renvidex.utility.MessegeDBHelper;
import com.me.renvidex.utility.RefreshListView;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 * Acts as its own button click handler, as the refresh callback of the RefreshListView, and as the
 * OnClearFloatCalendar target that receives dates picked in the calendar popup.
 */
public class MessageFragment extends Fragment implements View.OnClickListener,
		RefreshListView.IReflashListener, OnClearFloatCalendar {
	/**
	 * Values of Search_type, selecting which request method onReflash and onDownPullRefresh call.
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_DEVICE = 1;
	public static final int TYPE_DATE = 2;
	/**
	 * Static, so the value outlives a single fragment instance; onCreate resets it to TYPE_ALL.
	 */
	public static int Search_type = TYPE_ALL;
	private RelativeLayout ll_empty;
	private List<AllInfoList> eventList = new ArrayList<AllInfoList>();
	private ImageButton bt_cameralist, bt_calendar;
	private Button bt_allinfo;
	private TextView tv_float;
	private CalendarShow cshow;
	private Fragment allinfoFragment;
	private PopupWindow popupwindow;
	private PopupWindow popupcalendar;
	private ImageView trans1, trans2, iv, trans3;
	RelativeLayout mFloatLayout;
	LinearLayout mCFloatLayout;
	WindowManager mWindowManager;
	WindowManager.LayoutParams wmParams;
	private CalendarView cv;
	private boolean float_status = false;
	private ListView lvcamera;
	private ArrayList<String> list_cameralist = new ArrayList<String>();
	private ArrayList<String> list_cameraname = new ArrayList<String>();
	/**
	 * Set true when a page has rows and false when a page is empty or unparsable;
	 * onDownPullRefresh requests nothing while it is false.
	 */
	private boolean hasmoredata = true;
	/**
	 * While true, the next request sends ts -1 and its response empties listadd before appending;
	 * it turns false after the first non-empty page.
	 */
	private boolean isFirst = true;
	/**
	 * Device chosen in the camera picker; the picker's first row carries "all" instead of a device
	 * uid.
	 */
	private String uid = null;
	private CameraListAdapter listadapter;
	private RefreshListView listview;
	private AllInfoAdapter adapter;
	private int downcur = 0;

	private ArrayList<DbDataBean> list = new ArrayList<DbDataBean>();
	/**
	 * Rows of the camera picker, replaced on the UI thread by getCameraList.
	 */
	private ArrayList<DbDataBean> listname = new ArrayList<DbDataBean>();
	/**
	 * Backing list of AllInfoAdapter; every response callback appends its rows here, so the
	 * adapter must be notified after each change.
	 */
	private ArrayList<DbDataBean> listadd = new ArrayList<DbDataBean>();

	private MessegeDBHelper msgdb;

	/**
	 * ts of the last row in the most recent non-empty page, sent as the cursor for the next page.
	 */
	private long lastTs;

	/**
	 * Bumped by onReflash; a response whose request was sent before the latest bump is dropped.
	 */
	private int requestSeq = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resets the shared static mode so a new instance starts with the all-devices listing.
		Search_type = TYPE_ALL;
		Log.i("TAG", "onCreate");
		// Loaded here because every request method reads the app token from these preferences.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_message, container,
				false);
		listview = (RefreshListView) view.findViewById(R.id.listview_Camera);
		iv = (ImageView) view.findViewById(R.id.iv_titlebottomdivid);
		trans2 = (ImageView) view.findViewById(R.id.tran2);
		
		Log.i("CTYMessege", "Messege onCreateView");
		
		ll_empty = (RelativeLayout) view.findViewById(R.id.notingbac);
		// Registers this fragment so the list calls onReflash and onDownPullRefresh on its
		// gestures.
		listview.setInterface(this);
		adapter = new AllInfoAdapter(listadd,getActivity());
		// The adapter is handed the empty-state layout to toggle according to how many rows
		// listadd holds.
		adapter.setEmptyBac(ll_empty);
		listview.setAdapter(adapter);
		// setView must run first because init and setListener use the buttons it looks up;
		// onReflash comes last to load the first page.
		setView(view);
		init();
		setListener();
		onReflash();
		return view;
	}
	
	/**
	 * Looks up the _name column of the CameraMSG row for the uid in the local camera database.
	 * Returns "" when no row matches, and the uid itself only when the query gives back a null
	 * cursor, so an unknown device shows an empty name.
	 */
	private String getDeviceNameByUid(String uid){

		
		CameraInfoDBHelper msgdb = new CameraInfoDBHelper(getActivity(),
				"CameraInfoDataBase",null, 1);

		String sql = "select * from CameraMSG where _uid=?";
		String[] selectionArgs = {uid};
		Cursor c = msgdb.query(sql,selectionArgs);
		String name = "";
		if(c != null){
			// moveToFirst on an empty result leaves the cursor after the last row, which the
			// isAfterLast check uses to skip reading.
			c.moveToFirst();
			if(!c.isAfterLast()){
				name= c.getString(c.getColumnIndex("_name"));
			}
			c.close();
		}else{
			name = uid;
		}
		
		
		return name;
	}

	private void setListener() {
		bt_cameralist.setOnClickListener(this);
		bt_allinfo.setOnClickListener(this);
		bt_calendar.setOnClickListener(this);
		tv_float.setOnClickListener(this);
	}

	/**
	 * Continues the current mode without resetting isFirst, so after a loaded page the request
	 * carries lastTs and fetches the following page.
	 */
	public void onDownPullRefresh() {
		Log.i("CTY", "onDownPullRefresh");
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.getBoolean("Wifi", false);
		if (hasmoredata) {
			Log.i("RefreshCTY", "hasmoredata:" + hasmoredata);
			switch (Search_type) {
			case TYPE_ALL:
				getAllEvent();
				break;
			case TYPE_DEVICE:
				getEventByDevice(uid);
				break;
			case TYPE_DATE:
				getEventByDate(chosendate);
				break;
			}
		}
	}

	public void RefreshComplete(int i, boolean moredata) {

	}

	/**
	 * Starts the current mode from its first page: isFirst makes the request send ts -1 and clear
	 * listadd, and bumping requestSeq makes callbacks of requests still in flight return early.
	 * For example, a request sent with seq 3 that answers after a date pick has raised requestSeq
	 * to 4 is ignored.
	 */
	@Override
	public void onReflash() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.getBoolean("Wifi", false);
		isFirst = true;
		requestSeq++;
		page = 1;
		downcur = 0;
		// Every onSuccess returns early while this application-wide flag is set, so clearing it
		// lets the new responses be applied.
		CamApplication.isCancelAsyn = false;
		Log.i("MESSEGE", "Search_type:" + Search_type);
		switch (Search_type) {
		case TYPE_ALL:
			getAllEvent();
			break;
		case TYPE_DEVICE:
			getEventByDevice(uid);
			break;
		case TYPE_DATE:
			getEventByDate(chosendate);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.getBoolean("Wifi", false);
		switch (v.getId()) {
		case R.id.Camera_list:
			 bt_cameralist.setSelected(true);
			 bt_allinfo.setSelected(false);
			 bt_calendar.setSelected(false);
			if (popupwindow == null) {
				creatFloatWindowForCameralist();
				popupwindow.showAsDropDown(bt_cameralist, -25, 15);
				// Closing the calendar also drops cshow and its layout, so the next open inflates
				// and builds a new calendar.
				if(popupcalendar != null){
					popupcalendar.dismiss();
					popupcalendar = null;
					cshow = null;
					mCFloatLayout = null;
				}
				setFloatOn();
				trans2.setVisibility(View.GONE);
			} else {
				popupwindow.dismiss();
				popupwindow = null;
				setFloatOff();
			}
			break;
		case R.id.All_info:
		case R.id.tv_float:
			trans2.setVisibility(View.VISIBLE);
			bt_cameralist.setSelected(false);
			bt_allinfo.setSelected(true);
			bt_calendar.setSelected(false);
			if (popupwindow != null) {
				popupwindow.dismiss();
				popupwindow = null;
			}
			if(popupcalendar != null){
				popupcalendar.dismiss();
				popupcalendar = null;
				cshow = null;
				mCFloatLayout = null;
			}
			setFloatOff();
			break;
		case R.id.Calendar:
			 bt_cameralist.setSelected(false);
			 bt_allinfo.setSelected(false);
			 bt_calendar.setSelected(true);
			if (popupcalendar == null) {
				creatFloatWindowForCalendar();
				popupcalendar.showAsDropDown(bt_calendar, 0, 7);
				// The camera popup is dismissed after the calendar is shown, so only one popup
				// stays open.
				if (popupwindow != null) {
					popupwindow.dismiss();
					popupwindow = null;
				}
				setFloatOn();
			} else {
				popupcalendar.dismiss();
				popupcalendar = null;
				cshow = null;
				mCFloatLayout = null;
				setFloatOff();
			}
			trans2.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Builds the calendar popup at full display width with an adapted height of 900; passing this
	 * as the listener routes the picked date to clear.
	 */
	private void creatFloatWindowForCalendar() {
		Log.i("CTY", "creatFloatWindow start1");
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		mCFloatLayout = (LinearLayout) View.inflate(getActivity(), R.layout.calendar, null);
		ScreenAdapterUtility sau = new ScreenAdapterUtility(getActivity());
		popupcalendar = new PopupWindow(mCFloatLayout,
				wm.getDefaultDisplay().getWidth(),sau.getHeightAfterAdapt2(900));
		Log.i("2A size", "wm.getDefaultDisplay().getHeight():" + wm.getDefaultDisplay().getHeight());
		Log.i("2A size", "wm.getDefaultDisplay().getWidth():" + wm.getDefaultDisplay().getWidth());

		cshow = new CalendarShow(getActivity(),mCFloatLayout,this);
		cshow.doCreate();
		
		Log.i("CTY", "creatFloatWindow end");
	}
	
	/**
	 * Picker row last tapped, handed to each new adapter so the highlight survives reopening the
	 * popup.
	 */
	private int selectPos;

	/**
	 * The adapter first shows whatever listname holds from an earlier fetch, while getCameraList
	 * runs on its own thread and replaces the rows when the server answers.
	 */
	private void creatFloatWindowForCameralist() {
		Log.i("CTY", "creatFloatWindow start1");
	
		
		mFloatLayout = (RelativeLayout) View.inflate(getActivity(), R.layout.fragment_camera_list, null);
		ScreenAdapterUtility sau = new ScreenAdapterUtility(getActivity());
		popupwindow = new PopupWindow(mFloatLayout,
				 sau.getWidthAfterAdapt2(350),sau.getHeightAfterAdapt2(600));

		lvcamera = (ListView) mFloatLayout.findViewById(R.id.listview_cameralist);
		lvcamera.setDivider(null);
		Log.i("CTY", "creatFloatWindow start4");
		listadapter = new CameraListAdapter(listname,getActivity());
		// The camera list request blocks, so it runs off the UI thread and posts its result back
		// through runOnUiThread.
		Thread t = new Thread(getCameraList);
		t.start();
		listadapter.setSelectedPos(selectPos);
        lvcamera.setAdapter(listadapter);
		lvcamera.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectPos = position;
				DbDataBean bean = (DbDataBean) parent.getItemAtPosition(position);
				uid = bean.getUid();
				Log.i("GETMESSEGE", "uid:" + uid );
				// Any row other than the synthetic "all" row switches to per-device mode for that
				// uid.
				if(!uid.equals("all")){
					Search_type = TYPE_DEVICE;
				}else{
					Search_type = TYPE_ALL;
				}
				isFirst = true;
				// Restarts the listing from its first page under the newly chosen mode.
				onReflash();
				
				if (popupwindow != null) {
					popupwindow.dismiss();
					popupwindow = null;
					setFloatOff();
				}
				// Resets the button highlight to the all-info tab after the popup closes.
				init();
			}
		});
		Log.i("CTY", "creatFloatWindow end");
	}

	private void init() { // 只让“全部信息”按键显示为选中状态
		bt_cameralist.setSelected(false);
		bt_allinfo.setSelected(true);
		bt_calendar.setSelected(false);
	}

	private void setView(View view) {
		bt_cameralist = (ImageButton) view.findViewById(R.id.Camera_list);
		bt_allinfo = (Button) view.findViewById(R.id.All_info);
		bt_calendar = (ImageButton) view.findViewById(R.id.Calendar);
		tv_float = (TextView) view.findViewById(R.id.tv_float);
		
		trans1 = (ImageView) view.findViewById(R.id.tran1);
		trans3 = (ImageView) view.findViewById(R.id.tran3);
		trans3.setVisibility(View.GONE);
	}
	
	
	/**
	 * When hidden, closes both popups and the overlay, restores the all-info highlight and clears
	 * Glide's memory cache.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(true == hidden) {
			if (popupwindow != null) {
		                popupwindow.dismiss();
		                popupwindow = null;
		        }
			if(popupcalendar != null){
				popupcalendar.dismiss();
				popupcalendar = null;
				cshow = null;
				mCFloatLayout = null;
			}
		    
				init();
				setFloatOff();
				Glide.get( getActivity() ).clearMemory();
				System.gc();
			}
		}

	/**
	 * Same popup and highlight cleanup as on hiding, so no popup remains attached once the
	 * fragment is paused.
	 */
	@Override
	public void onPause() {
		Log.i("TAG", "onPause");
		super.onPause();

		if (popupwindow != null) {
			popupwindow.dismiss();
			popupwindow = null;
		}
		if(popupcalendar != null){
			popupcalendar.dismiss();
			popupcalendar = null;
			cshow = null;
			mCFloatLayout = null;
		}
		init();
		setFloatOff();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		clearCachePic();
		super.onDestroy();
	}

	/**
	 * Deletes every regular file directly inside the picture cache directory on external storage;
	 * subdirectories and their contents are left in place. Called from onDestroy.
	 */
	private void clearCachePic() {
		String filepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/"
				+ Const.PIC_CACHE_DIRECTORY;
		File file = new File(filepath);
		if (file.exists()) {
			String[] list = file.list();
			for (int i = 0; i < list.length; i++) {
				File file1 = new File(filepath + "/" + list[i]);
				if (file1.isFile()) {
					file1.delete();
				}
			}
		}

	}

	/**
	 * Position 0 selects the camera button, 1 the all-info button and 2 the calendar button; any
	 * other value leaves all three unselected.
	 */
	private void setBottomBarFocus(int position) { // 把三个bottombar按键的图标换成未选中状态
		bt_cameralist.setSelected(false);
		bt_allinfo.setSelected(false);
		bt_calendar.setSelected(false);
		switch (position) { // 把被选中项的按键图标换成选中状态
		case 0:
			bt_cameralist.setSelected(true);
			break;
		case 1:
			bt_allinfo.setSelected(true);
			break;
		case 2:
			bt_calendar.setSelected(true);
			break;
		}
	}

	
	/**
	 * Shows tv_float, whose click handler closes whichever popup is open.
	 */
	private void setFloatOn() {
		tv_float.setVisibility(View.VISIBLE);
		float_status = true;
		trans2.setVisibility(View.GONE);
	}

	private void setFloatOff() {
		tv_float.setVisibility(View.GONE);
		float_status = false;
		trans2.setVisibility(View.GONE);
	}

	private String chosendate;
	private SharedPreferences prefs;

	/**
	 * Receives a date from the calendar as year-month-day, where month and day may have one digit.
	 * Each part is padded to two digits so the joined yyyyMMdd number orders like the calendar,
	 * and it is compared with today's number in the same form. For example, a month part 5 and day
	 * part 9 become 05 and 09, giving eight digits.
	 */
	@Override
	public void clear(String date) {
		String[] after = date.split("-");
		
		if(after[1].length() == 1){
			after[1] = "0" + after[1];
		}
			
		
		if(after[2].length() == 1){
			after[2] = "0" + after[2];
		}
		

		
		String select_date = after[0] + after[1] +  after[2];
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String[]current = sdf.format(new Date()).split("-");
		String current_date = current[0] + current[1] + current[2];
		Log.i("calendar", "select_date:" + select_date);
		Log.i("calendar", "current:" + current);
		
		
		
		
		// A future date only shows a toast and leaves the calendar open.
		if(Integer.parseInt(select_date) > Integer.parseInt(current_date)){
			Toast.makeText(getActivity(), "不能选择未来日期", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(getActivity(), "选择日期:"+date, Toast.LENGTH_SHORT).show();
			isFirst = true;
			// The date is applied only while the calendar popup exists; the popup is then closed
			// before the mode switches.
			if(popupcalendar != null){
				popupcalendar.dismiss();
				cshow = null;
				mCFloatLayout = null;
				popupcalendar = null;
				setFloatOff();
				init();
				
				// Stored as zero-padded yyyy-MM-dd, the form getEventByDate appends its time
				// fields to.
				chosendate = after[0] + "-" + after[1] + "-" + after[2] ;
				Search_type = TYPE_DATE;
				onReflash();
			}
		}
	
		
	}

	
	/**
	 * Fetches the user's cameras from the cloud client and builds picker rows: a synthetic "all"
	 * row first, then one row per camera with its title and uid. bGetCameras keeps a second run
	 * from starting while one is fetching. The rows reach the adapter only when the fragment still
	 * has an activity.
	 */
	private Runnable getCameraList = new Runnable() {
		
		@Override
		public void run() {
			if(!bGetCameras){
				bGetCameras = true;
				try {
					CloudTalkUserClient client = new CloudTalkUserClient(new URI(
							Const.APP_SERVER_DOMAIN), "/v1", 5000);
					JSONObject result = client.cameras_list(prefs.getString(
							"pref_app_token", ""), prefs.getString("pref_app_sid",
							""));				
					if (result.has("cameras")) {
						try {
							JSONArray cameraList = result.getJSONArray("cameras");
							// A fresh list is built each run, so the UI thread never sees a list
							// while this thread fills it.
							temp = new ArrayList<DbDataBean>();
							temp.clear();
							DbDataBean bi = new DbDataBean();
							bi.setName("选择所有摄像机");
							bi.setUid("all");
							temp.add(bi);
							for (int i = 0; i < cameraList.length(); i++) {
								JSONObject json_data = cameraList.getJSONObject(i);
								Device device = new Device();
								device.setUid(json_data.getString("uid"));
								device.setName(json_data.getString("title"));
								device.setState(json_data.getBoolean("online") ? Device.State.ONLINE
										: Device.State.OFFLINE);
								if (json_data.has("share_status")) {
									device.setShareStatus(json_data.getInt("share_status"));
								}
								device.setFirmware(json_data);
								
								// The http, messaging and location objects must all be present; if
								// any camera lacks one, getJSONObject throws and the whole list
								// from this run is discarded.
								JSONObject http_data = json_data.getJSONObject("http");
								device.setHttpPort( http_data.getInt("port"));
								device.setHttpUri( http_data.getString("uri"));
								
								JSONObject messaging_data = json_data.getJSONObject("messaging");
								device.setMsgServer( messaging_data.getString("server"));
								device.setMsgUrl( messaging_data.getString("url"));
								device.setMsgToken( messaging_data.getString("mtoken"));
								
								JSONObject natObj = json_data.getJSONObject("location");
								device.setAddress(natObj.getString("address"));
								device.setNat(natObj.getInt("nat"));
								device.setRouter(natObj.getString("router"));
								
								DbDataBean item = new DbDataBean();
								item.setName(device.getName());
								item.setUid(device.getUid());
								
								temp.add(item);
							}
							Activity activity = getActivity();
							if (activity != null) activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Swapped on the UI thread so listname and the adapter's rows
									// change together.
									listname = temp;
									listadapter.setListItem(listname);
									listadapter.notifyDataSetChanged();
								}
							});
									
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (CloudTalkException e) {
					e.printStackTrace();
				}
				// Reached after any of the caught exceptions too, so a failed fetch does not block
				// later runs.
				bGetCameras = false;
			}
		}
	};
	
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	private ArrayList<DbDataBean> temp;
	boolean bGetCameras = false;
	
	/**
	 * Reset to 1 by onReflash; the requests themselves page by lastTs and count.
	 */
	private int page = 1;
	private int rows = 5;
	private boolean hasmore = false;
	private boolean ISRUN = false;
	private Group<Event> group = new Group<Event>();

	/**
	 * Posts token, ts and count 5 to the all-messages endpoint. The callback drops responses to
	 * superseded requests, empties listadd on a first page, then appends one row per list element
	 * with its ts, uid and a name looked up in the local camera database.
	 */
	private void getAllEvent() {
		Log.i("GETMESSEGE", "getAllEvent");
		RequestParams params = new RequestParams();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("token", prefs.getString("pref_app_token", ""));
		if(isFirst){
			map.put("ts", -1);
		}else{
			map.put("ts", lastTs);
		}
		map.put("count", 5);
		StringEntity entity = Data2Json.DataToJson(map);
		params.setBodyEntity(entity);

		String url = Const.APP_SERVER_DOMAIN + "/v1/app/msgs";
		// Captured now and compared in the callback with requestSeq, which onReflash may have
		// bumped meanwhile.
		final int seq = requestSeq;
		HttpUtils utils = new HttpUtils(10 * 1000);

		// the token is kept out of the log
		Map<String, Object> logMap = new HashMap<String, Object>(map);
		logMap.remove("token");
		Log.i("Device2", "getAllEvent data:" + logMap);
		Log.i("Device2", "url:" + url);
		utils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("Device2", "getAllEvent:" + responseInfo.result);
						if (CamApplication.isCancelAsyn || seq != requestSeq) {
							return;
						}
						// Clearing before parsing makes a first page replace the list instead of
						// extending it.
						if (isFirst) {
							listadd.clear();
						}
						JSONObject obj;
						try {
							obj = new JSONObject(responseInfo.result);
							int response = obj.getInt("response");

							if (response == 0) {
								JSONArray array = obj.getJSONArray("list");
								for (int i = 0; i < array.length(); i++) {
									JSONObject data = array.getJSONObject(i);
									DbDataBean bean = new DbDataBean();
									bean.setMilli(data.getLong("ts"));
									bean.setUid(data.getString("uid"));
									bean.setName(getDeviceNameByUid(data.getString("uid")));
									// Overwritten on each element, so it ends as the ts of the
									// array's last element; a page whose ts values are 900, 800,
									// 700 leaves 700 as the next cursor.
									lastTs = bean.getMilli();
									Log.i("Device2", "lastTs:" + lastTs);
									listadd.add(bean);
								}
								// An empty page stops further pull-down requests and leaves
								// isFirst and lastTs unchanged.
								if (array.length() == 0) {
									Log.i("Device2", "array.length()==0");
									hasmoredata = false;
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}

								} else {
									
									// Only follow-up pages call updatelistDisplay; a first page
									// just notifies the adapter.
									if (!isFirst) {
										listview.updatelistDisplay();
									}
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
									listview.refreshComplete();
									hasmoredata = true;  
									// Later pull-downs now send lastTs instead of -1.
									isFirst = false;
								}
							} else {
								Log.i("Device2", "getAllEvent NG response="
										+ response);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							hasmoredata = false;
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						Log.i("Device2", "getAllEvent onFailure s=" + s);
						listview.refreshComplete();
					}
				});
	}

	/**
	 * Same flow as getAllEvent with the device uid added to the body and the by-device endpoint;
	 * rows, cursor and flags are handled identically.
	 */
	private void getEventByDevice(String uid1) {
		Log.i("GETMESSEGE", "getEventByDevice");
		
		RequestParams params = new RequestParams();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("token", prefs.getString("pref_app_token", ""));
		map.put("uid", uid1);
		if(isFirst){
			map.put("ts", -1);
		}else{
			map.put("ts", lastTs);
		}
		map.put("count", 5);
		StringEntity entity = Data2Json.DataToJson(map);
		params.setBodyEntity(entity);

		String url = Const.APP_SERVER_DOMAIN + "/v1/app/msgs_by_device";
		final int seq = requestSeq;
		HttpUtils utils = new HttpUtils(10 * 1000);

		// the token is kept out of the log
		Map<String, Object> logMap = new HashMap<String, Object>(map);
		logMap.remove("token");
		Log.i("Device2", "getEventByDevice data:" + logMap);
		Log.i("Device2", "url:" + url);
		utils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("Device2", "getEventByDevice:" + responseInfo.result);
						if (CamApplication.isCancelAsyn || seq != requestSeq) {
							return;
						}
						if (isFirst) {
							listadd.clear();
						}
						JSONObject obj;
						try {
							obj = new JSONObject(responseInfo.result);
							int response = obj.getInt("response");

							if (response == 0) {
								JSONArray array = obj.getJSONArray("list");
								for (int i = 0; i < array.length(); i++) {
									JSONObject data = array.getJSONObject(i);
									DbDataBean bean = new DbDataBean();
									bean.setMilli(data.getLong("ts"));
									bean.setUid(data.getString("uid"));
									bean.setName(getDeviceNameByUid(data.getString("uid")));
									lastTs = bean.getMilli();
									listadd.add(bean);
								}
								if (array.length() == 0) {
									hasmoredata = false;
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}

								} else {
									
									if (!isFirst) {
										listview.updatelistDisplay();
									}
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
									listview.refreshComplete();
									hasmoredata = true;
									isFirst = false;
								}
							} else {
								Log.i("Device2", "getEventByDevice NG response="
										+ response);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							hasmoredata = false;
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						Log.i("Device2", "getSDinfo onFailure s=" + s);
						listview.refreshComplete();
					}
				});

	}

	/**
	 * Same flow as getAllEvent against the by-date endpoint, with the chosen day sent as a date
	 * field. Follow-up pages only notify the adapter and refreshComplete the list, without calling
	 * updatelistDisplay.
	 */
	private void getEventByDate(String date1) {
		Log.i("GETMESSEGE", "getEventByDate");
	
		
		RequestParams params = new RequestParams();
		Map<String, Object> map = new HashMap<String, Object>();
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		// Appending zero time fields makes the parse give local midnight of the chosen day.
		String sdate = date1 + "-00-00-00";
		
		Log.i("Device2", "getEventByDate:" + sdate);
		
		

		  Date date = null;
		try {
			date = sdf.parse(sdate);
		} catch (ParseException e) {
			e.printStackTrace();
		} // 将给定的字符串中的日期提取出来
		
		map.put("token", prefs.getString("pref_app_token", ""));
		// getTime is in milliseconds, so the division sends seconds; 1,000,000,000,000 ms becomes
		// 1,000,000,000.
		map.put("date", date.getTime() / 1000);
		if(isFirst){
			map.put("ts", -1);
		}else{
			map.put("ts", lastTs);
		}
		map.put("count", 5);
		StringEntity entity = Data2Json.DataToJson(map);
		params.setBodyEntity(entity);

		String url = Const.APP_SERVER_DOMAIN + "/v1/app/msgs_by_date";
		final int seq = requestSeq;
		HttpUtils utils = new HttpUtils(10 * 1000);

		// the token is kept out of the log
		Map<String, Object> logMap = new HashMap<String, Object>(map);
		logMap.remove("token");
		Log.i("Device2", "getEventByDate data:" + logMap);
		Log.i("Device2", "url:" + url);
		utils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("Device2", "getEventByDate:" + responseInfo.result);
						if (CamApplication.isCancelAsyn || seq != requestSeq) {
							return;
						}
						// Same first-page clearing as the other request methods, so a new date
						// replaces the previous day's rows.
						if (isFirst) {
							listadd.clear();
							Log.i("Device2", "do clear");
						}
						JSONObject obj;
						try {
							obj = new JSONObject(responseInfo.result);
							int response = obj.getInt("response");

							if (response == 0) {
								JSONArray array = obj.getJSONArray("list");
								for (int i = 0; i < array.length(); i++) {
									JSONObject data = array.getJSONObject(i);
									DbDataBean bean = new DbDataBean();
									bean.setMilli(data.getLong("ts"));
									bean.setUid(data.getString("uid"));
									bean.setName(getDeviceNameByUid(data.getString("uid")));
									lastTs = bean.getMilli();
									listadd.add(bean);
								}
								if (array.length() == 0) {
									hasmoredata = false;
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}

								} else {
									if (adapter != null) {
										adapter.notifyDataSetChanged();
										Log.i("Device2", "notifyDataSetChanged");
									}
									listview.refreshComplete();
									hasmoredata = true;
									isFirst = false;
								}
							} else {
								Log.i("Device2", "getEventByDate NG response="
										+ response);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							hasmoredata = false;
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						Log.i("Device2", "getSDinfo onFailure s=" + s);
						listview.refreshComplete();
					}
				});

	
	}
		
}
