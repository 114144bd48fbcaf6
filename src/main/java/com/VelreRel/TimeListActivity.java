/*
 * Lists the recorded files of one day for a device, grouped by hour. onCreate reads the date,
 * Device and nattype extras, registers the shared channel receiver, binds a TimeListAdapter over
 * mListTime and sends one CloudTalk file-list query. SettingHandler receives the reply, counts
 * files per hour from their names, appends one ListInfoTime per non-empty hour to mListTime and
 * notifies the adapter. onError only hides the loading bar and shows a toast. The receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.VelreRel;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.adapter.TimeListAdapter;
import com.VelreRel.android.Device;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkCallback;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.CloudTalkResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class TimeListActivity extends Activity{
	BroadcastReceiverChannel channel = new BroadcastReceiverChannel();
	
	String date;
	Device device;
	int natType;
	
	ListView mListViewTime=null;
	ProgressBar bar_loading=null;
	List<ListInfoTime> mListTime=new ArrayList<ListInfoTime>();
	TimeListAdapter listAdapterKS;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_list);
		Bundle bundle = this.getIntent().getExtras();  
        try {  
            // Any exception while reading the extras is swallowed, leaving these fields at their
            // defaults.
            date = bundle.getString("date");
            device = (Device) bundle.getSerializable("Device");
            natType = bundle.getInt("nattype");
        } catch (Exception e) {  
        } 
        IntentFilter intentfilter = new IntentFilter("CTALK_CLOUD_MESSAGE");
		// The same channel is handed to each CloudTalkClient built in queryFileListByDay;
		// onDestroy unregisters it.
		this.registerReceiver(channel, intentfilter);
		initUI();
		initTimeListView();
		addListItem();
	   
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.unregisterReceiver(channel);
	}
	private void initUI()
	{
		initTitleBar();
		bar_loading=(ProgressBar)findViewById(R.id.bar_loading);

	}
	private void initTitleBar() {
		TextView mTileTextView=(TextView)findViewById(R.id.common_title_text);
		mTileTextView.setText(R.string.device_setting_sd_record_file_title);
	}
	private void initTimeListView(){
		mListViewTime = (ListView) findViewById(R.id.listViewTime);
		
        // The adapter is given mListTime, the list that onResponse later fills before calling
        // notifyDataSetChanged.
        listAdapterKS=new TimeListAdapter(this, mListTime);
        listAdapterKS.setNatType(natType);
        listAdapterKS.setDevice(device);
        mListViewTime.setAdapter(listAdapterKS);
		
	}
	public void onBack(View v) {
        finish();
        }

	private void addListItem(){
		// The date extra is read as three dash-separated numbers: the last goes in as y, the
		// middle as m, the first as d; the query asks for type 0 from index 0 with up to 30
		// entries.
		String []temp = date.split("-");
		queryFileListByDay(Integer.parseInt(temp[2]), Integer.parseInt(temp[1]), Integer.parseInt(temp[0]), 0, 0, 30);
	}
	/**
	 * Wraps the day, type and paging values in a JSON message under "data" alongside cmd and op,
	 * and sends it over a fresh CloudTalkClient.
	 */
	public void queryFileListByDay(int y, int m, int d, int type, int idx, int cnt){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		try {
			JSONObject message = new JSONObject();
			message.put("cmd", 1);
			message.put("op", 121);
			JSONObject data = new JSONObject();
			data.put("y", y);
			data.put("m", m);
			data.put("d", d);
			data.put("type", type);
			data.put("idx", idx);
			data.put("cnt", cnt);
			message.put("data", data);
			// The client combines this app's stored messaging token, server and device uid with
			// the target device's message token.
			CloudTalkClient client = new CloudTalkClient(channel,
					prefs.getString("pref_app_messaging_token", null),
					device.getMsgToken(),
					prefs.getString("pref_app_messaging_server", ""),
					prefs.getString("pref_app_device_uid", null));
			client.start();
			// Without a message URL nothing is sent, so neither callback runs and the loading bar
			// stays visible.
			if (device.getMsgUrl() != null) {
				// The JSON query travels as the body of a custom request; its reply or error goes
				// to a new SettingHandler.
				client.request(new URI(device.getMsgUrl()), device.getUid(),
						new CloudTalkRequest("custom", 0x1,
								"getMemoryUsage", null, message, 30),
						new SettingHandler());
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Callbacks for the file-list request sent by queryFileListByDay.
	 */
	private class SettingHandler implements CloudTalkCallback {

		@Override
		public void onError(CloudTalkRequest request, Throwable caught) {
			// A failed or unanswered request stops the loading bar and says so.
			runOnUiThread(new Runnable() {
				public void run() {
					bar_loading.setVisibility(View.GONE);
					Toast.makeText(TimeListActivity.this, R.string.error_connect_to_server, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onResponse(CloudTalkRequest request, CloudTalkResponse res) {

				// The loading bar hides as soon as any reply arrives, including one with no files.
				bar_loading.setVisibility(View.GONE);
				mListViewTime.setVisibility(View.VISIBLE);
				// A day without files shows the layout's empty state instead of the list.
				mListViewTime.setEmptyView(findViewById(R.id.empty_view));
				JSONObject message = res.getMessage();
				
				// The first pass counts files per hour, taking the hour from the fourth
				// underscore-separated field of each name; a name such as a_b_c_14_05_30.mp4 adds
				// one to hour 14.
				int[] data_hour_count = new int[24];
				for(int i = 0; i < 24; ++ i)
					data_hour_count[i] = 0; 
				try {
					JSONArray dayList = message.getJSONArray("data");
					for(int i = 0; i < dayList.length(); ++ i){
						JSONObject obj = dayList.getJSONObject(i);
						String name = obj.getString("name");
						String []split_name = name.split("_");
						// That field must parse as 0–23; other values throw an exception that the
						// JSONException catch does not handle.
						int time = Integer.parseInt(split_name[3]);
						data_hour_count[time] ++;
					}
					// The second pass builds one ListInfoTime per non-empty hour, in ascending
					// hour order, rescanning the whole array for that hour's files.
					for(int i = 0; i < 24; ++ i){
						if(data_hour_count[i] > 0){
							ListInfoTime infoTime = new ListInfoTime();
							infoTime.setHour(i);
							int gridViewCount = data_hour_count[i];
							infoTime.setGridViewCount(gridViewCount);
							int   gridViewImage[] = new int[gridViewCount];
							String gridViewTime[] = new String[gridViewCount];
							String gridViewName[] = new String[gridViewCount];
							int   gridViewType[]  = new int[gridViewCount];
							int   gridViewLength[] = new int[gridViewCount];
							int    count = 0;
							for(int j = 0; j < dayList.length(); ++ j){
								JSONObject obj = dayList.getJSONObject(j);
								String name = obj.getString("name");
								int length = 0;
								// filelen is optional and a missing one is stored as 0.
								if(obj.has("filelen")){
									length = obj.getInt("filelen");
								}
								String []split_name = name.split("_");
								int time = Integer.parseInt(split_name[3]);
								if(time == i){
									gridViewType[count] = obj.getInt("type");
									gridViewName[count] = name;
									gridViewLength[count] = length;
									// Type 1 gets the file_md icon; every other type gets
									// file_item.
									if(gridViewType[count] == 1)
									{
										gridViewImage[count] = R.drawable.file_md;
									}else
									{
										gridViewImage[count] = R.drawable.file_item;
									}
									// The label is hour:minute:second with the extension cut from
									// the sixth field, so a_b_c_14_05_30.mp4 becomes 14:05:30.
									String []tempS = split_name[5].split("\\.");
									gridViewTime[count] = split_name[3] + ":" + split_name[4] + ":" + tempS[0];
									count ++;
								}
								// The scan for this hour stops once all files counted in the first
								// pass have been placed.
								if(count == data_hour_count[i])
									break;
							}
							infoTime.setGridViewImage(gridViewImage);
							infoTime.setGridViewTime(gridViewTime);
							infoTime.setGridViewName(gridViewName);
							infoTime.setGridViewType(gridViewType);
							infoTime.setGridViewLength(gridViewLength);
					        mListTime.add(infoTime);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listAdapterKS.notifyDataSetChanged();
		}

	}
}
