package com.me.renvidex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.me.renvidex.entity.DbDataBean;
import com.renvidex.R;

import java.util.ArrayList;

/**
 * Rows of the message tab's camera filter (R.layout.fragment_camera_list_item): one camera name
 * a row, the picked row shown selected.
 */
public class CameraListAdapter extends BaseAdapter {
	private ArrayList<DbDataBean> list;
	private Context context;
	private int selectedPos = -1;

	public CameraListAdapter(ArrayList<DbDataBean> list, Context context) {
		this.list = list;
		this.context = context;
	}

	public void setSelectedPos(int selectedPos) {
		this.selectedPos = selectedPos;
	}

	public void setListItem(ArrayList<DbDataBean> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public DbDataBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_camera_list_item, parent, false);
		}
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_camera_name);
		tvName.setText(list.get(position).getName());
		convertView.setSelected(position == selectedPos);
		tvName.setSelected(position == selectedPos);
		return convertView;
	}
}
