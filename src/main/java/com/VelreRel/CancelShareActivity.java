/*
 * Shows the accounts that the device from the launching intent is shared with, and revokes those
 * shares through a CloudTalkUserClient built in onCreate. getSharelistAndUpdate fetches the list
 * on a worker thread and swaps the rows into filesList on the UI thread, where the SimpleAdapter
 * reads them. Each revoke, for one account or for all, runs on its own thread and then calls
 * getSharelistAndUpdate again to reload. filesList is shared by the adapter, its row click
 * handlers and the confirm dialogs, which look up accounts by list position. The client and prefs
 * must exist before findViewById and the first load run, which is the order onCreate uses.
 */
package com.VelreRel;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.android.Device;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the accounts a device is shared with and lets the user revoke one share or all of them.
 * The device comes from the "Device" intent extra.
 */
public class CancelShareActivity extends Activity {

	TextView common_title_text;
	ListView list_share_account;
	TextView txt_click_to_retry;
	Button btn_remove_all_share;
	SharedPreferences prefs;
	private CloudTalkUserClient userClient;
	Device device;
	String gl_token;
	String gl_accountid;
	Dialog showDialog=null;
	ProgressDialog pDialog;
	/**
	 * Each row maps acc_name and acc_type, which the adapter binds to the two text views, and
	 * acc_id, which a single revoke sends to the server. The list is only changed on the UI
	 * thread.
	 */
	private List<Map<String, Object>> filesList = new ArrayList<Map<String, Object>>();
	SimpleAdapter sa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_share);
		try {
			// If the server URI fails to parse, the exception is only printed and userClient stays
			// null for every later call.
			userClient = new CloudTalkUserClient(new URI(
					Const.APP_SERVER_DOMAIN), "/v1", 20000);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs after prefs is set because it reads a token from it, and before the first load,
		// which needs device and the adapter.
		findViewById();
		getSharelistAndUpdate();
	}

	public void onBack(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	/**
	 * Confirms revoking one share. position is the adapter row whose acc_id is sent, and it is
	 * fixed when the dialog is built. Nothing happens while an earlier dialog is still showing, so
	 * repeated taps can't stack dialogs.
	 */
	private void showCustomDialog(String title, String msg, boolean errorTag,final int position) {
		if (showDialog == null || !showDialog.isShowing()) {
			CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
			dialog.setTitle(title);
			dialog.setMessage(msg);

			// // Custom Buttons
			dialog.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Log.d("Morgan","button is ok");
								// The network call runs off the UI thread. Any failure is
								// swallowed, and the list is reloaded either way so that it shows
								// what the server now holds.
								new Thread(new Runnable() {
									public void run() {
					    				try {
					    					userClient.cancelShare(prefs.getString("pref_app_token", ""), device.getUid(),
					    							(String) filesList.get(position).get("acc_id"));
					    				} catch (Exception e) {
					    				}
					    				getSharelistAndUpdate();
									}
								}).start();
							}
					});

			dialog.setNegativeButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
					});

			dialog.setIsError(errorTag);
			showDialog = dialog.show();
		}
	}
	/**
	 * Follows the same flow as showCustomDialog, except that cancelShare gets an empty account
	 * argument instead of a row's acc_id.
	 */
	private void showRemoveAllDialog(String title, String msg, boolean errorTag) {
		if (showDialog == null || !showDialog.isShowing()) {
			CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
			dialog.setTitle(title);
			dialog.setMessage(msg);

			// // Custom Buttons
			dialog.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Log.d("Morgan","button is ok");
								new Thread(new Runnable() {
									public void run() {
					    				try {
					    					userClient.cancelShare(prefs.getString("pref_app_token", ""), device.getUid(),"");
					    					// finish is reached only if cancelShare returns
					    					// without throwing. The reload after it runs in both
					    					// cases.
					    					finish();
					    				} catch (Exception e) {
					    				}
					    				getSharelistAndUpdate();
									}
								}).start();
							}
					});

			dialog.setNegativeButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
					});

			dialog.setIsError(errorTag);
			showDialog = dialog.show();
		}
	}
	private void findViewById() {
		btn_remove_all_share=(Button)findViewById(R.id.btn_remove_all_share);
		common_title_text = (TextView) findViewById(R.id.common_title_text);
		gl_token = prefs.getString("pref_app_messaging_token", "");
		list_share_account = (ListView) findViewById(R.id.list_share_account);
		txt_click_to_retry = (TextView) findViewById(R.id.txt_click_to_retry);
		btn_remove_all_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				showRemoveAllDialog(getString(R.string.remove_all_share), 
						getString(R.string.do_you_want_to_remove_all_share), true);
			}
		});

		try {
			// If the extras or the Device entry are missing or of another type, the exception is
			// logged and device stays null.
			device = (Device) getIntent().getExtras().get("Device");
		} catch (Exception e) {
			Log.e("Morgan", "getIntent device error Exception : " + e.toString());
		}
		
		sa = new SimpleAdapter(this, filesList,R.layout.item_cancel_share,
				new String[] {"acc_name", "acc_type" },
				new int[] {R.id.txt_acc_name,R.id.txt_acc_source }) {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {

				// The revoke listener is reattached on every getView call because row views are
				// recycled, so the captured position always matches the row now shown.
				View v = super.getView(position, convertView, parent);
				
				TextView txt_cancel_share = (TextView) v.findViewById(R.id.txt_cancel_share);
				txt_cancel_share.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						String name = (String) filesList.get(position).get("acc_name");
						showCustomDialog(getString(R.string.cancel_share), getString(R.string.do_you_want_to_remove)+" "+name+" ?", true, position);
					}
				});
				return v;
			}
		};
		
		list_share_account.setAdapter(sa);
		
		txt_click_to_retry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getSharelistAndUpdate();
			}
		});
		
		common_title_text.setText(device.getName()+" "+getString(R.string.share_account_list));
	}

	/**
	 * Clears the rows, then on a new thread asks the server for this device's shares and posts the
	 * parsed rows back to the UI thread.
	 */
	private void getSharelistAndUpdate() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Posted to the UI thread because the adapter reads filesList there.
				filesList.clear();
			}
		});
		Thread t = new Thread(new Runnable() {
			public void run() {
				JSONObject obj = null;
				final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				try {
					obj = userClient
							.shareList(
									prefs.getString("pref_app_token", ""),device.getUid());
					Log.d("Morgan", "get share list =" + obj.toString());

					// A missing accounts key throws JSONException and lands in the catch below. A
					// null result only ends the load with a toast, without posting any rows.
					JSONArray array = (JSONArray) obj.get("accounts");
					if (array == null) {
						getShareListFail();
						return;
					}

					for (int i = 0; i < array.length(); i++) {
						Map<String, Object> filesMap = new HashMap<String, Object>();
						// A row with a missing key is still added, holding only the keys that were
						// read before the failure.
						try {
							filesMap.put("acc_type", array.getJSONObject(i).get("ac_type"));
							filesMap.put("acc_name", array.getJSONObject(i).get("ac_name"));
							filesMap.put("acc_id", array.getJSONObject(i).get("ac_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						rows.add(filesMap);
					}

				} catch (CloudTalkException e) {
					e.printStackTrace();
					getShareListFail();
				} catch (JSONException e) {
					e.printStackTrace();
					getShareListFail();
				}
				// This is reached after success and after either caught failure, so a failed load
				// still shows whatever rows were parsed before it, often none.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						filesList.clear();
						filesList.addAll(rows);
						sa.notifyDataSetChanged();
					}
				});
			}
		});
		t.start();
	}
	private void getShareListFail(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(CancelShareActivity.this, 
						getString(R.string.get_share_list_fail), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
