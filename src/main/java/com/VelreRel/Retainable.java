/*
 * Holds the device state shared by a device UI controller: the CloudTalk clients, master URL,
 * selected device, pending device ids, refresh and dialog flags, and the active device list. Both
 * constructors take the context from the controller and get the AccUtil instance for it. The
 * one-argument constructor points devices at personalDevices, and the other uses the DeviceContext
 * it is given. saveDevices writes the active list to app storage.
 */
package com.VelreRel;

import android.content.Context;

import com.VelreRel.android.Device;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.VelreRel.device.DeviceContext;
import com.VelreRel.device.DeviceUIController;
import com.VelreRel.utils.AccUtil;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;

import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class Retainable {
	public static final int DEVICE_MODE_PRIVATE = 1;
    public static final int DEVICE_MODE_PUBLIC = 2;
    
    public final BroadcastReceiverChannel              channel = new BroadcastReceiverChannel();
    
	public CloudTalkUserClient userClient;
    public CloudTalkClient client;
    public URI masterUrl;
    private Context mContext;
    private AccUtil mAccUtil;
    
    public Device selectedDevice;
    public final List<String> pendingAddDevices = new ArrayList<String>();
    public final DeviceContext personalDevices = new DeviceContext();
    
    public DeviceContext devices;
    public boolean needRefresh = true;
    public boolean activityResultPending = false;
    public boolean searchPromptDismissed = false;
    DeviceUIController mUiController;
    
	public Retainable(DeviceUIController controller) {
	    mUiController = controller;
	    mContext = mUiController.getSelfContext();
	    mAccUtil = AccUtil.getInstance(mContext);
	    // devices and personalDevices are then the same object, so changes made through either one
	    // show in both.
	    this.devices = personalDevices;
	}
	
	public Retainable(DeviceUIController controller,DeviceContext deviceCtx) {
	    mUiController = controller;
	    mContext = mUiController.getSelfContext();
	    mAccUtil = AccUtil.getInstance(mContext);
	    this.devices = deviceCtx;
	}
	
	public synchronized void saveDevices() {
	    try {
	        Device[] arry = this.devices.toArray();
	        // The file name ends with the account's QID, so each account keeps its own saved list.
	        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file. Any failure is
	        // ignored, and the caller gets no sign of it.
	        ObjectOutputStream out = new ObjectOutputStream(mContext.openFileOutput(
	                "[" + Device.class.getName()+mAccUtil.getQID(), 0));
	        out.writeObject(arry);
	        out.close();
	    } catch (Exception e) {
	    }
	}
}
