package com.me.renvidex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.CameraHistoryActivity;
import com.VelreRel.CancelShareActivity;
import com.VelreRel.ManagementActivity;
import com.VelreRel.VideoActivity;
import com.VelreRel.android.Device;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.renvidex.R;

import java.io.File;

/**
 * Rows of the camera list (R.layout.camera_listview_item): the cover picture the list saved to
 * <external cache>/temp/<uid>.jpg, the camera's name and its online state. Tapping the cover of an
 * online camera opens the live view; the row's bar opens the camera's alarm history, and for the
 * user's own cameras (share status 0) its share screen and its management screen. Cameras shared
 * by others (share status 1) show only the history.
 */
public class CameraAdapter extends ArrayAdapter<Device> {
	private Context context;
	private LayoutInflater inflater;
	private int coverWidth;
	private int coverHeight;
	private RelativeLayout emptyBac;
	private BroadcastReceiverChannel channel;

	/**
	 * The cover spans the screen's width at 16:9, so a 1080 x 1920 screen gives 1080 x 607.
	 */
	public CameraAdapter(Context context, int screenWidth, int screenHeight) {
		super(context, 0);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.coverWidth = Math.min(screenWidth, screenHeight);
		this.coverHeight = coverWidth * 9 / 16;
	}

	/** The "no camera" background, shown whenever the list is empty. */
	public void setEmptyBac(RelativeLayout emptyBac) {
		this.emptyBac = emptyBac;
		showEmptyBac();
	}

	/** The messaging channel of the hosting screen, current from its last resume. */
	public void setChannel(BroadcastReceiverChannel channel) {
		this.channel = channel;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		showEmptyBac();
	}

	private void showEmptyBac() {
		if (emptyBac != null) {
			emptyBac.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.camera_listview_item, parent, false);
			vh = new ViewHolder();
			vh.ivCover = (ImageView) convertView.findViewById(R.id.Iv_camera);
			vh.tvName = (TextView) convertView.findViewById(R.id.TV_Camera_Place);
			vh.tvState = (TextView) convertView.findViewById(R.id.TV_Camera_State);
			vh.llBack = (LinearLayout) convertView.findViewById(R.id.Ll_back);
			vh.llShare = (LinearLayout) convertView.findViewById(R.id.Ll_share);
			vh.llManagement = (LinearLayout) convertView.findViewById(R.id.Ll_management);
			vh.ivCover.getLayoutParams().width = coverWidth;
			vh.ivCover.getLayoutParams().height = coverHeight;
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final Device device = getItem(position);
		vh.tvName.setText(device.getName() != null ? device.getName() : device.getLabel());
		final boolean online = device.getState() == Device.State.ONLINE;
		vh.tvState.setText(online ? R.string.device_state_online : R.string.device_state_offline);

		Bitmap cover = loadCover(device.getUid());
		if (cover != null) {
			vh.ivCover.setImageBitmap(cover);
		} else {
			vh.ivCover.setImageResource(R.drawable.placeholder_view);
		}

		boolean own = device.getShareStatus() == 0;
		vh.llShare.setVisibility(own ? View.VISIBLE : View.GONE);
		vh.llManagement.setVisibility(own ? View.VISIBLE : View.GONE);

		vh.ivCover.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!online) {
					Toast.makeText(context, R.string.kc_camera_offline, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(context, VideoActivity.class);
				intent.putExtra("VelreRel.intent.EXTRA_DEVICE", device);
				context.startActivity(intent);
			}
		});
		vh.llBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, CameraHistoryActivity.class);
				intent.putExtra("uid", device.getUid());
				intent.putExtra("username", device.getName());
				context.startActivity(intent);
			}
		});
		vh.llShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, CancelShareActivity.class);
				intent.putExtra("Device", device);
				context.startActivity(intent);
			}
		});
		vh.llManagement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, ManagementActivity.class);
				intent.putExtra("Device", device);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * The cached cover of uid, decoded at about the cover's size; null when there is none yet.
	 */
	private Bitmap loadCover(String uid) {
		File file = new File(context.getExternalCacheDir() + "/temp", uid + ".jpg");
		if (!file.exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int sample = 1;
		while (coverWidth > 0 && options.outWidth / (sample * 2) >= coverWidth) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	static class ViewHolder {
		ImageView ivCover;
		TextView tvName;
		TextView tvState;
		LinearLayout llBack;
		LinearLayout llShare;
		LinearLayout llManagement;
	}
}
