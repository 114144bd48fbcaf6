package com.VelreRel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.VelreRel.Retainable;
import com.VelreRel.android.Device;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.VelreRel.device.DeviceUIController;
import com.renvidex.R;

/**
 * The cameras of a Retainable for DeviceListFragment and ShareCameraFragment: one group per
 * device, in the order of retainable.devices (the fragments look the tapped group up by that
 * index), showing its name, whether it is online and the LAN address discovery found it at.
 * The fragments consume group taps, so the groups have no children.
 */
public class DeviceListAdapter extends BaseExpandableListAdapter {
    private DeviceUIController mController;
    private Retainable mRetainable;
    private ExpandableListView mListView;
    private LayoutInflater mInflater;
    /**
     * True for the user's own cameras, false for cameras shared with the user.
     */
    private boolean mOwn;
    private int mNatType;
    private BroadcastReceiverChannel mChannel;

    public DeviceListAdapter(DeviceUIController controller, Retainable retainable,
            ExpandableListView listView, boolean own) {
        mController = controller;
        mRetainable = retainable;
        mListView = listView;
        mOwn = own;
        Context context = controller.getSelfContext();
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The phone's NAT type, as the fragment last measured it.
     */
    public void setNatType(int natType) {
        mNatType = natType;
    }

    /**
     * The channel that carries the cameras' cloud replies.
     */
    public void setChannel(BroadcastReceiverChannel channel) {
        mChannel = channel;
    }

    @Override
    public int getGroupCount() {
        return mRetainable.devices.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    @Override
    public Device getGroup(int groupPosition) {
        return mRetainable.devices.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.device_list_group_adapter, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.device_list_group_name);
            holder.state = (TextView) convertView.findViewById(R.id.device_list_group_state);
            holder.address = (TextView) convertView.findViewById(R.id.device_list_group_address);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Device device = getGroup(groupPosition);
        holder.name.setText(device.getName());
        holder.state.setText(device.getState() == Device.State.ONLINE
                ? R.string.device_state_online : R.string.device_state_offline);
        // The address LAN discovery found the camera at, if it did.
        if (device.getUrl() != null) {
            holder.address.setText(device.getUrl().getHost() + ":" + device.getUrl().getPort());
            holder.address.setVisibility(View.VISIBLE);
        } else {
            holder.address.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    class ViewHolder {
        TextView name;
        TextView state;
        TextView address;
    }
}
