/*
 * Shows a two-choice dialog for opening a device's recordings, either the files saved on the phone
 * or those on the device's SD card. init stores the context, Device and NAT type, and it must be
 * called before openDialog, which reads them. openDialog builds the grid from parallel label and
 * icon arrays. A tap on either item starts the matching activity and dismisses the dialog.
 */
package com.VelreRel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.VelreRel.android.Device;
import com.renvidex.Const;
import com.renvidex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordDialog{

	AlertDialog shareDia = null;
	int[] imageArr = { R.drawable.wechat, R.drawable.mail };
	String[] textArr = { "Wechat", "Mail" };

	Context mActivity;
	Device gl_Device;
	int gl_natType = 0;
	
	public void init(Context ctx,Device d,int nat){
		mActivity = ctx;
		gl_Device = d;
		gl_natType = nat;
	}
	
	public void openDialog() {
		// A second call while the dialog is showing does nothing, so taps cannot stack dialogs.
		if (shareDia == null || !shareDia.isShowing()) {        	
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			LayoutInflater factory = LayoutInflater.from(mActivity);
			View convertView = factory.inflate(R.layout.dialog_share, null);   
			builder.setView(convertView);   

			GridView gv = (GridView) convertView.findViewById(R.id.sharegridview);		
			
			gv.setAdapter(null);
			
			String shareApp[] = new String[]{mActivity.getString(R.string.device_list_child_app_file),mActivity.getString(R.string.device_list_child_device_file) };
			int shareAppImage[] = new int[]{R.drawable.ic_phone_record,R.drawable.ic_sd_record};
			List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
			// Both arrays are indexed by the same i, so they must stay the same length and order;
			// positions 0 and 1 in the click handler follow this order.
			for(int i = 0; i < shareApp.length; i++ ){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("image", shareAppImage[i]);
				map.put("text", shareApp[i]);
				dataList.add(map);
			}
			
			// The keys "image" and "text" map by position to shareImage and shareText in each item
			// layout.
			SimpleAdapter saImageItems = new SimpleAdapter(mActivity,
					dataList,
					R.layout.dialog_share_item,
					new String[] { "image","text" },
					new int[] { R.id.shareImage, R.id.shareText });
			gv.setAdapter(saImageItems);
			
			gv.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {

					switch (position) {
					case 0:{
						// Phone recordings live in a per-device folder under external storage,
						// named by the device UID; if it is missing, a toast is shown instead.
						String path =Environment.getExternalStorageDirectory()
								+ "/"+Const.LOCAL_FILE_DIRECTORY+"/" + gl_Device.getUid();
						File file = new File(path);
						if(file.exists()){
							Intent intent = new Intent(mActivity,FileManagerActivity.class);
							intent.putExtra("searchFile", path);
							mActivity.startActivity(intent);
						} else{
							Toast.makeText(mActivity, mActivity.getString(R.string.device_list_no_app_file), Toast.LENGTH_SHORT).show();
						}
												
						break;
					}					
					case 1:
					{
						Intent i = new Intent(mActivity, SDRecordListActivity.class);
						Bundle bundle = new Bundle();
						// The Device and NAT type travel in one bundle under the keys "Device" and
						// "nattype".
						bundle.putSerializable("Device", gl_Device);
						Log.d("RecordDialog", "device uid " + gl_Device.getUid());
						Log.d("RecordDialog", "device rul " + gl_Device.getUrl());
						bundle.putInt("nattype", gl_natType);
						i.putExtras(bundle);
						mActivity.startActivity(i);
						break;
					}																														
					default:
						break;
					}
					// shareDia is already assigned by builder.show() before any tap can arrive, so
					// this dismisses the current dialog.
					shareDia.dismiss();
				}
			});
			
			builder.setPositiveButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { shareDia.dismiss();}});
			
			shareDia = builder.show();
			// Touches outside the dialog no longer close it.
			shareDia.setCanceledOnTouchOutside(false);
		}
	}
	
}
