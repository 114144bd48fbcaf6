/*
 * Holds the personal and public device lists and the cloud clients for a device screen, and runs
 * the network work that fills those lists and updates each device's state. The devices reference
 * points at one list, chosen by mode or passed to the constructor, and every lookup, insert and
 * save goes through it. Refreshing resolves access interfaces through the user client, groups
 * devices by transport URL and sends one /resolve request per host on its own AsyncTask, setting
 * online state and last-online time before asking the UI controller to redraw. Claiming a queued
 * UID goes through addPendingDevice, which drops one queue entry per pass; results in the personal
 * mode are written to a private file by saveDevices. Background bodies change the shared
 * DeviceContext from worker threads, while the AsyncTask pre and post callbacks run on the main
 * thread.
 */
package com.VelreRel.device;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.VelreRel.android.Device;
import com.VelreRel.android.service.CloudTalkService;
import com.VelreRel.android.service.UpnpService;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.VelreRel.android.util.DeviceController;
import com.VelreRel.utils.AccUtil;
import com.renvidex.Const;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkHttpException;
import com.quarotec.cloudtalk.client.CloudTalkAccessInterface;
import com.quarotec.cloudtalk.client.CloudTalkBulkResult;
import com.quarotec.cloudtalk.client.CloudTalkDevice;
import com.quarotec.cloudtalk.client.CloudTalkJsonClient;
import com.quarotec.cloudtalk.client.CloudTalkTransport;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import com.quarotec.cloudtalk.util.UrlQueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Retainable{
	public static final String[] Public_UID = {
		"36099990191",
		 "AAINAMLF",
	};

	private static final String TAG = Retainable.class.getSimpleName();

	public final BroadcastReceiverChannel channel = new BroadcastReceiverChannel();
	/**
	 * Queue of UIDs waiting to be claimed. addPendingDevice only ever reads index 0, and each
	 * entry is removed in one of three ways: when it is already listed, after a successful claim
	 * (removed by value), or in onDeviceNotVerified.
	 */
	public final List<String> pendingAddDevices = new ArrayList<String>();
	public final DeviceContext personalDevices = new DeviceContext();
	public final DeviceContext publicDevices = new DeviceContext();

    /**
     * The list in use. Switching the mode repoints it, so calls made later read and write the
     * other list; the second constructor can point it at a context that is neither of the two
     * final fields.
     */
    public DeviceContext devices;
    public Device selectedDevice;
    public URI masterUrl;
    public CloudTalkUserClient userClient;
    public CloudTalkClient client;
    /**
     * Starts true and is cleared only after refreshDeviceList finds at least one host and has
     * started the per-host refresh tasks, not after those tasks finish.
     */
    public boolean needRefresh = true;
    public boolean activityResultPending = false;
    public boolean searchPromptDismissed = false;

    private Looper mLooper;
    private Context mContext;
    private UpnpService mUpnpService;
    private AccUtil mAccUtil;
    private SharedPreferences mPrefs;
    DeviceUIController mUiController;

	/**
	 * The default of 1 equals DEVICE_MODE_PRIVATE, so saveDevices writes the list until a mode is
	 * set. The second constructor leaves this value at private even when it is given some other
	 * device context.
	 */
	private int deviceMode = 1;
	public static final int DEVICE_MODE_PRIVATE = 1;
	public static final int DEVICE_MODE_PUBLIC = 2;

	public Retainable(DeviceUIController uiController) {
		mUiController = uiController;
		mContext = uiController.getSelfContext();
		// The main looper is captured once and handed to every DeviceController this class builds.
		mLooper = mContext.getMainLooper();
		mAccUtil = AccUtil.getInstance(mContext);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		devices = personalDevices;
	}

	public Retainable(DeviceUIController uiController, DeviceContext deviceContext) {
		mUiController = uiController;
		mContext = uiController.getSelfContext();
		mLooper = mContext.getMainLooper();
		mAccUtil = AccUtil.getInstance(mContext);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		devices = deviceContext;
	}

	/**
	 * Only 2 selects the public list; any other value selects the personal one, but the raw value
	 * is stored. For example, mode 3 uses personal devices, yet saveDevices, which checks for 1,
	 * would not write them.
	 */
	public void setDeviceMode(int mode) {
		deviceMode = mode;
		if (mode == DEVICE_MODE_PUBLIC) {
			devices = publicDevices;
		} else {
			devices = personalDevices;
		}
	}

	public int getDeviceMode() {
		return deviceMode;
	}

	public void setUpnpService(UpnpService upnpService) {
		this.mUpnpService = upnpService;
	}

	/**
	 * Linear scan of the current list by exact UID match. An empty list, or a uid that matches no
	 * entry, gives false.
	 */
	public boolean isUidExist(final String uid) {
	    boolean result = false;
	    for (Device device : devices.unmodifiableList()) {
	        if (device.getUid().equals(uid)) {
	            result = true;
	            break;
	        }
	    }
	    return result;
	}

	/**
	 * Returns null when the device cannot be reached yet. A device that is unknown or has no URL
	 * needs both a live client and a known access interface, while a listed device with a URL gets
	 * a controller even when no access interface is found. If anything throws, the catch builds a
	 * bare controller instead.
	 */
	public DeviceController createDeviceController(String uid) {
	    DeviceController controller = null;
        try {
            Device device = null;
            CloudTalkAccessInterface access = null;

            device = devices.get(uid);
            if (device == null) {
                Log.w(TAG, "No such device: " + uid);
            } else {
                access = devices.getAccessInterface(uid);
                if (access == null) {
                    Log.w(TAG, "Don't know how to access device: " + uid);
                }
            }

            // Example: a device that is listed but has no URL, with client set and access known,
            // passes through to the constructor. The same device with client still null returns
            // null with "Not yet online."
            if (device == null || device.getUrl() == null) {
                if (this.client == null) {
                    Log.e(TAG, "Not yet online.");
                    return null;
                } else if (access == null) {
                    Log.w(TAG, "Don't know how to access device: " + uid);
                    return null;
                }
            }

            controller = new DeviceController(mLooper, device, this.client, access);
        } catch (Exception e) {
            // Fallback path: a Device carrying only the UID, the stored access interface (which
            // may be null), and, when the CloudTalkService has a registration transport, a private
            // client started before the controller is built.
            try {
                DetailRetainable retainable = new DetailRetainable();

        		Device device = new Device();
        		device.setUid(uid);
        		retainable.device = device;

        		retainable.deviceAccess = devices.getAccessInterface(device.getUid());
        		if (retainable.deviceAccess == null) {
        			Log.e(TAG, "Missing device access.");
        		}

                CloudTalkService service = mUiController.getCloudTalkService();
                if (service != null && service.getRegistration() != null) {
                    retainable.transport = service.getRegistration().getTransport();
                }

     		   if (retainable.transport != null) {
     		       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
     		       retainable.client = new CloudTalkClient(retainable.channel,
     		               prefs.getString("pref_app_messaging_token", ""),
     		               device.getMsgToken(), device.getMsgServer(),
     		               prefs.getString("pref_app_device_uid", null));
     		       // The client is started before it is handed to the controller. Without a
     		       // transport, retainable.client is left as it was, and that value goes to the
     		       // controller.
     		       retainable.client.start();
     		   }

               controller = new DeviceController(mLooper, retainable.device, retainable.client, retainable.deviceAccess);
            } catch (Exception e1) {
                Log.e(TAG, "Failed to create device controller: " + uid, e);
            }
        }

        return controller;
	}

	public void addPendingDevice() {
	    if (pendingAddDevices.size() > 0) {
	        final String uid = pendingAddDevices.get(0);
	        final Device device = devices.get(uid);
	        if (device != null) {
				// The UID is already listed, so the user only sees a dialog built from the device
				// label. The entry is dropped and the method recurses, so a run of known UIDs is
				// cleared in one call and the first unknown one starts a claim.
				mUiController.showCustomDialog(-1, getString(2131362123),
						getString(2131362124, device.getLabel()));
	            pendingAddDevices.remove(0);
	            addPendingDevice();
	        } else {
	            final CloudTalkUserClient userClient = this.userClient;
	            ConnectivityManager connectivity = (ConnectivityManager)
	                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo network = connectivity.getActiveNetworkInfo();
	            // With no user client or no connected network, the claim is not tried and the UID
	            // is added as a bare device through onDeviceNotVerified.
	            if (userClient == null || network == null || !network.isConnectedOrConnecting()) {
	                onDeviceNotVerified(); return;
	            }

	            new AsyncTask<Void, Void, Exception>() {
	                private Dialog waitingDialog;
	                private Device device;

	                protected void onPreExecute() {
	                    // The waiting dialog is shown before the background work and dismissed in
	                    // onPostExecute on both the success and the error path.
	                    waitingDialog = showDialog(101);
	                }

	                protected Exception doInBackground(Void... args) {
	                    Exception result = null; try {
	                        final String appToken = mPrefs.getString("pref_app_token", null);

	                        // Device info is looked up with the app token from preferences and two
	                        // Base64-encoded account values. A null result leaves device null,
	                        // which onPostExecute treats as not verified.
	                        CloudTalkDevice deviceInfo = userClient.getDeviceInfo(Const.APPID, appToken, uid, mAccUtil.getACSToken(),
	                                new String(Base64.encode(mAccUtil.getQ().getBytes(), 10)),
	                                new String(Base64.encode(mAccUtil.getT().getBytes(), 10)),
	                                "mpc_ipcam_and");
	                        if (deviceInfo != null) {
	                            device = new Device();
	                            device.setUid(deviceInfo.getUid());
	                            device.setType(deviceInfo.getType());
	                            device.setBrand(deviceInfo.getBrand());
	                            device.setModel(deviceInfo.getModel());
	                            device.setSerial(deviceInfo.getSerial());
	                        }

	                        // Resolves every access interface for this app token, keeps the one
	                        // for the claimed UID in the device context, then refreshDevice
	                        // fetches that device's online state synchronously on this worker
	                        // thread.
	                        final Map<String, CloudTalkBulkResult<CloudTalkAccessInterface>> results = userClient.resolve(Const.APPID,
	                                appToken, null, mPrefs.getString("pref_app_post_id", null));
	                        final CloudTalkAccessInterface access = results.get(device.getUid()).get();

	                        devices.put(device.getUid(), access);
	                        refreshDevice(device, access.getCloudTransport());

	                        // The display name comes from the first entry in the preference
	                        // "devices" array whose uid matches. If there is no match, the name
	                        // stays as it was.
	                        final JSONObject preference = userClient.getPreference(Const.APPID, appToken);
	                        if (preference != null) {
	                            final JSONArray devices = preference.optJSONArray("devices");
	                            if (devices != null) {
	                                for (int i = 0; i < devices.length(); ++i) {
	                                    final JSONObject elem = devices.getJSONObject(i);
	                                    if (device.getUid().equals(elem.getString("uid"))) {
	                                        device.setName(elem.optString("name", null));
	                                        break;
	                                    }
	                                }
	                            }
	                        }
	                    } catch (Exception e) {
	                        result = e;

	                        Log.e(TAG, "Failed to claim device: " + uid, e);
	                    }

	                    return result;
	                }

	                protected void onPostExecute(Exception error) {
	                    waitingDialog.dismiss();

	                    // There are three outcomes. An error or no device info both go to
	                    // onDeviceNotVerified; otherwise the UID is removed by value, the device
	                    // is added and saved only if it is not yet listed, and a scan follows.
	                    if (error == null) {
	                        if (device == null) {
	                            onDeviceNotVerified();
	                        } else {
	                            pendingAddDevices.remove(uid);
	                            if (!isUidExist(device.getUid())) {
	                                devices.add(device);
	                                notifyDataChanged();
	                                saveDevices();
	                            }

	                            if (mUpnpService != null) {
	                                mUpnpService.scan(5);
	                            }
	                        }
	                    } else {
	                    	if (error instanceof CloudTalkHttpException) {

	                    	}
	                        onDeviceNotVerified();
	                    }
	                }
	            }.execute(new Void[] {null, null});
	        }
	    }
	}

	/**
	 * Runs on an AsyncTask. The background part refreshes access interfaces from the master and
	 * builds two maps; the UI part either marks every device offline or starts one refresh task
	 * per host.
	 */
	public void refreshDeviceList(final CloudTalkUserClient userClient) {
		new AsyncTask<Void, Void, Boolean>() {
             private TreeMap<URI, List<Device>> hosts = new TreeMap<URI, List<Device>>();
             private TreeMap<String, CloudTalkTransport> transports = new TreeMap<String, CloudTalkTransport>();

             protected void onPreExecute() {
             }

             protected Boolean doInBackground(Void... args) {
                 try {
                     resolveDevicesFromMaster(userClient);

                     // Errors are caught per device so one failure does not stop the loop. A
                     // device with no access interface is marked OFFLINE and left out of both
                     // maps.
                     for (Device device : devices.unmodifiableList()) {
                         try {
    	                     final CloudTalkAccessInterface deviceAccess = devices.getAccessInterface(device.getUid());
    	                     if (deviceAccess == null) {
    	                         Log.w(TAG, "Don't know how to access: " + device.getUid());
    	                         device.setState(Device.State.OFFLINE); continue;
    	                     }

    	                     final CloudTalkTransport transport = deviceAccess.getCloudTransport();
    	                     transports.put(device.getUid(), transport);

                             // Groups devices by transport URL. For example, two devices on host A
                             // and one on host B give two entries, so doRefreshTask sends two POST
                             // requests instead of three GET requests.
                             List<Device> hostedDevices = hosts.get(transport.getUrl());
                             if (hostedDevices == null) {
                                 hostedDevices = new ArrayList<Device>();
                                 hosts.put(transport.getUrl(), hostedDevices);
                             }

                             hostedDevices.add(device);
                         } catch (Exception e) {
                             Log.e(TAG, "Failed to resolve device: " + device.getUid(), e);
                         }
                     }

                     // No reachable host counts as failure, so onPostExecute marks every device in
                     // the list OFFLINE and redraws.
                     if (hosts.size() <= 0) {
                         Log.e(TAG, "No device to refresh."); return false;
                     } else {
                    	 return true;
                     }
                 } catch (Exception e) {
                     Log.e(TAG, "Failed to refresh devices.", e);
                     return false;
                 }
             }

             protected void onPostExecute(Boolean result) {
            	 if (!result) {
            		 for (Device d : Retainable.this.devices.unmodifiableList()) {
            			 d.setState(Device.State.OFFLINE);
            		 }
            		 mUiController.notifyDataChanged();
            		 return;
            	 }
                 doRefreshTask(hosts, transports);
                 needRefresh = false;
             }
        }.execute(new Void[] {null, null});
	}

	/* begin private methods */

	private void doRefreshTask(final TreeMap<URI, List<Device>> deviceItems,
			final TreeMap<String, CloudTalkTransport> transports) {
     // Each host gets its own AsyncTask, so one host failing does not block the others. Every task
     // redraws when it finishes, whether it succeeded or not.
     for (final Map.Entry<URI, List<Device>> entry : deviceItems.entrySet()) {
         new AsyncTask<Void, Void, Boolean>() {
             protected void onPreExecute() {
             }

             protected Boolean doInBackground(Void... args) {
                 try {
                     refreshDevices(entry.getKey(), entry.getValue(), transports);
                 } catch (Exception e) {
                     Log.w(TAG, "Failed to refresh devices.", e);
                     for (Device device : entry.getValue()) {
                         // When a host's batch fails, each of its devices gets the exception
                         // stored in the device context.
                         devices.put(device.getUid(), e);
                     }
                     return false;
                 }

                 return true;
             }

             protected void onPostExecute(Boolean result) {
                 super.onPostExecute(result);
                 mUiController.notifyDataChanged();
             }
         }.execute(new Void[] {});
     }
	}

	private void refreshDevice(final Device device, final CloudTalkTransport transport) throws Exception {
	    Log.w(TAG, "Refreshing: " + device.getUid());
        // The preference is in seconds and defaults to 15, so the timeout is 15000 ms.
        final int timeout = 1000 * mPrefs.getInt("pref_http_timeout", 15);
        final CloudTalkJsonClient jsonClient = new CloudTalkJsonClient(transport.getUrl());
        // Single-device form of the refresh: GET /resolve with the transport UID as the query
        // parameter. The response must carry "online" and "lastOnline", or getBoolean or getLong
        // throws to the caller.
        final JSONObject response = jsonClient.execute("GET",
                UrlQueryBuilder.create().add("uid", transport.getUid()).build("/resolve"),
                null, timeout);

        device.setState(response.getBoolean("online") ? Device.State.ONLINE : Device.State.OFFLINE);
        device.setLastOnline(response.getLong("lastOnline"));

        // Capabilities are requested only while the device has none. The request is asynchronous,
        // so they arrive after this method returns.
        if (device.hasNoCapability()) {
            getDeviceCapabilities(device);
        }
	}

	/**
	 * Runs on a worker thread. It first fills in missing type info, then sends one POST /resolve
	 * for every device on this host and applies each entry of the response.
	 */
	private void refreshDevices(final URI url, final List<Device> items, TreeMap<String, CloudTalkTransport> transports) throws Exception {
         Log.w(TAG, "Refreshing " + items.size() + " devices: " + url);

        boolean changed = false;
        for (Device device : items) {
            // A device with no type gets its info fetched here. changed is set even when the
            // lookup returns null, so the list is saved once after the loop whenever any device
            // lacked a type.
            if (device.getType() == null) {
            	final String appToken = mPrefs.getString("pref_app_token", null);
                CloudTalkDevice deviceInfo = userClient.getDeviceInfo(Const.APPID, appToken, device.getUid(), mAccUtil.getACSToken(),
                        new String(Base64.encode(mAccUtil.getQ().getBytes(), 10)),
                        new String(Base64.encode(mAccUtil.getT().getBytes(), 10)),
                        "mpc_ipcam_and");
                if (deviceInfo != null) {
                    device.setType(deviceInfo.getType());
                    device.setBrand(deviceInfo.getBrand());
                    device.setModel(deviceInfo.getModel());
                    device.setSerial(deviceInfo.getSerial());
                }

                changed = true;
            }
        }

        if (changed) {
            saveDevices();
        }

            final CloudTalkJsonClient jsonClient = new CloudTalkJsonClient(url);
            // The request body is {"devices":[{"uid":...}]} built from transport UIDs, not device
            // UIDs. deviceModels maps each transport UID back to its Device, because the response
            // is keyed the same way.
            JSONArray deviceArray = new JSONArray();
            HashMap<String, Device> deviceModels = new HashMap<String, Device>(items.size());
            for (Device device : items) {
                CloudTalkTransport transport = transports.get(device.getUid());
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("uid", transport.getUid());
                deviceArray.put(jsonItem);
                deviceModels.put(transport.getUid(), device);
            }

            JSONObject requestBody = new JSONObject();
            requestBody.put("devices", deviceArray);

            int timeout = 1000 * mPrefs.getInt("pref_http_timeout", 15);

            JSONObject response = jsonClient.execute("POST", "/resolve",
                    requestBody, timeout);

            deviceArray = response.getJSONArray("devices");
            for (int i = 0; i < deviceArray.length(); ++i) {
                JSONObject jsonItem = deviceArray.getJSONObject(i);

                String uid = jsonItem.getString("uid");
                JSONObject error = jsonItem.optJSONObject("error");

                // The response uid is a transport UID. Storing it against the device UID links the
                // two in the device context.
                Device device = deviceModels.get(uid);
                devices.put(device.getUid(), uid);
                // A per-device error entry becomes a CloudTalkHttpException built from its code
                // and reason, stored for that device, and the device is marked OFFLINE.
                if (error != null) {
                    devices.put(device.getUid(), new CloudTalkHttpException(error.getInt("code"),
                            error.getString("reason")));

                    device.setState(Device.State.OFFLINE);
                } else {
                    device.setState(jsonItem.getBoolean("online") ? Device.State.ONLINE : Device.State.OFFLINE);
                    device.setLastOnline(jsonItem.getLong("lastOnline"));

                    if (device.hasNoCapability()) {
                        getDeviceCapabilities(device);
                    }
                }
            }
	}

	/**
	 * Resolves access interfaces for every device of this app token; the set of keys comes from
	 * the server. A failed entry gets a null access interface plus its exception, so it is not
	 * left with an older interface.
	 */
	public void resolveDevice(final CloudTalkUserClient client, final String uid) throws Exception {
        final String appToken = mPrefs.getString("pref_app_token", null);
        final Map<String, CloudTalkBulkResult<CloudTalkAccessInterface>> results = client.resolve(Const.APPID,
                appToken, null, mPrefs.getString("pref_app_post_id", null));

        for (Map.Entry<String, CloudTalkBulkResult<CloudTalkAccessInterface>> entry : results.entrySet()) {
            try {
                devices.put(entry.getKey(), entry.getValue().get());
            } catch (Exception e) {
                devices.put(entry.getKey(), (CloudTalkAccessInterface) null);
                devices.put(entry.getKey(), e); continue;
            }
        }
    }

	/**
	 * Same resolution as resolveDevice, called from refreshDeviceList's background task, so the
	 * device context is updated off the main thread.
	 */
	private void resolveDevicesFromMaster(CloudTalkUserClient client) throws Exception {
		final String appToken = mPrefs.getString("pref_app_token", null);
         final Map<String, CloudTalkBulkResult<CloudTalkAccessInterface>> results = client.resolve(Const.APPID,
                 appToken, null, mPrefs.getString("pref_app_post_id", null));

         for (final Map.Entry<String, CloudTalkBulkResult<CloudTalkAccessInterface>> entry : results.entrySet()) {
             try {
                 devices.put(entry.getKey(), entry.getValue().get());
             } catch (Exception e) {
                 devices.put(entry.getKey(), (CloudTalkAccessInterface) null);
                 devices.put(entry.getKey(), e); continue;
             }
         }
	}

	/**
	 * Asks the device for its capabilities and returns at once. The callback adds each key/target
	 * pair from the "capabilities" object, whose values are arrays, and saves the list after all
	 * pairs are added.
	 */
	private void getDeviceCapabilities(final Device device) {
        final DeviceController controller = createDeviceController(device.getUid());
        if (controller == null) {
             Log.e(TAG, "Unable to create device controller.");
        } else {
           controller.execute("system", "getCapabilities", new JSONObject(), 5, new DeviceController.Callback() {
               public void onResponse(String namespace, String command, JSONObject payload) {
                   try {
                      final JSONObject capabilities = payload.getJSONObject("capabilities");
                      for (@SuppressWarnings("unchecked")
                    Iterator<String> iter = capabilities.keys(); iter.hasNext();) {
                          String key = iter.next();

                           final JSONArray accepts = capabilities.getJSONArray(key);
                           for (int i = 0; i < accepts.length(); ++i) {
                               String target = accepts.getString(i);

                               Log.w(TAG, "Adding capability: " + key + "/" + target);
                               device.addCapability(key, target);
                           }
                       }

                       saveDevices();
                   } catch (Exception e) {
                       Log.e(TAG, "Failed to process device capabilties: " + device.getUid(), e);
                   }
               }

               public void onError(String namespace, String command, Throwable exception) {
                   Log.e(TAG, "Failed to get device capabilities: " + device.getUid(), exception);
               }
         });
      }
	}

	/**
	 * synchronized because it is called from worker threads and from the main thread. It writes
	 * only in private mode; the file name includes the account QID, so each account has its own
	 * file, which is replaced with the whole current array.
	 */
	public synchronized void saveDevices() {
	    if (deviceMode == DEVICE_MODE_PRIVATE) {
            try {
                Device[] deviceArray = devices.toArray();
                ObjectOutputStream outStream = new ObjectOutputStream(mContext.
                        openFileOutput("[" + Device.class.getName() + mAccUtil.getQID(), 0));
                outStream.writeObject(deviceArray);
                outStream.close();
            } catch (Exception e) {
            }
	    }
	}

	/**
	 * Takes the head of the queue and adds a bare Device with only its UID, unless that UID is
	 * already listed, so the user still sees an entry for it.
	 */
	private void onDeviceNotVerified() {
        final String uid = pendingAddDevices.remove(0);
        Device device = new Device();
        device.setUid(uid);
        if (!isUidExist(uid)) {
            devices.add(device);
            notifyDataChanged();
            saveDevices();
        }
	}

	private String getString(int resId) {
		return mContext.getString(resId);
	}

	/**
	 * The format string comes from resources and is filled with String.format in the default
	 * locale.
	 */
	private String getString(int resId, Object... args) {
		return String.format(mContext.getString(resId), args);
	}

	/**
	 * Shows the dialog with this id and a null title and message; the UI controller returns it so
	 * the caller can dismiss it.
	 */
	private Dialog showDialog(int id) {
		return mUiController.showCustomDialog(id, null, null);
	}

	private void notifyDataChanged() {
		mUiController.notifyDataChanged();
	}
}
