/*
 * Turns Android broadcasts into CloudTalk channel messages. A broadcast whose action is
 * "CTALK_CLOUD_MESSAGE" has its addresses, MIME type and payload read from the intent extras, and
 * the payload is passed to every registered listener. Listeners are added and removed at any time
 * through addListener and removeListener, and the callback accessors keep no state.
 */
package com.VelreRel.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarotec.cloudtalk.channel.CloudConnectionCallback;
import com.quarotec.cloudtalk.channel.CloudTalkChannel;
import com.quarotec.cloudtalk.channel.CloudTalkChannelListener;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastReceiverChannel extends BroadcastReceiver implements
        CloudTalkChannel {
    protected Logger log = LoggerFactory.getLogger(getClass());

    // Clients add and remove themselves from worker threads while broadcasts are dispatched on the
    // main thread, so the list is copied on write.
    private final List<CloudTalkChannelListener> listeners = new CopyOnWriteArrayList<CloudTalkChannelListener>();

    @Override
    public CloudConnectionCallback getCallback() {
        // No connection callback is kept: this always returns null, and setCallback ignores its
        // argument.
        return null;
    }

    @Override
    public void setCallback(CloudConnectionCallback conn) {
    }

    @Override
    public void addListener(CloudTalkChannelListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(CloudTalkChannelListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored without notice.
        if ("CTALK_CLOUD_MESSAGE".equals(intent.getAction())) {
            InetAddress sourceAddress = (InetAddress) intent
                    .getSerializableExtra("CTALK_MESSAGE_SOURCE_ADDRESS");
            InetAddress publicAddress = (InetAddress) intent
                    .getSerializableExtra("CTALK_MESSAGE_PUBLIC_ADDRESS");
            String mimeType = intent.getStringExtra("CTALK_MESSAGE_MIME_TYPE");
            byte[] bytes = (byte[]) intent.getSerializableExtra("CTALK_MESSAGE_BYTE_ARRAY");
            
            // dispatch the message
            for (CloudTalkChannelListener listener : listeners) {
                // Each listener gets its own ByteBuffer.wrap of the same array, so one listener
                // reading its buffer does not move another's position. Edits to the bytes,
                // however, are seen by all of them.
                log.warn("Dispatching " + bytes.length + " bytes message of type '" + mimeType + "': " + listener);
                // The channel passes itself as the source, and the int and both long arguments are
                // always zero.
                listener.onMessageReceived(this, 0, sourceAddress, publicAddress, 0L, mimeType, 0L, ByteBuffer.wrap(bytes));
            }
        }
    }

}
