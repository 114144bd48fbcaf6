/*
 * Supplies grid cells for a list of LocalImgVideo entries, each showing a Glide-loaded thumbnail,
 * a play icon for .avi names and selection overlays driven by static flags shared with
 * FoundFragment and FoundActivity. Tapping a thumbnail in edit mode toggles the entry's checked
 * flag and the shared selected counters, then rebinds and calls the OnUpdateFoundTitle listener;
 * outside edit mode it opens FullScreenBrowserActivity. setOnUpdateFoundTitle must be called
 * before cells are bound in select-all mode or tapped in edit mode, because update is called there
 * without a null check.
 */
package com.me.renvidex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.VelreRel.FoundActivity;
import com.VelreRel.FullScreenBrowserActivity;
import com.bumptech.glide.Glide;
import com.me.renvidex.entity.LocalImgVideo;
import com.me.renvidex.fragment.FoundFragment;
import com.me.renvidex.inter.OnUpdateFoundTitle;
import com.me.renvidex.utility.Thumbnail;
import com.renvidex.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GridViewAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<LocalImgVideo> data = null;
	private HashMap<String,Bitmap> localcache = null;
	/**
	 * These view fields are reassigned on each getView call, so they only ever point at the cell
	 * currently being bound.
	 */
	private ImageButton ib_float = null;
	private ImageButton thumbnail = null;
	private TextView tvVideoTime = null;
	private ImageView iv_select = null;
	private ImageButton play = null;
	
	private OnUpdateFoundTitle update = null;
	public GridViewAdapter(Context context, ArrayList<LocalImgVideo> data,HashMap<String,Bitmap> localcache) {
		this.context = context;
		this.data = data;
		this.localcache = localcache;
	}

	public void setOnUpdateFoundTitle(OnUpdateFoundTitle update){
		this.update = update;
	}
	
	public int getCount() {
		Log.i("CTY", "grid data.size:"+data.size());
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}
	public void setData(ArrayList<LocalImgVideo> data){
		this.data = data;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.i("CTY", "pos:"+position);
		Log.i("KAKA", "FoundFragment.cur_cnt:"+FoundFragment.cur_cnt);
		// Each bind takes the next value of the shared FoundFragment.cur_cnt counter and captures
		// it for this cell's click, so vp_pos reflects the order of getView calls, not the
		// position.
		final int cnt = FoundFragment.cur_cnt;
		FoundFragment.cur_cnt++;
		if (convertView == null) {
			convertView = View.inflate(context,R.layout.fragment_found_list_item, null);
		}
		ib_float = (ImageButton) convertView.findViewById(R.id.ib_float);
		thumbnail = (ImageButton) convertView.findViewById(R.id.iv_thumbnail);
		tvVideoTime = (TextView) convertView.findViewById(R.id.Tv_video_time);
		iv_select = (ImageView)convertView.findViewById(R.id.iv_select);
		play = (ImageButton)convertView.findViewById(R.id.iv_play);
		// In select-all mode every bound cell marks its entry checked, shows both overlays and
		// calls update again, once per bind.
		if(FoundFragment.is_allselected||FoundActivity.is_allselected){
			iv_select.setVisibility(View.VISIBLE);
			//此处如果全部选中了，应该更新FoundFragment选中的个数
			update.update();
			data.get(position).set_checked(true);
			ib_float.setVisibility(View.VISIBLE);
		}else if(FoundFragment.is_underedit||FoundActivity.is_underedit){
			Log.i("FOUND", "is_underedit");
			Log.i("FOUND", "grid pos:"+position);
			Log.i("FOUND", "grid is_checked:"+data.get(position).is_checked());
			if(data.get(position).is_checked()){
				iv_select.setVisibility(View.VISIBLE);
				ib_float.setVisibility(View.VISIBLE);
			}else{
				iv_select.setVisibility(View.GONE);
				ib_float.setVisibility(View.GONE);
			}
		}else{
			//找到selected变成false肯定是由于被这里弄的
			data.get(position).set_checked(false);
			iv_select.setVisibility(View.GONE);
			ib_float.setVisibility(View.GONE);
		}
        
		// A new listener is attached on every bind, capturing the current position and cnt, so a
		// recycled cell always acts on the entry it now shows.
		thumbnail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("TAG", "thumbnail onclick");
				// Any tap leaves select-all. In edit mode the two selected_number counters move
				// together, and the editing screen's count reaching every listed file turns
				// select-all back on.
				FoundFragment.is_allselected = false;
				FoundActivity.is_allselected = false;
				if(FoundFragment.is_underedit || FoundActivity.is_underedit){
					if(data.get(position).is_checked()){
						data.get(position).set_checked(false);
						FoundFragment.selected_number--;
						FoundActivity.selected_number--;
					}else{
						data.get(position).set_checked(true);
						FoundFragment.selected_number++;
						FoundActivity.selected_number++;
						if((FoundFragment.is_underedit && FoundFragment.selected_number == FoundFragment.memmap.size())||(FoundActivity.is_underedit && FoundActivity.selected_number == FoundFragment.memmap.size())){
							Log.i("JXX","全部选中");
							FoundFragment.is_allselected = true;
							FoundActivity.is_allselected = true;
						}
					}
					// Rebinding all cells applies the toggled flag and, if select-all was just
					// switched on, runs the select-all branch for every visible cell.
					notifyDataSetChanged();
					update.update();
				}else{
					// The entry's ID goes out as pos and the captured bind counter as vp_pos.
					Intent intent = new Intent(context, FullScreenBrowserActivity.class);
					intent.putExtra("pos", data.get(position).getID());
					intent.putExtra("vp_pos", cnt);
					Log.i("CTY", "getID:"+data.get(position).getID());
					context.startActivity(intent);
				}
			}
		});
		Log.i("FOUND", "path:"+data.get(position).getPath());
		// Both branches build the same thumbnail path; only .avi names show the play icon, while
		// other names hide it and the duration text.
		if(data.get(position).getName().contains(".avi")){
			
			// Example: /x/RenviDex/a.avi becomes /x/RenviDexThrumb/a_thrumb.jpeg. The split keeps
			// only the text before the first dot anywhere in the path.
			String path = data.get(position).getPath().split("\\.")[0]+"_thrumb.jpeg";
			path = path.replace("RenviDex", "RenviDexThrumb");
			Glide.with(context).load(path).into(thumbnail);
			play.setVisibility(View.VISIBLE);
		}else{
			String path = data.get(position).getPath().split("\\.")[0]+"_thrumb.jpeg";
			Log.i("Glidepath", "path1:"+path);
			path = path.replace("RenviDex", "RenviDexThrumb");
			Glide.with(context).load(path).into(thumbnail);
			Log.i("Glidepath", "path2:"+path);
			play.setVisibility(View.GONE);
			tvVideoTime.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Builds an 80x80 bitmap off the UI thread for the entry at params[0], using the video
	 * thumbnail when params[1] is 1 and the image thumbnail otherwise, then sets it on the button
	 * given at construction. It reads data when it runs, so a setData call in between changes
	 * which entry is used.
	 */
	private class GetThumbnailTask extends AsyncTask<Integer, Object, Bitmap> {
		private ImageButton ib;

		public GetThumbnailTask(ImageButton ib) {
			this.ib = ib;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			final String path = data.get(params[0]).getPath();
			Bitmap bitmap = null;
			if (params[1] == 1) {
				bitmap = Thumbnail.getVideoThumbnail( path, 80, 80, MediaStore.Video.Thumbnails.MICRO_KIND);
			} else {
				bitmap = Thumbnail.getImageThumbnail(path,80, 80);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			Log.i("CTY", "onPostExecute");
			ib.setImageBitmap(result);
		}
	}
}
