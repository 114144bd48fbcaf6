/*
 * Lists cameras that other users share with the account and opens live video for a tapped camera.
 * Device data comes from three sources that all update the shared `retainable` holder: the server
 * camera list, fetched by `getCameraList` on a `TaskExecutor` thread and applied on the UI thread;
 * UPnP scans, whose broadcasts attach local-network URLs to devices; and cloud and camera-state
 * broadcasts that change online flags. `onAttach` binds the UPnP service, registers every receiver
 * and connects the push channel, and `onDestroy` undoes each of these. A tap either opens live
 * view at once or waits for a scan to end first.
 */
package com.VelreRel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.adapter.DeviceListAdapter;
import com.VelreRel.android.Device;
import com.VelreRel.android.service.CloudTalkService;
import com.VelreRel.android.service.UpnpService;
import com.VelreRel.device.DeviceUIController;
import com.VelreRel.sys.TaskExecutor;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.client.CloudTalkAccessInterface;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

/**
 * Implements DeviceUIController so the list adapter, which receives this fragment, can call back
 * for dialogs, refreshes, previews and activity launches.
 */
public class ShareCameraFragment extends Fragment implements DeviceUIController {
	private static final String TAG = ShareCameraFragment.class.getSimpleName();
	private ExpandableListView mDeviceList;
	private DeviceListAdapter mDeviceListAdapter;
	private View mAddDeviceView;
	private View mLoadingView;
	/**
	 * When true, no add-camera footer is attached and onResume shows the list directly instead of
	 * reloading it from the server.
	 */
	private boolean mIsPublic = false;
	private ProgressDialog mProgressDialog;
	private SharedPreferences mPrefs;
	/**
	 * Read by refresh(): true marks devices through setAllDeviceConnecting, and a false value is
	 * consumed once and reset to true.
	 */
	private boolean mNeedRefresh = true;
	private ProgressDialog mCloudWaitingDialog;
	/**
	 * While true, refresh() returns false at once without touching any device.
	 */
	private boolean mGettingTaskRunning = false;
	private Retainable retainable;
	private final BroadcastHandler broadcastHandler = new BroadcastHandler();
	private final NetworkDetector networkDetector = new NetworkDetector();
	private final UpnpServiceConnection upnpServiceConnection = new UpnpServiceConnection();
	private StateChangeReceiver stateChangeReceiver;
	private boolean upnpServiceBound = false;
	/**
	 * Delay in milliseconds before the delayed refreshList run in refreshCamList, so the loading
	 * view is hidden after one second even if the server call is still waiting.
	 */
	private int refreshListTime = 1000;
	/**
	 * A tap on a device with no local URL that is waiting for a UPnP result; BroadcastHandler
	 * clears it and opens the preview.
	 */
	private boolean clickDevice = false;
	private String clickDeviceUid = null;
	/**
	 * The first onResume does not reload the list; later resumes, for example on return from live
	 * view, do.
	 */
	private boolean bFirst = true;
	private SharedPreferences prefs;
	private Activity mActivity;
	/**
	 * Set when live view starts and cleared when the cloud comes online; while set, a
	 * cloud-offline broadcast leaves device states unchanged.
	 */
	private boolean bReConnect = false; 
	/**
	 * Receive buffer of 4096 bytes handed to the push channel when it connects.
	 */
	ByteBuffer buffer = ByteBuffer.allocate(4096);
	
	// 当摄像头掉线或是恢复在线时，执行get_cams_list 更新摄像头列表	
	private StateUpdateReceiver stateUpdateReceiver;
	
	@Override
	public void onAttach(Activity activity) {
		// Every receiver registered here is unregistered in onDestroy, and the UPnP binding is
		// released there too, so the two methods must change together.
		super.onAttach(activity);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.waiting));
		
		// Created only when missing, so the device list, selected device and channel survive a
		// second attach of the same instance.
		if (retainable == null) {
			retainable = new Retainable(this);
		}
		// Binding is asynchronous: upnpService stays null until
		// UpnpServiceConnection.onServiceConnected runs, so callers check it or catch the failure.
		if (upnpService == null) {
			doBindUpnpService();
		}

		getActivity().registerReceiver(networkDetector, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		final IntentFilter handlerFilter = new IntentFilter();
		handlerFilter.addAction("CTALK_CLOUD_OUT_OF_MEMORY");
		handlerFilter.addAction("CTALK_CLOUD_REACTIVATE");
		handlerFilter.addAction("CTALK_CLOUD_ONLINE");
		handlerFilter.addAction("CTALK_CLOUD_OFFLINE");
		handlerFilter.addAction("CLOUD2ME_UPNP_SCAN_FINISHED");
		handlerFilter.addAction("CLOUD2ME_UPNP_DEVICE_AVAILABLE");
		handlerFilter.addAction("CLOUD2ME_UPNP_DEVICE_UNAVAILABLE");
		getActivity().registerReceiver(broadcastHandler, handlerFilter);
		
		// The retainable channel receives cloud messages and is also the channel that every
		// CloudTalkClient here is built with.
		getActivity().registerReceiver(retainable.channel, new IntentFilter("CTALK_CLOUD_MESSAGE"));
		
		IntentFilter ftr = new IntentFilter();
		ftr.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        ftr.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        
        stateChangeReceiver = new StateChangeReceiver();
		getActivity().registerReceiver(stateChangeReceiver, new IntentFilter("CLOUD2ME_CAMERA_STATE_CHANGE"));

		stateUpdateReceiver = new StateUpdateReceiver();
		getActivity().registerReceiver(stateUpdateReceiver, new IntentFilter("CLOUD2ME_CAMERA_STATE_UPDATE"));
		
		pushChannel = new PushServerChannel(getActivity(), getActivity());
		try {
			// A failed connect is only printed and attach continues; onDestroy still closes the
			// channel.
			pushChannel.connect(30000, 30000, 2, 10, buffer);
		} catch (CloudTalkException e) {
			e.printStackTrace();
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// On first creation the adapter is still null and this does nothing; on a recreated view
		// it refreshes and collapses the old adapter.
		initDevices(mIsPublic);
		
		View view = inflater.inflate(R.layout.fragment_device_list, null);

		mAddDeviceView = inflater.inflate(R.layout.item_add_camera, null);
		mLoadingView = view.findViewById(R.id.loading_view);
		mDeviceList = (ExpandableListView) view
				.findViewById(R.id.device_list_expand);
		// The adapter shares `retainable`, so it reads the same device list that getCameraList and
		// the receivers update.
		mDeviceListAdapter = new DeviceListAdapter(this, retainable,
				mDeviceList, false);
		if (!mIsPublic) {
			mDeviceList.addFooterView(mAddDeviceView);
		}
		mDeviceList.setDividerHeight(1);

		
		mDeviceList.setAdapter(mDeviceListAdapter);
	
		setupDeviceListView();
		// The footer is shown again only in the no-network branch below or in the public branch of
		// onResume.
		mAddDeviceView.setVisibility(View.GONE);
		setupCloudWaitingDialog();
		// Without a network the server fetch cannot succeed, so the list is shown right away
		// instead of the loading spinner.
		if (!Utils.isNetworkAvailable(mActivity)) {
			mLoadingView.setVisibility(View.GONE);
			mAddDeviceView.setVisibility(View.VISIBLE);
			mDeviceList.setVisibility(View.VISIBLE);
		}

		return view;
	}
	
	/**
	 * Hides the list behind the loading view, then loads it again. refreshList is scheduled twice,
	 * after refreshListTime here and at the end of getCameraList, and running it twice only
	 * re-shows the list and collapses groups again.
	 */
	public void refreshCamList() {
		handler.postDelayed(refreshList, refreshListTime);
		// If the UPnP service is not bound yet, upnpService is null; the resulting exception is
		// swallowed so the server fetch still starts.
		try {
			upnpService.scan(5);
		} catch (Exception e) {
		}
		// May run from a broadcast before onCreateView has created the views, hence the null
		// checks.
		if (mDeviceList != null)
			mDeviceList.setVisibility(View.GONE);
		if (mLoadingView != null)
			mLoadingView.setVisibility(View.VISIBLE);
		TaskExecutor.Execute(getCameraList);
	}

	private void setupCloudWaitingDialog() {
		mCloudWaitingDialog = new ProgressDialog(getActivity());
		mCloudWaitingDialog
				.setMessage(getString(R.string.dialog_connecting_cloud_service));
		mCloudWaitingDialog.setCancelable(false);
	}

	private void setupDeviceListView() {
		mDeviceList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
		
				// The group position is used directly as the index into retainable.devices, so
				// adapter groups must match that list's order.
				final Device device = retainable.devices.get(groupPosition);
				retainable.selectedDevice = device;
				// status 2: firmware update is forced
				if (device.getFirmware().getStatus() == 2) {

					// With a forced update, no preview opens; only a toast is shown, with a
					// different message depending on whether the camera is online.
					if (device.getState() != Device.State.ONLINE) {
						Toast.makeText(
								mActivity,
								getString(R.string.device_list_firmware_force_update_offline),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								mActivity,
								getString(R.string.device_list_firmware_force_update_message_for_share),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// With no local URL yet, a scan is started and the tap is remembered;
					// BroadcastHandler opens the preview once the device appears or vanishes or
					// the scan ends. If the UPnP service is not bound, the preview opens at once
					// without a URL.
					if (device.getUrl() == null && upnpService != null) {
						upnpService.scan(5);
						clickDevice = true;
						clickDeviceUid = device.getUid();
					} else {

						goPreview();

					}
				}
				return true;
			}

		});
		mDeviceList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Returning false leaves child clicks to the list's default handling.
				return false;
			}

		});

	}
	
	/**
	 * Asks before a firmware update; Yes sends `data` to the selected camera on a background
	 * thread through FrimwareDownloadTask, and No closes the dialog.
	 */
	public void showUpdataDialog(final JSONObject data) {
			CamAlertDialog.Builder builder = new CamAlertDialog.Builder(mActivity);
			builder.setTitle(R.string.device_list_firmware_force_update_title);
			builder.setMessage(getString(R.string.device_list_firmware_force_update_message));
			builder.setPositiveButton(
					getString(R.string.device_list_firmware_force_update_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(mActivity, getString(R.string.kc_update_camer_firmware_please_wait), Toast.LENGTH_SHORT).show();
							TaskExecutor.Execute(new FrimwareDownloadTask(data));
						}
					});
			builder.setNegativeButton(
					getString(R.string.device_list_firmware_force_update_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Skipped while the activity is finishing, so a closing screen starts no network work.
		if (!getActivity().isFinishing()) {
			mDeviceListAdapter.setChannel(retainable.channel);
			if (mDeviceListAdapter != null && !mIsPublic) {
				if(bFirst)
					bFirst = false;
				else
					refreshCamList();
			} else {
				// Public mode has no server reload, so the list and footer are shown straight
				// away.
				mLoadingView.setVisibility(View.GONE);
				mAddDeviceView.setVisibility(View.VISIBLE);
				mDeviceList.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering must use the same activity that registered the receivers in onAttach.
		doUnbindUpnpService();
		getActivity().unregisterReceiver(networkDetector);
		getActivity().unregisterReceiver(retainable.channel);
		getActivity().unregisterReceiver(broadcastHandler);
		getActivity().unregisterReceiver(stateChangeReceiver);
		getActivity().unregisterReceiver(stateUpdateReceiver);
		try {
			pushChannel.close(true);
		} catch (CloudTalkException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public void setIsPublic(boolean isPublic) {
		mIsPublic = isPublic;
	}

	/**
	 * Refreshes the adapter and collapses every group when an adapter exists.
	 */
	private void initDevices(boolean isPublic) {
		if (mDeviceListAdapter != null) {
			mDeviceListAdapter.notifyDataSetChanged();
			listCollapse();
		}
	}

	public void setCloudService(final CloudTalkService service) {
		cloudService = service;
	}

	/**
	 * Id -1 builds and shows an error dialog through showErrorDialog and returns it; any other id
	 * leaves dialog and builder null, so the method returns null.
	 */
	@Override
	public Dialog showCustomDialog(int dialogId, String title, String body) {
		Dialog dialog = null;
		DialogInterface.OnCancelListener onCancelListener = null;
		final String finalTitle = title;
		final String finalBody = body;
		boolean showingProgress = false;
		View progress = null;
		boolean hasDetail = false;
		TextView detailTv = null;
		boolean hasOnCancel = false;
		AlertDialog.Builder builder = null;

		switch (dialogId) {
		case -1:
			dialog = showErrorDialog(finalTitle, finalBody);
			break;
		default:
			break;
		}

		if (showingProgress) {
			builder = new AlertDialog.Builder(getActivity());
			builder.setView(progress);
			if (hasOnCancel) {
				builder.setOnCancelListener(onCancelListener);
			} else {
				builder.setCancelable(false);
				final ViewGroup buttonPanel = (ViewGroup) progress
						.findViewById(R.id.progress_dialog_button_panel);
				View.OnClickListener l = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						buttonPanel.setVisibility(View.VISIBLE);
					}
				};

				if (hasDetail) {
					detailTv.setOnClickListener(l);
				}
				ProgressBar bar = (ProgressBar) progress
						.findViewById(R.id.progress_dialog_bar);
				bar.setOnClickListener(l);
				Button quit = (Button) progress
						.findViewById(R.id.progress_dialog_quit);
				quit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						getActivity().finish();
					}
				});
			}
		}
		if (builder != null) {
			dialog = builder.create();
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.setCanceledOnTouchOutside(false);
		}

		return dialog;
	}

	@Override
	public void hideCustomDialog(int dialogId) {
	}

	/**
	 * A string saved under the device uid overrides the requested transport: "Auto" keeps
	 * mediaTransport, "Local" gives 3, "P2P" gives 1 and "Relay" gives 2. Any other value adds no
	 * transport extra. For example, a saved "P2P" sends 1 even when 3 was requested.
	 */
	private void startLiveViewActivity(Device device, int mediaTransport,
			boolean mediaPathDebug) {
		// Marks live view as started, so a cloud-offline broadcast while it runs does not mark
		// every device offline.
		bReConnect = true;
		final CloudTalkAccessInterface accessInterface = retainable.devices.getAccessInterface(device
				.getUid());
		Log.w(TAG, "Starting live view with transport: " + mediaTransport);
		retainable.selectedDevice = device;
		Intent intent = new Intent(getActivity(), VideoActivity.class);
		intent.putExtra("VelreRel.intent.EXTRA_DEVICE", device);
		intent.putExtra("VelreRel.intent.EXTRA_DEVICE_ACCESS", accessInterface);
		if (this.prefs.getString(device.getUid(), "Auto")
				.equals("Auto")) {
			intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", mediaTransport);
		} else if (prefs.getString(device.getUid(), "Auto")
				.equals("Local")) {
			intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", 3);
		} else if (prefs.getString(device.getUid(), "Auto")
				.equals("P2P")) {
			intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", 1);
		} else if (prefs.getString(device.getUid(), "Auto")
				.equals("Relay")) {
			intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", 2);
		}
		intent.putExtra("VelreRel.intent.EXTRA_MEDIA_PATH_DEBUG", mediaPathDebug);
		intent.putExtra("fromshare", true);
		startActivity(intent);
	} 

	private void listCollapse() {
		for (int i = 0; i < mDeviceListAdapter.getGroupCount(); i++) {
			mDeviceList.collapseGroup(i);
		}
	}

	@Override
	public Context getSelfContext() {
		return getActivity();
	}

	@Override
	public CloudTalkService getCloudTalkService() {
		return cloudService;
	}

	/**
	 * Clears every device URL so the following scan has to find local addresses again. It returns
	 * false with an empty list, while mGettingTaskRunning is set, or on any exception. An online
	 * cloud gets a user client created once; an offline one is kicked and retainable.needRefresh
	 * is set.
	 */
	@Override
	public boolean refresh() {
		try {
			boolean result = false;
			if (retainable.devices.isEmpty()) {
				return result;
			}
			if (mGettingTaskRunning) {
				return result;
			}
			mDeviceListAdapter.notifyDataSetChanged();
			for (final Device device : retainable.devices
					.unmodifiableList()) {
				device.setUrl(null);
			}
			if (cloudService != null) {
				if (cloudService.isOnline()) {
					if (retainable.userClient == null) {
						// The timeout preference is in seconds; the default of 15 becomes 15000
						// ms.
						retainable.userClient = new CloudTalkUserClient(
								cloudService.getRegistration().getUrl(),
								"/user",
								PreferenceManager.getDefaultSharedPreferences(
										getActivity())
										.getInt("pref_http_timeout", 15) * 1000);
					}
					if (mNeedRefresh) {
						setAllDeviceConnecting();
					} else {
						mNeedRefresh = true;
					}
				} else {
					try {
						cloudService.kick();
						retainable.needRefresh = true;
					} catch (CloudTalkException e) {
						Log.e(TAG, "Failed to kick cloud service.", e);
					}
				}
			}
			if (upnpService != null) {
				upnpService.scan(5);
			}
			mDeviceListAdapter.notifyDataSetChanged();
			result = true;
			return result;
		} catch (Exception e) {
			return false;
		}

	}

	private void setAllDeviceState(final Device.State state) {
		for (final Device device : retainable.devices.unmodifiableList()) {
			device.setState(state);
			device.setUrl(null);
		}
	}

	/**
	 * Despite the name, online devices stay online and every other device becomes OFFLINE; all
	 * lose their URL.
	 */
	private void setAllDeviceConnecting() {
		for (final Device device : retainable.devices.unmodifiableList()) {
			if (device.getState() != Device.State.ONLINE) {
				device.setState(Device.State.OFFLINE);
			}
			device.setUrl(null);
		}
	}

	private void doBindUpnpService() {
		getActivity().bindService(new Intent(getActivity(), UpnpService.class),
				upnpServiceConnection, Context.BIND_AUTO_CREATE);
		// Set right after the bind request rather than on connect, so onDestroy unbinds even if
		// the service never connected.
		upnpServiceBound = true;
	}

	private void doUnbindUpnpService() {
		if (upnpServiceBound) {
			Log.i(TAG, "Detaching UPnP service.");
			getActivity().unbindService(upnpServiceConnection);
			upnpServiceBound = false;
		}
	}

	@Override
	public void notifyDataChanged() {
		mDeviceListAdapter.notifyDataSetChanged();
	}

	@Override
	public void goPreview() {
		if (Utils.isNetworkAvailable(getActivity())
				&& retainable.selectedDevice.getState() == Device.State.ONLINE) {
			if (retainable.selectedDevice.getUrl() != null) {
				startLiveViewActivity(
						retainable.selectedDevice,
						3, false);
			} else {
				startLiveViewActivity(retainable.selectedDevice,
						0, false);
			}
		} else if (Utils.isNetworkAvailable(getActivity())
				&& retainable.selectedDevice.getState() != Device.State.ONLINE) {
			if (retainable.selectedDevice.getUrl() != null) {
				startLiveViewActivity(
						retainable.selectedDevice,
						3, false);
			} else {
				startLiveViewActivity(retainable.selectedDevice,
						0, false);
			}
		} else {
			startLiveViewActivity(retainable.selectedDevice,
					0, false);
		}
	}

	/**
	 * builder.show() both shows the dialog and returns it.
	 */
	private Dialog showErrorDialog(final String title, final String subtitle) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(
				getActivity());
		builder.setIsError(true);
		builder.setTitle(title);
		builder.setMessage(subtitle);
		builder.setPositiveButton(R.string.ok, null);
		return builder.show();
	}

	@Override
	public void gotoActivityForResult(Intent intent, int msg) {
		// Groups are collapsed before leaving, so the list comes back collapsed.
		listCollapse();
		startActivityForResult(intent, msg);

	}

	/**
	 * Sends a firmware request to the selected camera on a TaskExecutor thread. It builds a cmd/op
	 * message around `data` and a client from the app's messaging token and the device's token. It
	 * sends only when the device has a messaging URL, with a 5000 ms timeout. URI and JSON errors
	 * are printed, not reported.
	 */
	class FrimwareDownloadTask implements Runnable {
		JSONObject data;
		
		public FrimwareDownloadTask(JSONObject data) { 
			this.data = data;
		}
		
		@Override
		public void run() {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mActivity);

			try {
				JSONObject message = new JSONObject();
				message.put("cmd", 4);
				message.put("op", 11);
				message.put("data", data);
				CloudTalkClient client = new CloudTalkClient(
						retainable.channel,
						prefs.getString("pref_app_messaging_token", null),
						retainable.selectedDevice.getMsgToken(),
						prefs.getString("pref_app_messaging_server", ""),
						prefs.getString("pref_app_device_uid", null));
				client.start();
	
				if (retainable.selectedDevice.getMsgUrl() != null) {
					client.request(
							new URI(retainable.selectedDevice.getMsgUrl()),
							retainable.selectedDevice.getUid(),
							new CloudTalkRequest("custom",
									1, "getMemoryUsage",
									null, message, 5000),
							null);
				}
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
	}

	/**
	 * Bound to the looper of the thread that creates the fragment, so NetworkDetector's message
	 * runs refreshCamList there.
	 */
	private class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_REFRESH_CAM_LIST:
				refreshCamList();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A tap waiting on a scan ends in one of three ways: the device appears, it disappears, or the
	 * scan finishes. Each path clears clickDevice before goPreview, so only one preview starts.
	 */
	private class BroadcastHandler extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.w(TAG, "Broadcast received: " + action);
			if ("CLOUD2ME_UPNP_DEVICE_AVAILABLE".equals(action)) {
				final Device lanDevice = (Device) intent
						.getSerializableExtra("VelreRel.intent.EXTRA_DEVICE");
				// Only a device already in the server list gets the local URL; LAN devices not
				// shared with this account are ignored.
				final Device cloudDevice = retainable.devices
						.get(lanDevice.getUid());
				if (cloudDevice != null) {
					cloudDevice.setUrl(lanDevice.getUrl());
					mDeviceListAdapter.notifyDataSetChanged();
				}
				// clickDeviceUid is set together with clickDevice, so it is non-null whenever this
				// comparison is reached.
				if (clickDevice && clickDeviceUid.equals(lanDevice.getUid())) {
					clickDevice = false;
					goPreview();
				}
			} else if ("CLOUD2ME_UPNP_DEVICE_UNAVAILABLE"
					.equals(action)) {
				final Device lanDevice = (Device) intent
						.getSerializableExtra("VelreRel.intent.EXTRA_DEVICE");
				if (clickDevice && clickDeviceUid.equals(lanDevice.getUid())) {
					clickDevice = false;
					goPreview();
				}
			} else if ("CLOUD2ME_UPNP_SCAN_FINISHED".equals(action)) {
				mDeviceListAdapter.notifyDataSetChanged();
				if (clickDevice) {
					clickDevice = false;
					goPreview();
				}
			} else if ("CTALK_CLOUD_ONLINE".equals(action)) {
				bReConnect = false;
				// Each online broadcast replaces the client with a new started one built on the
				// shared channel.
				retainable.client = new CloudTalkClient(
						retainable.channel,
						mPrefs.getString("pref_app_messaging_token",
								null),
						mPrefs.getString(
								"pref_app_messaging_token", null),
						mPrefs.getString("pref_app_messaging_server",
								null), mPrefs.getString("pref_app_device_uid",
								null));
				retainable.client.start();
			} else if ("CTALK_CLOUD_OFFLINE".equals(action)) {
				if (retainable.client != null) {
					Log.w(TAG, "Stopping client...");
					retainable.client.stop();
					retainable.client = null;
				}
				// Devices are marked offline only if no live view has started since the cloud was
				// last online.
				if (!bReConnect) {
					setAllDeviceState(Device.State.OFFLINE);
				}
				mDeviceListAdapter.notifyDataSetChanged();
			} else if ("CTALK_CLOUD_REACTIVATE".equals(action)) {
				showCustomDialog(-1,
						getString(R.string.cloud_service_reactivate_title),
						getString(R.string.cloud_service_reactivate_message));
			} else if ("CTALK_CLOUD_OUT_OF_MEMORY"
					.equals(action)) {
				showCustomDialog(-1,
						getString(R.string.cloud_service_out_of_mem_title),
						getString(R.string.cloud_service_out_of_mem_message));
			} else {
				Log.w(TAG, "Unexpected action: " + action);
			}
		}
	}

	private class NetworkDetector extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only connected events act; other network info is logged. The refresh goes through
			// messageHandler to run on the handler's thread.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				final NetworkInfo networkInfo = intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (networkInfo.isConnected()) {
					messageHandler.sendEmptyMessage(MESSAGE_REFRESH_CAM_LIST);
					try {
						if (cloudService != null && !cloudService.isOnline()) {
							cloudService.kick();
						}
					} catch (CloudTalkException e) {
						Log.e(TAG, "Failed to kick cloud service.");
					}
					if (upnpService != null) {
						upnpService.scan(5);
					}
				} else {
					Log.w(TAG, "Skipping unknown info: " + networkInfo);
				}
			}
		}
	}

	private class UpnpServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "Service connected: " + className);
			// A scan starts as soon as the service is available, so URLs fill in without waiting
			// for a tap.
			upnpService = ((UpnpService.LocalBinder) service).getService();
			upnpService.scan(5);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "Service disconnected: " + className);
			upnpService = null;
		}
	}

	class StateChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for a uid not in the current list are ignored.
			final String udi = intent.getStringExtra("uid");
			if (retainable.devices.get(udi) != null) {

				// state 0: camera offline
				final int state = intent.getIntExtra("state",
						0);
				final Device device = retainable.devices.get(udi);
				if(state == 0)
					device.setUrl(null);
				// Any non-zero state counts as ONLINE and keeps the URL; state 0 also clears the
				// URL, so a preview for that camera uses transport 0 until a scan finds it again.
				device.setState(state == 0 ? Device.State.OFFLINE
						: Device.State.ONLINE);
				mDeviceListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	class StateUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any state update reloads the whole list from the server instead of patching one
			// device.
			refreshCamList();		
		}
	}

	protected UpnpService upnpService;
	CloudTalkService cloudService;
	/**
	 * Message code used only between NetworkDetector and MessageHandler.
	 */
	private static final int MESSAGE_REFRESH_CAM_LIST = 100;
	private final MessageHandler messageHandler = new MessageHandler();
	PushServerChannel pushChannel;
	boolean first = true;
	/**
	 * Created with the fragment, so posts to it run on that thread, where the adapter reads the
	 * device list.
	 */
	Handler handler = new Handler();

	private Runnable getCameraList = new Runnable() {
		@Override
		public void run() {
			// The timeout preference is in seconds; the default of 15 becomes 15000 ms.
			int timeout = prefs.getInt("pref_http_timeout", 15) * 1000;
			try {
				// The network call runs on the TaskExecutor thread; only the parsing and list
				// changes are posted to the handler.
				CloudTalkUserClient userClient = new CloudTalkUserClient(
						new URI(Const.APP_SERVER_DOMAIN), "/v1", timeout);
				final JSONObject response = userClient.cameras_list(prefs.getString("pref_app_token", ""),
						prefs.getString("pref_app_sid", ""));

				// The list is changed on the UI thread, where the adapter reads it.
				handler.post(new Runnable() {
					@Override
					public void run() {
				// A response without "cameras_of_others" leaves the current list as it is.
				// Otherwise the list is cleared and rebuilt.
				if (response.has("cameras_of_others")) {
					ShareCameraFragment.this.retainable.devices.clear();
					try {
						JSONArray devices = response
								.getJSONArray("cameras_of_others");
						// A malformed entry throws and ends the loop, and the devices parsed
						// before it are still saved. For example, with three entries and no "http"
						// object in the second, only the first remains.
						for (int i = 0; i < devices.length(); i++) {
							JSONObject json_data = devices.getJSONObject(i);
							Device device = new Device();
							device.setUid(json_data.getString("uid"));
							device.setName(json_data.getString("title"));
							device.setState(json_data.getBoolean("online") ? Device.State.ONLINE
									: Device.State.OFFLINE);
							device.setFirmware(json_data);

							final JSONObject http_data = json_data
									.getJSONObject("http");

							device.setHttpPort(http_data.getInt("port"));
							device.setHttpUri(http_data.getString("uri"));
							
							JSONObject messaging_data = json_data
									.getJSONObject("messaging");
							device.setMsgServer(messaging_data.getString("server"));
							device.setMsgUrl(messaging_data.getString("url"));
							device.setMsgToken(messaging_data.getString("mtoken"));
							
							ShareCameraFragment.this.retainable.devices.add(device);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Saved even when parsing stopped early, so the stored list matches what is
					// shown.
					ShareCameraFragment.this.retainable.saveDevices();
				}
					}
				});
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (CloudTalkException e) {
				e.printStackTrace();
			}
			// Posted to the same handler after the parsing runnable, so the list is shown after it
			// has been replaced. It also runs after a failed request, so the loading view never
			// stays up.
			handler.post(refreshList);
		}
	};

	/**
	 * Runs on the handler's thread and may run twice per reload; each run shows the list, hides
	 * the spinner and collapses all groups.
	 */
	private Runnable refreshList = new Runnable() {

		@Override
		public void run() {
			mLoadingView.setVisibility(View.GONE);
			mDeviceList.setVisibility(View.VISIBLE);
			if (mDeviceListAdapter != null) {
				mDeviceListAdapter.notifyDataSetChanged();
				listCollapse();
			}

		}

	};
}
