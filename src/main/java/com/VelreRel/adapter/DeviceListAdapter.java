package com.VelreRel.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.CamAlertDialog;
import com.VelreRel.CameraHistoryActivity;
import com.VelreRel.SettingItemActivity;
import com.VelreRel.RecordDialog;
import com.VelreRel.Retainable;
import com.VelreRel.ShareDialog;
import com.VelreRel.android.Device;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.VelreRel.device.DeviceUIController;
import com.VelreRel.sys.TaskExecutor;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import com.renvidex.Const;
import com.renvidex.R;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The cameras of a Retainable for DeviceListFragment and ShareCameraFragment: one group per
 * device, in the order of retainable.devices (the fragments look the tapped group up by that
 * index), showing its name, whether it is online and the LAN address discovery found it at.
 * The fragments consume group taps (live view), so a group opens through its expand control;
 * its one child row holds the camera's actions, which handle their own clicks.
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
    private Context mContext;
    private SharedPreferences mPrefs;

    public DeviceListAdapter(DeviceUIController controller, Retainable retainable,
            ExpandableListView listView, boolean own) {
        mController = controller;
        mRetainable = retainable;
        mListView = listView;
        mOwn = own;
        mContext = controller.getSelfContext();
        mInflater = LayoutInflater.from(mContext);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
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
        return 1;
    }

    @Override
    public Device getGroup(int groupPosition) {
        return mRetainable.devices.get(groupPosition);
    }

    @Override
    public Device getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition);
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
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.device_list_group_adapter, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.device_list_group_name);
            holder.state = (TextView) convertView.findViewById(R.id.device_list_group_state);
            holder.address = (TextView) convertView.findViewById(R.id.device_list_group_address);
            holder.expand = convertView.findViewById(R.id.btn_expand);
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
        holder.expand.setRotation(isExpanded ? 180 : 0);
        holder.expand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListView.isGroupExpanded(groupPosition)) {
                    mListView.collapseGroup(groupPosition);
                } else {
                    mListView.expandGroup(groupPosition);
                }
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.device_list_child_adapter, null);
        }
        final Device device = getChild(groupPosition, childPosition);
        View lan = convertView.findViewById(R.id.btn_lan);
        // Live view over the LAN, once discovery found the camera there.
        lan.setVisibility(device.getUrl() != null ? View.VISIBLE : View.GONE);
        lan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mRetainable.selectedDevice = device;
                mController.goPreview();
            }
        });
        convertView.findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CameraHistoryActivity.class);
                intent.putExtra("uid", device.getUid());
                intent.putExtra("username", device.getName());
                mController.gotoActivityForResult(intent, 0);
            }
        });
        convertView.findViewById(R.id.viewFile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RecordDialog dialog = new RecordDialog();
                dialog.init(mContext, device, mNatType);
                dialog.openDialog();
            }
        });
        // Settings and sharing are the owner's; a camera shared with the user can only be given back.
        convertView.findViewById(R.id.btn_setting).setVisibility(mOwn ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SettingItemActivity.class);
                intent.putExtra("Device", device);
                mController.gotoActivityForResult(intent, 0);
            }
        });
        convertView.findViewById(R.id.btn_share).setVisibility(mOwn ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TaskExecutor.Execute(new ShareTask(device));
            }
        });
        convertView.findViewById(R.id.btn_delete_share).setVisibility(mOwn ? View.GONE : View.VISIBLE);
        convertView.findViewById(R.id.btn_delete_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CamAlertDialog.Builder builder = new CamAlertDialog.Builder(mContext);
                builder.setTitle(R.string.device_list_child_delete_share);
                builder.setMessage(R.string.device_list_delete_share_message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TaskExecutor.Execute(new ReleaseTask(device));
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private CloudTalkUserClient userClient() throws URISyntaxException {
        return new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1",
                mPrefs.getInt("pref_http_timeout", 15) * 1000);
    }

    private void toast(final int resId) {
        mListView.post(new Runnable() {
            public void run() {
                Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the cloud for a share id of an own camera and offers it in the share dialog.
     */
    class ShareTask implements Runnable {
        Device device;

        ShareTask(Device device) {
            this.device = device;
        }

        @Override
        public void run() {
            try {
                final String shareID = userClient().getShareID(mPrefs.getString("pref_app_token", ""), device.getUid());
                if (shareID != null) {
                    mListView.post(new Runnable() {
                        public void run() {
                            ShareDialog dialog = new ShareDialog();
                            dialog.init(mContext, shareID);
                            dialog.openDialog();
                        }
                    });
                    return;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (CloudTalkException e) {
                e.printStackTrace();
            }
            toast(R.string.error_connect_to_server);
        }
    }

    /**
     * Gives a camera shared with the user back; it leaves the list once the cloud took it.
     */
    class ReleaseTask implements Runnable {
        Device device;

        ReleaseTask(Device device) {
            this.device = device;
        }

        @Override
        public void run() {
            try {
                if (userClient().abandon(mPrefs.getString("pref_app_token", ""), device.getUid()) == 200) {
                    mListView.post(new Runnable() {
                        public void run() {
                            mRetainable.devices.remove(device);
                            notifyDataSetChanged();
                        }
                    });
                    return;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (CloudTalkException e) {
                e.printStackTrace();
            }
            toast(R.string.error_connect_to_server);
        }
    }

    class ViewHolder {
        TextView name;
        TextView state;
        TextView address;
        View expand;
    }
}
