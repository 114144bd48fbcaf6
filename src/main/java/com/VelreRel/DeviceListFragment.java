/*
 * Shows the user's cameras in an expandable list and opens a live view when one is tapped. The
 * camera list is fetched from the app server on a worker thread, parsed on the main thread by
 * MessageHandler, and stored in the shared Retainable. Local-network discovery adds to it:
 * repeated LAN scans through bc run during a timed window, and UPnP broadcasts record local URIs
 * in mingList. Cloud online and offline broadcasts start or stop a messaging client and change
 * device states. The NAT type and public IP, measured in the background, choose the media
 * transport passed to VideoActivity. Lifecycle order matters: onAttach registers receivers,
 * onCreateView builds the adapter, and onResume creates bc before any scan runs.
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
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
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
import com.android.natcheck.CheckFunction;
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

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Also acts as the DeviceUIController that the adapter calls back into for dialogs, previews,
 * refreshes and the cloud service.
 */
public class DeviceListFragment extends Fragment implements DeviceUIController {
	/**
	 * Message codes handled by MessageHandler: one reloads the camera list, the other carries the
	 * fetched JSON to be parsed on the main thread.
	 */
	private static final int MESSAGE_REFRESH_CAM_LIST = 100;
	private static final int MESSAGE_CAMERA_LIST = 101;
	
	/**
	 * Length in milliseconds of each LAN scan window; when it ends, a Timer clears startScan and
	 * calls bc.openFlag().
	 */
	private int BROADCAST_TIME = 5000;	
    private SharedPreferences prefs;
	protected UpnpService upnpService;
	private boolean mIsPublic = false;
	private View mLoadingView;
	private WifiManager mWifiManager2;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mCloudWaitingDialog;

	/**
	 * refresh() runs setAllDeviceConnecting only while this is true; otherwise it skips once and
	 * sets it back to true.
	 */
	private boolean mNeedRefresh = true;
	/**
	 * refresh() returns false at once while this is true.
	 */
	private boolean mGettingTaskRunning = false;

	private SharedPreferences mPrefs;

	/**
	 * Uppercase digits indexed by a 4-bit value, used by bytesToHex.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first, so the result is twice the
	 * input length. For example, bytes {0x1F, (byte)0xA0} give "1FA0". The & 0xFF removes sign
	 * extension so negative bytes index correctly, and an empty array gives an empty string.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for ( int j = 0; j < bytes.length; j++ ) {
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	private final BroadcastHandler broadcastHandler = new BroadcastHandler();
	private final NetworkDetector networkDetector = new NetworkDetector();
	/**
	 * Receives the UpnpService binder; doBindUpnpService and doUnbindUpnpService use the same
	 * instance so unbinding matches the bind.
	 */
	private final UpnpServiceConnection upnpServiceConnection = new UpnpServiceConnection();
	/**
	 * Set as soon as bindService is called, so onDestroy unbinds only once and only after a bind.
	 */
	private boolean upnpServiceBound = false;
	/**
	 * Holds the device list, selected device, cloud channel and clients that the adapter and
	 * receivers share; created once in onAttach.
	 */
	private Retainable retainable;
	private DeviceListAdapter mDeviceListAdapter;
	private ExpandableListView mDeviceList;
	private View mAddDeviceView;
	/**
	 * Delay in milliseconds before refreshList swaps the loading view for the list after
	 * refreshCamList.
	 */
	private int refreshListTime = 1000;
	private Activity mActivity;
	/**
	 * While set, the next UPnP event for clickDeviceUid, or the end of a UPnP scan, opens the
	 * preview and clears the flag.
	 */
	private boolean clickDevice = false;
	private String clickDeviceUid = null;

	/**
	 * Makes the first onResume skip refreshCamList; later resumes reload the list.
	 */
	private boolean bFirst = true;
	/**
	 * Set when a live view starts and cleared on CTALK_CLOUD_ONLINE; while set, a cloud-offline
	 * broadcast does not force every device offline.
	 */
	private boolean bReConnect = false;
	/**
	 * Incremented on every refreshCamList and passed to bc so each scan round has its own value.
	 */
	int randomMath = 0;

	/**
	 * Maps a device uid to the first local URI reported by UPnP. goPreview uses an entry to pick
	 * local transport 3. The map is cleared when connectivity returns.
	 */
	HashMap<String, URI> mingList=new HashMap<String, URI>();

	private StateChangeReceiver stateChangeReceiver;

	private StateUpdateReceiver stateUpdateReceiver;
	
	/**
	 * Opened in onAttach with the shared buffer and closed in onDestroy.
	 */
	PushServerChannel pushChannel;

	/**
	 * Creates retainable before registering retainable.channel as a receiver, because the
	 * registration needs it. Binds UpnpService only if it is not yet connected. Every receiver
	 * registered here is unregistered in onDestroy.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.waiting));
		// retain additional data
		if (this.retainable == null) {
			this.retainable = new Retainable(this);
		}
		if (this.upnpService == null) {
			doBindUpnpService();
		}

		// register network state change listener
		getActivity().registerReceiver(this.networkDetector, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// register broadcast handler
		IntentFilter handlerFilter = new IntentFilter();
		handlerFilter.addAction("CTALK_CLOUD_OUT_OF_MEMORY");
		handlerFilter.addAction("CTALK_CLOUD_REACTIVATE");
		handlerFilter.addAction("CTALK_CLOUD_ONLINE");
		handlerFilter.addAction("CTALK_CLOUD_OFFLINE");
		handlerFilter.addAction("CLOUD2ME_UPNP_SCAN_FINISHED");
		handlerFilter.addAction("CLOUD2ME_UPNP_DEVICE_AVAILABLE");
		handlerFilter.addAction("CLOUD2ME_UPNP_DEVICE_UNAVAILABLE");
		getActivity().registerReceiver(this.broadcastHandler, handlerFilter);
		// register cloud channel to handler incoming messages
		getActivity().registerReceiver(retainable.channel, new IntentFilter("CTALK_CLOUD_MESSAGE"));
		// network status receiver

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		stateChangeReceiver = new StateChangeReceiver();
		getActivity().registerReceiver(stateChangeReceiver, new IntentFilter("CLOUD2ME_CAMERA_STATE_CHANGE"));
		
		stateUpdateReceiver = new StateUpdateReceiver();
		getActivity().registerReceiver(stateUpdateReceiver, new IntentFilter("CLOUD2ME_CAMERA_STATE_UPDATE"));
		
		// buffer is a field initializer, so it is already allocated when this runs. A
		// CloudTalkException is only logged and attaching continues.
		pushChannel = new PushServerChannel(getActivity(), getActivity());
		try {
			pushChannel.connect(30000L, 30000L, 2, 10, buffer);
		} catch (CloudTalkException e) {
			e.printStackTrace();
		}
		
		// prefs and mPrefs both refer to the default preferences; prefs is used by the transport
		// choice, the camera fetch and the NAT check.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Does nothing while no adapter exists yet, as on the first view creation; otherwise it
		// throttles a data refresh and collapses all groups.
		initDevices(mIsPublic);
		// NAT type and public IP are read on a background thread and handed to the adapter when ready.
		// The defaults apply only when the preference is unset.
		mWifiManager2 = (WifiManager) getActivity().getSystemService(android.content.Context.WIFI_SERVICE);
		updateNatInfo();
		View root = inflater.inflate(R.layout.fragment_device_list, null);
		mAddDeviceView = inflater.inflate(R.layout.item_add_camera, null);
		mLoadingView = root.findViewById(R.id.loading_view);

		mDeviceList = (ExpandableListView) root.findViewById(R.id.device_list_expand);
		// The adapter reads devices from the same Retainable that the receivers and MessageHandler
		// update.
		mDeviceListAdapter = new DeviceListAdapter(this, retainable, mDeviceList, true);

		if (!mIsPublic) {
		}
		// natType may still be its default 0 here; updateNatInfo sets the adapter again once the
		// check finishes.
		mDeviceListAdapter.setNatType(natType);
		mDeviceList.setAdapter(mDeviceListAdapter);
		setupDeviceListView();


		mAddDeviceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		setupCloudWaitingDialog();


		// With no network no scan or fetch result can arrive, so the list and add view are shown
		// in place of the loading indicator.
		if (!Utils.isNetworkAvailable(mActivity)) {
			mLoadingView.setVisibility(View.GONE);
			mAddDeviceView.setVisibility(View.VISIBLE);
			mDeviceList.setVisibility(View.VISIBLE);
		}

		return root;
	}

	@Override
	public void onStop() {

		super.onStop();
	}
	/**
	 * Opens only when no setup dialog is showing, so repeated calls neither stack dialogs nor
	 * restart the sound. The sound is prepared and started before dialog 506 is shown.
	 */
	public void openAddCamDialog(){
		if(dialog == null || !dialog.isShowing()){
			initSounds();
			Thread t = new Thread(playWav);
			t.start();

			dialog = showCustomDialog(506,
					getString(R.string.device_list_dialog_setup_tip_title),
					getString(R.string.device_list_dialog_setup_tip_message));

			dialog.show();
		}
	}

	byte[] source = null;
	int WAV_FILE_SAMPLE_RATE = 44100;
	AudioTrack audioTrack;
	private final Object trackLock = new Object();

	/**
	 * Reads the raw reset sound into source and opens a streaming 44100 Hz mono 16-bit AudioTrack
	 * with a 4096-byte buffer. play() is called before playWav writes, so streamed data is heard
	 * as it arrives. If the track cannot be created, audioTrack stays null and playWav writes
	 * nothing.
	 */
	public void initSounds() {
		try {
			InputStream mInputStream = getResources().openRawResource(R.raw.reset);
			source = new byte[mInputStream.available()];
			mInputStream.read(source);
		}catch (IOException e) {
			e.printStackTrace();
		} 
		try {
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					WAV_FILE_SAMPLE_RATE,
					AudioFormat.CHANNEL_OUT_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, 
					4096,
					AudioTrack.MODE_STREAM);
		} catch (Exception e) {
		}

		if(audioTrack!=null){
			audioTrack.play();
		}		

	}
	/**
	 * The setup dialog last shown by openAddCamDialog; its isShowing state stops a second one from
	 * opening.
	 */
	Dialog dialog;
	/**
	 * Runs on its own thread because a write in stream mode blocks until the data is queued.
	 * Holding trackLock keeps the dialog buttons from releasing and nulling the track while a
	 * write is in progress.
	 */
	private Runnable playWav = new Runnable() {
		@Override
		public void run() {
			
			synchronized (trackLock) {
				if(audioTrack != null)
					// 44 byte is wav file header
					audioTrack.write(source, 44, source.length-44-70000);
			}
		}
	};

	/**
	 * Posted to the main-thread handler, because it touches views.
	 */
	private Runnable refreshList = new Runnable() {
		@Override
		public void run() {
			mLoadingView.setVisibility(View.GONE);
			mDeviceList.setVisibility(View.VISIBLE);
			if (mDeviceListAdapter != null){
				long time = System.currentTimeMillis();
				// avoid frequent UI update to improve performance
				if (time - updateUI_time>UI_UPDATE_TIME){
					updateUI_time = time;
					mDeviceListAdapter.notifyDataSetChanged();
				}
				listCollapse();	 
			}

		}
	}; 
	
	ByteBuffer buffer = ByteBuffer.allocate(4096);

	/**
	 * scanTCP keeps rescheduling itself only while this is true; the scan-window timers, goPreview
	 * and onPause clear it.
	 */
	boolean startScan = true;
	Timer stopTimer = null;
	/**
	 * Restarts the whole discovery cycle: schedules refreshList, stops the previous scan window,
	 * starts a new scan round with a new randomMath, arms a BROADCAST_TIME timer to end it, shows
	 * the loading view, and fetches the camera list on a new thread. bc must already exist, as
	 * onResume creates it.
	 */
	public void refreshCamList(){
		handler.postDelayed(refreshList, refreshListTime);
		startScan = false;
		if(stopTimer!=null){
			stopTimer.cancel();
			stopTimer.purge();
			stopTimer = null;
		}
		try {
			// Blocks the calling thread for 150 ms between clearing and setting startScan.
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		startScan = true;

		randomMath++;
		bc.setRandomMath(randomMath);
		handler.postDelayed(scanTCP, 100);

		// stop scan after 5 seconds
		if (stopTimer!=null)
			stopTimer.cancel();
		// The TimerTask runs on the Timer's own thread, not the main thread, so it only flips
		// startScan and calls bc.openFlag().
		stopTimer = new Timer();
		stopTimer.schedule(new TimerTask() { 
			@Override 
			public void run() { 
				startScan = false; 
				bc.openFlag();
			} 
		}, BROADCAST_TIME); 

		if(mDeviceList!=null)
			mDeviceList.setVisibility(View.GONE);

		if(mLoadingView!=null)
			mLoadingView.setVisibility(View.VISIBLE);
		
		// The network fetch runs off the main thread; its result comes back through
		// messageHandler.
		Thread t = new Thread(getCameraList);
		t.start();

	}

	/**
	 * Built once per view and not cancelable.
	 */
	private void setupCloudWaitingDialog() {
		mCloudWaitingDialog = new ProgressDialog(getActivity());
		mCloudWaitingDialog.setMessage(getString(R.string.dialog_connecting_cloud_service));
		mCloudWaitingDialog.setCancelable(false);
	}
	private void setupDeviceListView() {
		mDeviceList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// groupPosition indexes retainable.devices directly. Firmware status 2 blocks the
				// preview: an offline device gets a toast and an online one gets the update
				// dialog. Any other status opens the preview. Returning true stops the group from
				// expanding.
				Device device = retainable.devices.get(groupPosition);
				retainable.selectedDevice = device;
				if(device.getFirmware().getStatus() == 2){
					if (device.getState() != Device.State.ONLINE){
						Toast.makeText(mActivity,
								getString(R.string.device_list_firmware_force_update_offline),
								Toast.LENGTH_SHORT).show();
					}else{
						showUpdataDialog(device.getFirmware().getjson());
					}
				}else{
					goPreview();
				}
				return true;
			}
		});

		mDeviceList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				// Returning false leaves child clicks unhandled here.
				return false;
			}
		});
	}


	/**
	 * Yes runs FrimwareDownloadTask on TaskExecutor with the device's firmware JSON; No adds no
	 * action of its own.
	 */
	public void showUpdataDialog(final JSONObject data){ 
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(mActivity);
		builder.setTitle(R.string.device_list_firmware_force_update_title); 
		builder.setMessage(getString(R.string.device_list_firmware_force_update_message)); 
		builder.setPositiveButton(getString(R.string.device_list_firmware_force_update_yes), new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				Toast.makeText(mActivity,
						getString(R.string.kc_update_camer_firmware_please_wait),
						Toast.LENGTH_SHORT).show();
				TaskExecutor.Execute(new FrimwareDownloadTask(data));
			} 
		}); 
		builder.setNegativeButton(getString(R.string.device_list_firmware_force_update_no), new DialogInterface.OnClickListener() { 
			@Override 
			public void onClick(DialogInterface dialog, int which) { 
			} 
		}); 
		builder.show(); 
	} 

	/**
	 * Every resume creates a new Broadcast, starts a scan window and restarts the one-second
	 * refresh-queue poll. The first resume skips refreshCamList through bFirst, so bc already
	 * exists when a later resume calls refreshCamList.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity().isFinishing()) {
			return;
		} else {
			mDeviceListAdapter.setChannel(retainable.channel);
			if (mDeviceListAdapter != null && !mIsPublic) {

				if (bFirst) {
					bFirst = false;
				} else {
					refreshCamList();
				}
			}else{
				mLoadingView.setVisibility(View.GONE);
				mAddDeviceView.setVisibility(View.VISIBLE);
				mDeviceList.setVisibility(View.VISIBLE);
			}
			//scanner
			WifiManager mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE); 
			bc = new Broadcast(mWifiManager, getActivity());
			handler.postDelayed(scanTCP, 100);
			stopTimer = new Timer();
			stopTimer.schedule(new TimerTask() { 
				@Override 
				public void run() { 
					startScan = false; 
					bc.openFlag();
				} 
			}, BROADCAST_TIME); 
			// State changes queued while paused are dropped before polling restarts.
			bRefreshQueue = true;
			refreshQueue.clear();
			handler.postDelayed(checkRefreshQueue, 100);
		}
	}

	/**
	 * Each tick runs bc.scan() on a fresh thread, keeping network I/O off the main thread, then
	 * posts itself again after 100 ms while startScan is true. With BROADCAST_TIME 5000 that is
	 * about 50 scans per window.
	 */
	private Runnable scanTCP = new Runnable(){
		@Override
		public void run(){
			if(startScan){
				Thread t = new Thread(){
					public void run(){
						bc.scan();
					}
				};
				t.start();
				handler.postDelayed(scanTCP, 100);					
			}
		}
	};

	/**
	 * Filled by StateChangeReceiver. ArrayBlockingQueue.add throws IllegalStateException once all
	 * 1000 slots are full.
	 */
	BlockingQueue<Device> refreshQueue=new ArrayBlockingQueue<Device>(1000);
	boolean bRefreshQueue = true;
	/**
	 * Polled every 1000 ms while bRefreshQueue is true. Any number of queued state changes
	 * collapse into one refreshCamList; for example, three changes within one second give a single
	 * reload.
	 */
	private Runnable checkRefreshQueue=new Runnable(){
		public void run() {
			if (bRefreshQueue){
				if (refreshQueue.size()>=1) {
					refreshQueue.clear();
					refreshCamList();
				}
				handler.postDelayed(checkRefreshQueue, 1000);
			}
		}
	};



	/**
	 * Stops the queue poll, scanning and the scan-window timer. An already posted scanTCP sees
	 * startScan false and does not repost.
	 */
	@Override
	public void onPause() {
		super.onPause();
		bRefreshQueue = false;
		startScan = false;
		if(stopTimer!=null){
			stopTimer.cancel();
			stopTimer.purge();
			stopTimer = null;
		}
	}

	/**
	 * Unregisters each receiver that onAttach registered, in any order, then closes the push
	 * channel. A close failure is only logged.
	 */
	@Override
	public void onDestroy() {		
		doUnbindUpnpService();
		// unregister listeners
		getActivity().unregisterReceiver(this.networkDetector);
		getActivity().unregisterReceiver(retainable.channel);
		getActivity().unregisterReceiver(this.broadcastHandler);
		getActivity().unregisterReceiver(stateChangeReceiver);
		getActivity().unregisterReceiver(stateUpdateReceiver);
		try {
			pushChannel.close(true);
		} catch (CloudTalkException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	// ui refresh time interval
	int UI_UPDATE_TIME = 100;
	long updateUI_time = 0;

	/**
	 * The isPublic argument is not read.
	 */
	private void initDevices(boolean isPublic) {

		if (mDeviceListAdapter != null){
			long time = System.currentTimeMillis();
			// avoid frequent UI update to improve performance
			if (time - updateUI_time > UI_UPDATE_TIME){
				updateUI_time = time;

				mDeviceListAdapter.notifyDataSetChanged();
			}
			listCollapse();
		}
	}
	/**
	 * Stays null until setCloudService is called; refresh and NetworkDetector check it before use.
	 */
	CloudTalkService cloudService; 

	public void setCloudService(CloudTalkService s) {
		this.cloudService = s;
	}

	@Override
	public Dialog showCustomDialog(int id, String title, String message) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		View progressView = null;
		TextView progressText = null;
		boolean hasProgressText = false;
		boolean hasProgressView = false;
		DialogInterface.OnCancelListener cancelListener = null;
		boolean hasCancelListener = false;

		switch (id) {
		case -1:
			dialog = showErrorDialog(title, message);
			break;
		case 506:
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title);
			builder.setMessage(message);
			// Stops and releases the setup sound, then opens CameraSettingsWifiActivity in "qr"
			// mode with request code 2.
			builder.setPositiveButton(R.string.device_list_dialog_setup_tip_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (audioTrack != null){
						audioTrack.stop();
						// Taken after stop() so the release waits for any write that playWav still
						// holds.
						synchronized (trackLock) {
							audioTrack.release();
							audioTrack = null;
						}
					}
					Intent intent = new Intent();
					intent.setClass(getActivity(), CameraSettingsWifiActivity.class);      
					intent.putExtra("type", "qr");
					gotoActivityForResult(intent, 2);
				}
			});
			builder.setNegativeButton(R.string.device_list_dialog_setup_tip_no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (audioTrack != null){
						audioTrack.stop();
						synchronized (trackLock) {
							audioTrack.release();
							audioTrack = null;
						}
					}
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
		// Case 506 falls through to here, which only breaks.
		default:
			break;
		}

		if (hasProgressView) {
			builder = new AlertDialog.Builder(getActivity());
			builder.setView(progressView);

			if (hasCancelListener) {
				builder.setOnCancelListener(cancelListener);
			} else {
				builder.setCancelable(false);

				final ViewGroup panel =(ViewGroup)progressView.findViewById(R.id.progress_dialog_button_panel);
				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						panel.setVisibility(View.VISIBLE);
					}
				};
				if (hasProgressText) {
					progressText.setOnClickListener(listener);
				}
				ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.progress_dialog_bar);
				progressBar.setOnClickListener(listener);
				Button quit = (Button) progressView.findViewById(R.id.progress_dialog_quit);
				quit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						getActivity().finish();
					}
				});
			}
		}

		// Reached only when a builder was made, meaning id 506 here.
		if (builder != null) {
			AlertDialog alertDialog = builder.create();
			dialog = alertDialog;
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			alertDialog.setCanceledOnTouchOutside(false);
		}
		return dialog;
	}
	

	@Override
	public void hideCustomDialog(int id) {
	}

	/**
	 * Chooses the media transport from the per-device preference, keyed by uid with default
	 * "Auto". Auto passes 3 through when a local URL is known. Otherwise it uses 4 if either the
	 * phone or the device NAT type is 0 or 1, and 2 when the pair is (4,4), (4,6) or (6,4). For
	 * example, phone 4 and device 6 give 2, while both at 6 give 4. Manual values map Local to 3,
	 * P2P to 1 and Relay to 2; any other value adds no transport extra. Sets bReConnect so a later
	 * cloud-offline broadcast keeps device states.
	 */
	private void startLiveViewActivity(final Device device, int mediaTransport, boolean mediaPathDebug) {
		bReConnect = true;
		CloudTalkAccessInterface access = retainable.devices.getAccessInterface(device.getUid());
		retainable.selectedDevice = device;

		Intent intent = new Intent(getActivity(), VideoActivity.class);
		intent.putExtra("VelreRel.intent.EXTRA_DEVICE", device);
		intent.putExtra("VelreRel.intent.EXTRA_DEVICE_ACCESS", access);

		int deviceNATType = device.getNat();  
		if (prefs.getString(device.getUid(), "Auto").equals("Auto")){
			if (mediaTransport == 3)
				intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", mediaTransport);
			else
			{
				if (natType == 0 || natType == 1 || deviceNATType == 0 || deviceNATType == 1)
					intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", 4);
				else
				{
					if (natType == 4 && deviceNATType == 4)
						intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", 2);
					else if (natType == 4 && deviceNATType == 6)
						intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", 2);
					else if (natType == 6 && deviceNATType == 4)
						intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", 2);
					else
						intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", 4);

				}
			}			
		}else{
			if (prefs.getString(device.getUid(), "Auto").equals("Local"))
				intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", 3);
			else if (prefs.getString(device.getUid(), "Auto").equals("P2P"))
				intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", 1);
			else if (prefs.getString(device.getUid(), "Auto").equals("Relay"))
				intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", 2);
		}
		intent.putExtra("VelreRel.intent.EXTRA_MEDIA_PATH_DEBUG", mediaPathDebug);

		startActivity(intent);
	}

	/**
	 * Collapses every group so the list shows only device rows.
	 */
	private void listCollapse(){
		for(int i=0;i<mDeviceListAdapter.getGroupCount();i++) 
		{ 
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
	Handler handler = new Handler();

	/**
	 * Returns false when there are no devices, while mGettingTaskRunning is set, or on any
	 * exception; otherwise returns true. It throttles a UI update, clears every device URL, brings
	 * up the cloud side, and starts a new scan window.
	 */
	@Override
	public boolean refresh() {
		try {

			if (retainable.devices.isEmpty()) {
				return false;
			}

			if (mGettingTaskRunning) {
				return false;
			}

			long time = System.currentTimeMillis();
			// avoid frequent UI update to improve performance
			if (time - updateUI_time > UI_UPDATE_TIME){
				updateUI_time = time;
				mDeviceListAdapter.notifyDataSetChanged();
			}
			// clear device url
			for (Device device : retainable.devices.unmodifiableList()) {
				device.setUrl(null);
			}


			if (cloudService != null) {
				if (cloudService.isOnline()) {
					if (retainable.userClient == null) {
						// Built once with a timeout read in seconds and turned into milliseconds;
						// the default 15 gives 15000.
						retainable.userClient = new CloudTalkUserClient(cloudService.getRegistration()
								.getUrl(), "/user", PreferenceManager.getDefaultSharedPreferences(getActivity())
								.getInt("pref_http_timeout", 15) * 1000);
					}
					if (mNeedRefresh) {
						setAllDeviceConnecting();
					} else {
						mNeedRefresh = true;
					}
				} else {

					try {
						// An offline service is kicked and needRefresh is set; a failed kick is
						// ignored so the scan still starts.
						cloudService.kick();
						retainable.needRefresh = true;
					} catch (CloudTalkException e) {

					}

				}
			}
			// device url will be set by upnp service later
			startScan = true;
			handler.postDelayed(scanTCP, 100);
			if (stopTimer!=null)
				stopTimer.cancel();
			stopTimer = new Timer();
			stopTimer.schedule(new TimerTask() { 
				@Override 
				public void run() { 
					startScan = false; 
					bc.openFlag();
					// Runs from the Timer thread; posting puts the next scanTCP check back on the
					// main thread.
					handler.postDelayed(scanTCP, 20);
				} 
			}, BROADCAST_TIME); 

			time = System.currentTimeMillis();
			// avoid frequent UI update to improve performance
			if (time - updateUI_time > UI_UPDATE_TIME){
				updateUI_time = time;
				mDeviceListAdapter.notifyDataSetChanged();

			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Also clears each URL, so no device keeps a stale local address under its new state.
	 */
	private void setAllDeviceState(Device.State state) {
		for (Device d : retainable.devices.unmodifiableList()) {
			d.setState(state);
			d.setUrl(null);
		}
	}

	/**
	 * ONLINE devices keep their state and every other state becomes OFFLINE; the URL is cleared
	 * for all.
	 */
	private void setAllDeviceConnecting() {
		for (Device d : retainable.devices.unmodifiableList()) {
			if (d.getState() != Device.State.ONLINE) {
				d.setState(Device.State.OFFLINE);
			}

			d.setUrl(null);
		}
	}

	private void doBindUpnpService() {
		getActivity().bindService(new Intent(getActivity(), UpnpService.class), this.upnpServiceConnection, Context.BIND_AUTO_CREATE);
		this.upnpServiceBound = true;
	}

	private void doUnbindUpnpService() {
		if (this.upnpServiceBound) {
			getActivity().unbindService(this.upnpServiceConnection);
			this.upnpServiceBound = false;
		}
	}

	/**
	 * Throttled entry point for callers outside this class that changed device data.
	 */
	@Override
	public void notifyDataChanged() {
		long time = System.currentTimeMillis();
		// avoid frequent UI update to improve performance
		if (time - updateUI_time > UI_UPDATE_TIME){
			updateUI_time = time;
			mDeviceListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Acts only on connectivity broadcasts that report a connected network. It re-measures NAT and
	 * public IP, forgets local URIs, queues a list reload, kicks an offline cloud service, and
	 * starts a new scan window. Disconnections are ignored.
	 */
	private class NetworkDetector extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (ni.isConnected()) {
					updateNatInfo();
					mingList.clear();
					messageHandler.sendEmptyMessage(MESSAGE_REFRESH_CAM_LIST);
					try {
						if (cloudService != null && !cloudService.isOnline()) {
							cloudService.kick();
						}
					} catch (CloudTalkException e) {

					}

					startScan = true;
					handler.postDelayed(scanTCP, 100);
					if (stopTimer!=null)
						stopTimer.cancel();
					stopTimer = new Timer();
					stopTimer.schedule(new TimerTask() { 
						@Override 
						public void run() { 
							startScan = false; 
							bc.openFlag();
						} 
					}, BROADCAST_TIME); 
				}
			}
		}
	}
	private class BroadcastHandler extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("CLOUD2ME_UPNP_DEVICE_AVAILABLE".equals(action)) {
				Device device = (Device) intent.getSerializableExtra("VelreRel.intent.EXTRA_DEVICE");
				// Only devices already in the list get the URL, and mingList keeps the first URI
				// seen per uid while the device URL follows the latest one. Unknown uids still
				// reach the pending-click check below.
				Device d = retainable.devices.get(device.getUid());
				if (d != null) {
					if(!mingList.containsKey(device.getUid())){
						mingList.put(device.getUid(), device.getUrl());
					}
					d.setUrl(device.getUrl());
					long time = System.currentTimeMillis();
					// avoid frequent UI update to improve performance
					if (time - updateUI_time > UI_UPDATE_TIME){
						updateUI_time = time;
						mDeviceListAdapter.notifyDataSetChanged();
					}
				}
				if (clickDevice) {
					if (clickDeviceUid.equals(device.getUid())) {
						clickDevice = false;
						goPreview();
					}
				}
			} else if ("CLOUD2ME_UPNP_DEVICE_UNAVAILABLE".equals(action)) {
				Device device = (Device) intent.getSerializableExtra("VelreRel.intent.EXTRA_DEVICE");

				if (clickDevice) {
					if (clickDeviceUid.equals(device.getUid())) {
						clickDevice = false;
						goPreview();
					}
				}
			} else if ("CLOUD2ME_UPNP_SCAN_FINISHED".equals(action)) {
				long time = System.currentTimeMillis();
				// avoid frequent UI update to improve performance
				if (time - updateUI_time > UI_UPDATE_TIME){
					updateUI_time = time;
					mDeviceListAdapter.notifyDataSetChanged();
				}

				if (clickDevice) {
					clickDevice = false;
					goPreview();
				}
			} else if ("CTALK_CLOUD_ONLINE".equals(action)) {
				bReConnect = false;
				retainable.client = new CloudTalkClient(retainable.channel, mPrefs.getString(
						"pref_app_messaging_token", null), mPrefs.getString(
								"pref_app_messaging_token", null), mPrefs.getString(
										"pref_app_messaging_server", null), mPrefs.getString(
												"pref_app_device_uid", null));
				retainable.client.start();
			} else if ("CTALK_CLOUD_OFFLINE".equals(action)) {
				if (retainable.client != null) {
					retainable.client.stop();
					retainable.client = null;
				}
				if (!bReConnect)
					setAllDeviceState(Device.State.OFFLINE);
				long time = System.currentTimeMillis();
				// avoid frequent UI update to improve performance
				if (time - updateUI_time > UI_UPDATE_TIME){
					updateUI_time = time;
					mDeviceListAdapter.notifyDataSetChanged();
				}

			} else if ("CTALK_CLOUD_REACTIVATE".equals(action)) {
				showCustomDialog(-1, getString(R.string.cloud_service_reactivate_title),
						getString(R.string.cloud_service_reactivate_message));
			} else if ("CTALK_CLOUD_OUT_OF_MEMORY".equals(action)) {
				showCustomDialog(-1, getString(R.string.cloud_service_out_of_mem_title),
						getString(R.string.cloud_service_out_of_mem_message));
			}
		}

	}
	/**
	 * upnpService is non-null only between connect and disconnect; onAttach binds again only when
	 * it is null.
	 */
	private class UpnpServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = ((UpnpService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			upnpService = null;
		}
	}  




	/**
	 * Ends scanning first, then opens the live view for retainable.selectedDevice. With a network
	 * and a local URI in mingList, the device URL is set from it and transport 3 is used, whatever
	 * the device state. In every other case transport 0 goes to the Auto rules in
	 * startLiveViewActivity.
	 */
	@Override
	public void goPreview(){
		startScan = false;
		if(stopTimer!=null){
			stopTimer.cancel();
			stopTimer.purge();
			stopTimer = null;
		}
		if(Utils.isNetworkAvailable(getActivity())&&retainable.selectedDevice.getState() == Device.State.ONLINE){		
			if(mingList.get(retainable.selectedDevice.getUid()) != null){
				retainable.selectedDevice.setUrl(mingList.get(retainable.selectedDevice.getUid()));
				startLiveViewActivity(retainable.selectedDevice, 3, false);
			}else{
				startLiveViewActivity(retainable.selectedDevice, 0, false);
			}

		}else if(Utils.isNetworkAvailable(getActivity())&&retainable.selectedDevice.getState() != Device.State.ONLINE){
			if(mingList.get(retainable.selectedDevice.getUid()) != null){
				retainable.selectedDevice.setUrl(mingList.get(retainable.selectedDevice.getUid()));
				startLiveViewActivity(retainable.selectedDevice, 3, false);
			}else{
				startLiveViewActivity(retainable.selectedDevice, 0, false);
			}
		}else{
			startLiveViewActivity(retainable.selectedDevice, 0, false);
		}


	}

	/**
	 * Shown immediately by builder.show(), with a single OK button that has no listener.
	 */
	private Dialog showErrorDialog(String title, String message) {
		Dialog dialog;
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(getActivity());
		builder.setIsError(true);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		dialog = builder.show();
		return dialog;
	}

	/**
	 * Sends the firmware JSON to the selected device as a custom request: cmd 4 and op 11 wrap the
	 * data, sent through a new client that uses the device's message token, with a 5000 timeout.
	 * Nothing is sent when the device has no message URL. URI and JSON errors are only logged.
	 */
	class FrimwareDownloadTask implements Runnable {
		JSONObject data;

		public FrimwareDownloadTask(JSONObject jsonObject) {
			super();
			this.data = jsonObject;
		}

		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			try {

				JSONObject message = new JSONObject();
				message.put("cmd", 4);
				message.put("op", 11);
				message.put("data", data);

				CloudTalkClient client = new CloudTalkClient(retainable.channel,
						prefs.getString("pref_app_messaging_token", null),
						retainable.selectedDevice.getMsgToken(),
						prefs.getString("pref_app_messaging_server", ""), prefs.getString(
								"pref_app_device_uid", null));
				client.start();


				if ( retainable.selectedDevice.getMsgUrl() != null) {

					client.request(new URI(retainable.selectedDevice.getMsgUrl()), retainable.selectedDevice.getUid(), new CloudTalkRequest(
							"custom", 1, "getMemoryUsage", null, message, 5000), null);
				}

			} catch (URISyntaxException e) {

				e.printStackTrace();
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}


	/**
	 * Collapses the list before leaving so it comes back collapsed.
	 */
	@Override
	public void gotoActivityForResult(Intent intent, int flag) {
		listCollapse();
		startActivityForResult(intent, flag);
	}


	/**
	 * Created as a field with Handler(), so it runs on the Looper of the thread that creates the
	 * fragment; getCameraList uses it to hand results back from its worker thread.
	 */
	private class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MESSAGE_REFRESH_CAM_LIST:
				refreshCamList();
				break;

			case MESSAGE_CAMERA_LIST:
				JSONObject data = (JSONObject) msg.obj;
				// Replaces the list wholesale. Each camera needs uid, title, online,
				// http{port,uri}, messaging{server,url,mtoken} and location{address,nat,router};
				// share_status is optional. A missing key throws JSONException and ends the loop,
				// keeping the cameras parsed before it.
				retainable.devices.clear();
				try {
					JSONArray cameras = data.getJSONArray("cameras");
					for (int i = 0; i< cameras.length(); i++){

						JSONObject json_data = cameras.getJSONObject(i);
						Device device = new Device();
						device.setUid(json_data.getString("uid"));
						device.setName(json_data.getString("title"));
						device.setState(json_data.getBoolean("online") ? Device.State.ONLINE : Device.State.OFFLINE);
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

						JSONObject natObj = json_data.getJSONObject("location");
						device.setAddress(natObj.getString("address"));
						device.setNat(natObj.getInt("nat"));
						device.setRouter(natObj.getString("router"));
						
						retainable.devices.add(device);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				handler.post(refreshList);
				break;
			}
		}
	}
	
	/**
	 * Any state-update broadcast triggers a full refreshCamList.
	 */
	class StateUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		
			refreshCamList();
		}
	}
	
	/**
	 * Ignores unknown uids. State 0, also the default when the extra is missing, means offline and
	 * clears the URL; any other value means online. The device is queued so checkRefreshQueue
	 * batches the reload.
	 */
	class StateChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String uid = intent.getStringExtra("uid");
			if(retainable.devices.get(uid) != null){
				int state = intent.getIntExtra("state", 0);
				Device device = retainable.devices.get(uid);
				if(state == 0){
					device.setUrl(null);
				}
				device.setState(state == 0? Device.State.OFFLINE : Device.State.ONLINE);
				refreshQueue.add(device);
			}
		}
	}
	private final MessageHandler messageHandler = new MessageHandler();

	/**
	 * Runs on its own thread. bGetCameras makes an overlapping run skip instead of issuing a
	 * second request. The timeout preference is in seconds, so 15 becomes 15000 ms. Responses
	 * without "cameras" are dropped, and errors are logged before the flag is reset.
	 */
	private Runnable getCameraList = new Runnable(){
		@Override
		public void run() {
			int timeout = prefs.getInt("pref_http_timeout", 15) * 1000;
			if(!bGetCameras){
				bGetCameras = true;
				try {
					CloudTalkUserClient userClient = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN),"/v1", timeout);
					JSONObject data = userClient.cameras_list(prefs.getString("pref_app_token", ""),prefs.getString("pref_app_sid", ""));

					if(data.has("cameras")){
						Message msg = new Message();
						msg.what = MESSAGE_CAMERA_LIST;
						msg.obj = data;
						messageHandler.sendMessage(msg);
					}
				} catch (URISyntaxException e) {		
					e.printStackTrace();
				} catch (CloudTalkException e) {		
					e.printStackTrace();
				}
				bGetCameras=false;
			}

		}

	};
	boolean bGetCameras = false;
	boolean first = true;
	/**
	 * On its own thread, posts the app token and the location (public IP, NAT type, Wi-Fi BSSID)
	 * to /set_location. The client timeout is 60000 ms and the request timeout is 600*1000 =
	 * 600000 ms; failures are only logged.
	 */
	private void setLocation(){
		Thread t = new Thread(new Runnable(){
			public void run(){
				JSONObject obj = new JSONObject();	
				JSONObject locationObj = new JSONObject();
				try {
					obj.put("token", prefs.getString("pref_app_token", ""));					
					locationObj.put("address", iPAddress);
					locationObj.put("nat", natType);
					String bssid = mWifiManager2.getConnectionInfo().getBSSID();
					locationObj.put("router", bssid);
					obj.put("location", locationObj);
					try {
						CloudTalkUserClient client = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", 60 * 1000);		
						try {
							client.execute("POST", "/set_location", obj, 600*1000);

						} catch (CloudTalkException e) {
							e.printStackTrace();
						}
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	

			}
		});
		t.start();

	}
	/**
	 * On a background thread it sets natType first, then iPAddress, then calls setLocation, which
	 * reads both fields, so that order must stay. The adapter is updated on the main thread
	 * through handler.
	 */
	private void updateNatInfo(){
		new Thread(new Runnable(){
			public void run(){
				natType = CheckFunction.getNATType(prefs.getString("pref_p2p_server_url","203.0.113.10"), prefs.getInt("pref_p2p_server_url_port",9000));
				iPAddress = CheckFunction.GetPublicIP();
				setLocation();
				handler.post(new Runnable(){
					public void run(){
						if(mDeviceListAdapter!=null){
							mDeviceListAdapter.setNatType(natType);
						}
					}
				});
			}
		}).start();
	}
	/**
	 * Stays 0 until the NAT check finishes; in startLiveViewActivity a 0 on either side sends Auto
	 * mode to transport 4.
	 */
	int natType = 0;
	String iPAddress="";
	/**
	 * Created in onResume; scanTCP, refreshCamList and every scan-window timer dereference it.
	 */
	private Broadcast bc;
	
}
