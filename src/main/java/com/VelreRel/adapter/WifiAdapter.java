package com.VelreRel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.VelreRel.CameraSettingsWifiActivity;
import com.VelreRel.data.Group;
import com.VelreRel.data.Wifi;
import com.renvidex.R;

/**
 * The Wi-Fi networks of the phone's scan for CameraSettingsWifiActivity: one row per network with
 * its SSID and the signal icon the activity picks for it.
 */
public class WifiAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private Group<Wifi> wifis;

    public WifiAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Shows the given networks; the group is kept by reference.
     */
    public void setWifis(Group<Wifi> wifis) {
        this.wifis = wifis;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return wifis != null ? wifis.size() : 0;
    }

    @Override
    public Wifi getItem(int position) {
        return wifis.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.wifi_list_adapter, null);
            holder = new ViewHolder();
            holder.ssid = (TextView) convertView.findViewById(R.id.wifi_ssid);
            holder.signal = (ImageView) convertView.findViewById(R.id.wifi_signal);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Wifi wifi = getItem(position);
        holder.ssid.setText(wifi.getSSID());
        holder.signal.setImageResource(((CameraSettingsWifiActivity) mContext).getSignalRes(wifi));
        return convertView;
    }

    class ViewHolder {
        TextView ssid;
        ImageView signal;
    }
}
