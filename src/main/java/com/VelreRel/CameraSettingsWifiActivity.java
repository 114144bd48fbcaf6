/*
 * Lets the user pick a Wi-Fi network and enter its password, asks the cloud service for a bind ID,
 * and then passes the network on to the next setup screen. On each resume it pre-fills the SSID
 * from the currently connected configured network. The list dialog starts GetWifiListTask, which
 * enables Wi-Fi, starts a scan and sleeps as a timeout, while WifiReceiver fills the list from
 * scan-result broadcasts. The isrefresh flag ties these together: the task raises it, and it is
 * cleared by the receiver, by the dialog's Cancel button, or by the timed-out task while the
 * dialog still shows. The chosen network lives in the shared wifi field, which GenerateQR checks
 * and SendPassword sends.
 */
package com.VelreRel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.adapter.WifiAdapter;
import com.VelreRel.data.Group;
import com.VelreRel.data.Wifi;
import com.VelreRel.net.WifiAdmin;
import com.VelreRel.utils.AccUtil;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

public class CameraSettingsWifiActivity extends Activity implements View.OnClickListener {

	/**
	 * The scan-list dialog, rebuilt on every ShowWiFiList call; item clicks and onPostExecute test
	 * isShowing on it.
	 */
	private CamAlertDialog wifiDialog;
	private ImageView img_refresh, img_password;
	private ProgressBar pb_wifi_ap;
	private TextView tv_wifi_ap, mTitleText;
	private WindowManager wm;
	private SharedPreferences prefs;
	private TextView tv_wifi_ssid;
	private WifiManager wifiManage;
	private ListView wifilist;
	private AsyncTask<String, Void, Integer> wifistask;
	private LayoutInflater inflater;
	private View mEmptyView;
	private WifiAdapter adapter;
	private IntentFilter mFilter;
	private WifiReceiver receiverWifi;
	private Group<Wifi> wifis;
	/**
	 * Network currently chosen, set by initWiFi or a list click and null until one of them runs;
	 * GenerateQR and SendPassword read and update it.
	 */
	private Wifi wifi;
	/**
	 * True while a scan is pending; written on the task's background thread and read on the main
	 * thread.
	 */
	public boolean isrefresh = false;
	private EditText password_input;

	private Button btn_commit;
	private AccUtil mAccUtil;
	private ImageView imgClear;
	private WifiAdmin mWifiAdmin;
	public String mSSID = "";
	/**
	 * Help overlay added straight to the WindowManager rather than to the activity layout, so it
	 * must be removed through wm; onDestroy, onBackPressed and the close button do this.
	 */
	private View Help5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_camera_wifi);
		inflater = getLayoutInflater();
		wifiManage = (WifiManager) getSystemService(WIFI_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		wm = this.getWindowManager();
		wifis = new Group<Wifi>();
		mAccUtil = AccUtil.getInstance(this);
		receiverWifi = new WifiReceiver();
		tv_wifi_ssid = (TextView) this.findViewById(R.id.tv_wifi_ssid);
		// 切换密码明文/隐藏显示
		imgClear = (ImageView) this.findViewById(R.id.Img_clear);
		imgClear.setSelected(false);
		// password_input is assigned further down, but this listener only reads it at click time.
		// A selected state means plain text; after each switch the cursor is put back at the end
		// of the text.
		imgClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (imgClear.isSelected()) {
					imgClear.setSelected(false);
					password_input
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					password_input.setSelection(password_input.getText()
							.toString().length());

				} else {

					imgClear.setSelected(true);
					password_input
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
					password_input.setSelection(password_input.getText()
							.toString().length());

				}

			}
		});
		password_input = (EditText) this.findViewById(R.id.password_input);
		// 默认隐藏密码
		password_input
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());

	}

	@Override
	protected void onResume() {
		super.onResume();
		mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Registered here and unregistered in onPause; the two calls must stay paired, because
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		registerReceiver(receiverWifi, mFilter);

		// Runs on every resume, so the pre-filled SSID follows the network the phone is on when
		// the user comes back.
		initWiFi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiverWifi);
	}

	@Override
	protected void onDestroy() {
		// removeView on a view that is not attached throws, so the overlay is removed only while
		// it has a parent.
		if (Help5 != null && Help5.getParent() != null) {
			wm.removeView(Help5);
		}
		super.onDestroy();
	}

	public void ShowWiFiList(View view) {

		CamAlertDialog.Builder mBuilder = new CamAlertDialog.Builder(this);
		View wifi_view = inflater.inflate(R.layout.dialog_wifi_list, null);
		wifilist = (ListView) wifi_view.findViewById(R.id.wifi_list);
		mEmptyView = wifi_view.findViewById(R.id.mEmptyView);
		img_refresh = (ImageView) wifi_view.findViewById(R.id.img_refresh);
		img_refresh.setOnClickListener(this);
		pb_wifi_ap = (ProgressBar) wifi_view.findViewById(R.id.pb_wifi_ap);
		tv_wifi_ap = (TextView) wifi_view.findViewById(R.id.tv_wifi_ap);
		adapter = new WifiAdapter(this);
		wifilist.setAdapter(adapter);
		wifilist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View arg1,
					int position, long arg3) {
				wifi = (Wifi) parentView.getItemAtPosition(position);
				// Auth type 4 is refused and a notice is shown, but the wifi field still holds
				// that entry, so GenerateQR checks the type again.
				if (wifi.getAUTHTYPE() == 4) {
					if (wifiDialog.isShowing()) {
						wifiDialog.dismiss();
					}
					showUnSupportDialog();
				} else {
					tv_wifi_ssid.setText(wifi.getSSID());
					tv_wifi_ssid.setTextColor(getResources().getColor(
							R.color.k_common_text_pressed));
					// Clears the old password, since it belonged to the previously chosen network.
					password_input.setText("");
					password_input.requestFocus();
					// 关闭wifi列表对话框
					if (wifiDialog.isShowing()) {
						wifiDialog.dismiss();
					}
				}

			}
		});

		mBuilder.setTitle(getString(R.string.set_wifi));
		mBuilder.setIsError(false);
		mBuilder.replaceContentView(wifi_view);
		mBuilder.setCancelable(true);
		mBuilder.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 取消正在进行的wifi扫描
						if ((wifistask != null) && (isrefresh)) {
							wifistask.cancel(true);
							isrefresh = false;

						}
					}

				});

		wifiDialog = mBuilder.show();
		// Started only after the views above are bound, because onPreExecute writes to them.
		wifistask = new GetWifiListTask().execute();
	}

	public void GenerateQR(View view) {
		String wifi_ssid = tv_wifi_ssid.getText().toString().trim();
		String router_pwd = password_input.getText().toString().trim();
		// An SSID must be showing and a supported network must be held in wifi; the text field
		// alone is not enough.
		if (wifi_ssid == null || wifi_ssid.equals("") || wifi == null
				|| wifi.getSSID() == null || wifi.getSSID().equals("")
				|| wifi.getAUTHTYPE() == 4) {

			Toast.makeText(this, getString(R.string.choose_wifi), Toast.LENGTH_SHORT).show();
			return;
		} else {

			wifi.setPASSWORD(router_pwd);

			// Type 0 skips the length check, so even an empty password is sent. Type 1 needs at
			// least 5 characters; types 2 and 3 need 8, so "abc1234" (7) is refused and "abcd1234"
			// passes.
			if (wifi.getAUTHTYPE() == 0) {
				SendPassword();
			} else {

				if (wifi.getAUTHTYPE() == 1) {

					if (router_pwd.length() < 5) {
						Toast.makeText(
								this,
								getString(R.string.wifi_password_format_error),
								0).show();
						return;
					}
				} else if ((wifi.getAUTHTYPE() == 2)
						|| (wifi.getAUTHTYPE() == 3)) {
					if (router_pwd.length() < 8) {
						Toast.makeText(
								this,
								getString(R.string.wifi_password_format_error),
								0).show();
						return;
					}
				}
				SendPassword();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_refresh) {
			// A second task is not started while one is pending, which would replace wifistask and
			// leave the first task running.
			if (!isrefresh) {

				wifistask = new GetWifiListTask().execute();
			} else {
				Toast.makeText(this,
						getString(R.string.refreshing_and_wait),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.btn_right) {
			showHelp();
		} else if (v.getId() == R.id.btn_closed) {
			if (Help5 != null && Help5.isShown()) {
				wm.removeView(Help5);
			}

		}
	}

	public void OnCommit(View v) {

	}

	public void onBack(View view) {
		finish();
	}

	public int getWifiList() {
		try {
			wifiManage.setWifiEnabled(true);
			wifiManage.startScan();

			// The sleep is only a timeout: the receiver cancels the task once results arrive, the
			// interrupt ends the sleep early, and 0 is returned in every case.
			Thread.sleep(30 * 1000);
		} catch (InterruptedException ie) {
		}

		return 0;

	}

	/**
	 * Compares every pair of entries sharing an SSID by level and keeps the stronger of each pair.
	 * It then sorts wifis by Wifi's natural ordering.
	 */
	public void filterWifiList() {
		for (int i = 0; i < wifis.size(); i++) {
			Wifi wifio = wifis.get(i);
			for (int j = 0; j < wifis.size(); j++) {
				Wifi wifin = wifis.get(j);
				if ((i == j) || !wifio.getSSID().equals(wifin.getSSID()))
					continue;

				int wifios = wifio.getLevel();
				int wifins = wifin.getLevel();
				// With equal levels the outer entry i is removed. The decrement on i or j makes up
				// for the shift after a removal. Example: [A level 3, A level 1] gives i=0, j=1,
				// 3>1, so index 1 is removed and only A level 3 is kept.
				if (wifios > wifins) {
					wifis.remove(j--);
				} else {
					wifis.remove(i--);
					break;
				}
			}
		}
		// 重新排序
		Collections.sort(wifis);
	}

	private void showUnSupportDialog() {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.wifi_connect_description));
		dialog.setMessage(getString(R.string.wifi_un_support));
		dialog.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.setIsError(true);
		dialog.show();
	}

	public void SendPassword() {

		// Reset so that an ID from an earlier attempt is never carried forward when this request
		// fails.
		wifi.setBindID(0);

		try {
			URI wsUri = new URI(Const.APP_SERVER_DOMAIN);
			CloudTalkUserClient userClient = new CloudTalkUserClient(wsUri,
					"/v1", 5000);
			// Sends the stored app token and device UID (an empty string if unset) along with the
			// chosen SSID and password; a bind_id in the reply means the claim was accepted.
			JSONObject res = userClient.getClaimID(prefs.getString(
					"pref_app_token", ""), prefs.getString("pref_app_device_uid",
					""), wifi.getSSID(), wifi.getPASSWORD());
			if (res.has("bind_id")) {
				try {
					long bind_id = res.getLong("bind_id");
					wifi.setBindID(bind_id);
					// "tone" plays the sound wave (SendSoundActivity); anything else shows the QR.
					Intent intent = new Intent(CameraSettingsWifiActivity.this,
							"tone".equals(getIntent().getStringExtra("type"))
									? SendSoundActivity.class : QrCodeActivity.class);
					// The type extra is passed on, so the next screen knows which pairing mode was
					// chosen.
					intent.putExtra("type", this.getIntent().getStringExtra(
							"type"));
					intent.putExtra("Wifi", wifi);
					startActivity(intent);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				toastString(getString(R.string.abnormal_communication));
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			toastString(getString(R.string.abnormal_communication));
		} catch (CloudTalkException e) {
			e.printStackTrace();
			toastString(getString(R.string.abnormal_communication));
		} catch (Exception e) {
			e.printStackTrace();
			toastString(getString(R.string.abnormal_communication));
		}

	}

	private void toastString(final String msg) {
		// Posts to the main looper, so this can be called from any thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CameraSettingsWifiActivity.this, msg,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	public int getSignalRes(Wifi wifi) {
		boolean isSecure = false;
		// Any non-zero auth result counts as secured and picks a lock icon.
		if (Utils.getAuth(wifi) != 0) {
			isSecure = true;
		}
		int signal = wifi.getLevel();
		int rid;
		// The receiver stores levels from 0 to 3 (four buckets). Example: level 2 on a secured
		// network gives ic_wifi_lock_signal_3_light; level 0 or less gives the signal_1 icons.
		if (signal >= 3) {
			if (isSecure) {
				rid = R.drawable.ic_wifi_lock_signal_4_light;
			} else {
				rid = R.drawable.ic_wifi_signal_4_light;
			}
		} else if (signal == 2) {
			if (isSecure) {
				rid = R.drawable.ic_wifi_lock_signal_3_light;
			} else {
				rid = R.drawable.ic_wifi_signal_3_light;
			}
		} else if (signal == 1) {
			if (isSecure) {
				rid = R.drawable.ic_wifi_lock_signal_2_light;
			} else {
				rid = R.drawable.ic_wifi_signal_2_light;
			}
		} else {
			if (isSecure) {
				rid = R.drawable.ic_wifi_lock_signal_1_light;
			} else {
				rid = R.drawable.ic_wifi_signal_1_light;
			}
		}
		return rid;
	}

	class GetWifiListTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// Set on the background thread at the start, so the receiver only acts on broadcasts
			// that arrive after a refresh has begun.
			isrefresh = true;
			// 开始扫描可用Wifi并等待结果
			return getWifiList();
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Reports a failure only if no results cleared the flag during the sleep, the dialog
			// is still open and the activity is not finishing.
			if (isrefresh && (result == 0) && (wifiDialog != null)
					&& (wifiDialog.isShowing()) && !isFinishing()) {
				isrefresh = false;
				mEmptyView.setVisibility(View.VISIBLE);
				pb_wifi_ap.setVisibility(View.GONE);
				tv_wifi_ap.setText(getString(R.string.no_wifi_ap));
				Toast.makeText(CameraSettingsWifiActivity.this,
						getString(R.string.wifiscan_failure), Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the sleep: hides the list and shows the spinner with
			// a waiting message.
			wifilist.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			pb_wifi_ap.setVisibility(View.VISIBLE);
			tv_wifi_ap.setText(getString(R.string.waiting));
		}
	}

	/** 刷新wifi的接收广播类 */
	class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			if (intent.getAction()
					.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				// 获得扫描结果
				List<ScanResult> scanResults = wifiManage.getScanResults();
				// Any broadcast during a refresh stops the timeout task, even one with empty
				// results; with empty results the list stays as it was.
				if ((wifistask != null) && (isrefresh)) {
					wifistask.cancel(true);
				}
				// Broadcasts outside a refresh, such as scans started elsewhere, do not change the
				// list.
				if (scanResults.size() > 0 && isrefresh) {
					isrefresh = false;
					wifis.clear();
					for (ScanResult scanResult : scanResults) {
						if (scanResult.SSID != null
								&& !scanResult.SSID.equals("")) {
							Wifi wifi = new Wifi();
							wifi.setSSID(scanResult.SSID);
							wifi.setBSSID(scanResult.BSSID);
							// Four buckets give levels 0 to 3, the range getSignalRes expects.
							wifi.setLevel(WifiManager.calculateSignalLevel(
									scanResult.level, 4));
							// "[ESS]" is removed from the capabilities string before Utils.getAuth
							// derives the auth type from it.
							wifi.setAUTH(scanResult.capabilities.replace(
									"[ESS]", ""));
							wifi.setAUTHTYPE(Utils.getAuth(wifi));
							wifi.setTIMESTAMP(System.currentTimeMillis());
							wifi.setQID(mAccUtil.getQID());
							wifis.add(wifi);
						}
					}
					// Duplicate SSIDs are merged and the list sorted before the adapter gets it.
					filterWifiList();
					adapter.setWifis(wifis);
					wifilist.setVisibility(View.VISIBLE);
					mEmptyView.setVisibility(View.GONE);
				}
			}

		}

	}

	public void initWiFi() {

		mWifiAdmin = new WifiAdmin(CameraSettingsWifiActivity.this);
		// The literal string "NULL" is treated the same as having no SSID.
		if (mWifiAdmin.getSSID() != null
				&& !mWifiAdmin.getSSID().equals("NULL")) {
			// Surrounding quotes are removed, because WifiConfiguration and WifiInfo wrap SSIDs in
			// quotes; both sides of the comparison are stripped the same way.
			mSSID = mWifiAdmin.getSSID().trim().replace("\"", "");

			List<WifiConfiguration> infos = wifiManage
					.getConfiguredNetworks();
			if (infos != null) {
				for (int i = 0; i < infos.size(); i++) {
					WifiConfiguration config = infos.get(i);
					if (config != null && config.SSID != null
							&& !config.SSID.equals("")) {
						String ssid = config.SSID.trim().replace("\"", "");
						if (mSSID.equals(ssid)) {
							wifi = new Wifi();
							wifi.setSSID(config.SSID.trim().replace("\"", ""));
							wifi.setBSSID(config.BSSID);
							wifi.setLevel(WifiManager.calculateSignalLevel(
									mWifiAdmin.getmWifiInfo().getRssi(), 4));
							wifi.setAUTH(config.allowedAuthAlgorithms
									.toString());
							wifi.setAUTHTYPE(Utils.getAuth(config));
							wifi.setTIMESTAMP(System.currentTimeMillis());
							wifi.setQID(mAccUtil.getQID());
							// An unsupported network still fills the wifi field but leaves the
							// displayed SSID unchanged.
							if (wifi.getAUTHTYPE() == 4) {
								
							} else {
								// The password is cleared only when the SSID shown changes, so
								// text the user has typed survives a resume on the same network.
								if (!tv_wifi_ssid.getText().toString().trim()
										.equals(mSSID)) {
									password_input.setText("");
								}
								tv_wifi_ssid.setText(wifi.getSSID()
										.toString());
								tv_wifi_ssid.setTextColor(getResources()
										.getColor(R.color.k_common_text_pressed));
							}

						}
					}
				}
			}
		} else {
			// With no current network, the hint is shown and any old password is cleared.
			tv_wifi_ssid.setText(R.string.wifi_ssid_hint);
			tv_wifi_ssid.setTextColor(getResources().getColor(
					R.color.text_hint));
			password_input.setText("");
		}
	}

	public void showHelp() {

		wm = CameraSettingsWifiActivity.this.getWindowManager();
		final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		// A TYPE_PHONE overlay that is neither focusable nor touch-modal, so touches outside it
		// still reach the activity.
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		LayoutInflater inflater = LayoutInflater
				.from(CameraSettingsWifiActivity.this);
		// Any earlier overlay is removed first, so repeated help taps do not stack windows.
		if (Help5 != null && Help5.getParent() != null) {
			wm.removeView(Help5);
		}
		Help5 = inflater.inflate(R.layout.dialog_wifi_instructions, null);
		Help5.findViewById(R.id.btn_closed).setOnClickListener(this);
		TextView view = (TextView) Help5.findViewById(R.id.tv_help);
		// The help text is chosen from the "type" extra; values other than "tone" or "qr" keep the
		// text from the layout.
		if (this.getIntent().getStringExtra("type").equals("tone")) {
			view.setText(this.getString(R.string.add_camera_wifi_tone));
		} else if (this.getIntent().getStringExtra("type").equals("qr")) {
			view.setText(this.getString(R.string.add_camera_wifi_qr));
		}

		wm.addView(Help5, wmParams);
	}

	@Override
	public void onBackPressed() {
		// Back closes the help overlay first and leaves the activity only when no overlay is
		// showing.
		if (Help5 != null && Help5.isShown()) {
			wm.removeView(Help5);
		} else {
			super.onBackPressed();
		}

	}

}
