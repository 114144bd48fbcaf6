/*
 * Groups one device's controller, address as string and URI, CloudTalk transport, client and
 * access interface in public fields. Only channel is final and created with the object; the other
 * fields stay null until a caller assigns them.
 */
package com.VelreRel.device;

import com.VelreRel.android.Device;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.VelreRel.android.util.DeviceController;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.client.CloudTalkAccessInterface;
import com.quarotec.cloudtalk.client.CloudTalkTransport;

import java.net.URI;

public class DetailRetainable {

    public DeviceController controller;

    public Device device;

    public String uri;

    public URI url;

    public CloudTalkTransport transport;

    public final BroadcastReceiverChannel channel = new BroadcastReceiverChannel();

    public CloudTalkClient client;

    public CloudTalkAccessInterface deviceAccess;

}
