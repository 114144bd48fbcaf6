/*
 * Shows the files listed in FoundFragment.memmap one per page in a ViewPager. It opens at the
 * entry whose key arrives as the "pos" intent extra, and a title bar gives the day and time parsed
 * from the shown file's name. Two indexes are kept in step: t_pos is a key of memmap, and pos is
 * that key's index in list, which holds the keys sorted ascending. Page swipes and deletions
 * update both and then redraw the title. Deleting goes through a confirm dialog that removes the
 * file, its map entry and its list slot, and closes the screen once nothing is left.
 */
package com.VelreRel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.me.renvidex.adapter.BrowserViewPagerApapter;
import com.me.renvidex.fragment.FoundFragment;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.renvidex.Const;
import com.renvidex.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class FullScreenBrowserActivity extends Activity implements
		ViewPager.OnPageChangeListener {
	/**
	 * Values for Ret_stat; onResume acts only on BACK_LV2 (2) and DELE (3).
	 */
	public static final int IDLE = 0;
	public static final int BACK_LV1 = 1;
	public static final int BACK_LV2 = 2;
	public static final int DELE = 3;
	/**
	 * Static, so it outlives this instance and can be set before the activity resumes; onResume
	 * reads it once and resets it to IDLE.
	 */
	public static int Ret_stat = IDLE;
	private TextView tvv, tv;
	private TextView tvTitle, tvHint1, tvHint2, tvUpdate, tvCancle, tvConfirm;
	private ViewPager vp;
	/**
	 * Key into FoundFragment.memmap of the file on screen.
	 */
	private int t_pos;
	/**
	 * Index of t_pos within list, which is also the pager page.
	 */
	private int pos;
	private PagerAdapter adapter;
	/**
	 * The memmap keys sorted ascending, built by findposBySet; page i shows the file stored under
	 * list.get(i).
	 */
	private ArrayList<Integer> list;
	private RelativeLayout rlLayout1, rlLayout2, rlLayout3, rr_bt_rtn;
	private ImageView ivLine;
	private ImageButton but_return_add;
		@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("FOUNDre", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_full_screen_browser);
		// Views must be bound first, since updateTitleBar writes to tv and tvv and setAdapter uses
		// vp; findposBySet must then run before setAdapter because it builds list.
		setView();
		t_pos = getIntent().getIntExtra("pos", 0);
		pos = findposBySet(t_pos);
		Log.i("KAKA", "pos:" + pos);
		updateTitleBar(t_pos);
		setAdapter(pos);
	}

	@Override
	protected void onResume() {
		Log.i("FOUNDre", "onResume");
		Log.i("FOUNDre","onResume Ret_stat:"+Ret_stat);
		// 2 closes the screen and 3 opens the delete dialog for the file on screen; the reset
		// below makes each request act on one resume only.
		switch(Ret_stat){
			case 2:
				finish();
				break;
			case 3:
				dodelete(null);
			default:
				break;
		}
		Ret_stat = IDLE;
		super.onResume();
	}

	private void updateTitleBar(int t_pos) {
		String path = FoundFragment.memmap.get(t_pos);
		Log.i("datepath", "path:" + path);
		if (path != null) {
			// Takes the last path segment up to its first dot, so a name of the form
			// year-month-day-hour-minute-second plus extension yields the part sdf1 parses.
			String day = path.split("/")[path.split("/").length - 1]
					.split("\\.")[0];
			String result1 = "";
			String result2 = "";
			Date date1 = new Date();
			// Same moment one day earlier (86,400,000 ms), used to recognise yesterday's files.
			Date date2 = new Date(date1.getTime() - 1000 * 60 * 60 * 24);

			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sdf3 = new SimpleDateFormat("HH-mm-ss");
			Log.i("FOUND", "day:" + day);
			Log.i("FOUND", "path:" + path);
			try {
				Date di1 = sdf1.parse(day);
				String s1 = sdf2.format(di1);
				Log.i("FOUND", "s1:" + s1);
				// Files from today or yesterday get a word label; older ones get their yyyy-MM-dd
				// day itself.
				if (s1.equals(sdf2.format(date1))) {
					result1 = "今天";
				} else if (s1.equals(sdf2.format(date2))) {
					result1 = "昨天";
				} else {
					result1 = s1;
				}
				// Keeps only hour and minute, so a time part of 14-22-10 gives 14:22.
				result2 = sdf3.format(di1).split("-")[0] + ":"
						+ sdf3.format(di1).split("-")[1];
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Log.i("FOUND", "result1:" + result1);
			Log.i("FOUND", "result2:" + result2);
			tv.setText(result1 + "   " + result2);
			tvv.setText(result1 + "   " + result2);
		}
	}

	/**
	 * Returns the title text as set by updateTitleBar, day label followed by time.
	 */
	public String getDate() {
		return tv.getText().toString();
	}

	public void doclick(View v) {
		finish();
	}

	/**
	 * Also called with null from onResume; the argument is never read.
	 */
	public void dodelete(View v) {
		View view1 = LayoutInflater.from(this).inflate(R.layout.dialog_version,
				null);
		final Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		android.view.WindowManager.LayoutParams layoutParams = dialog
				.getWindow().getAttributes();
		ScreenAdapterUtility sau = new ScreenAdapterUtility(
				FullScreenBrowserActivity.this);
		int w = android.view.View.MeasureSpec.makeMeasureSpec(0,
				android.view.View.MeasureSpec.UNSPECIFIED);
		int h = android.view.View.MeasureSpec.makeMeasureSpec(0,
				android.view.View.MeasureSpec.UNSPECIFIED);
		view1.measure(w, h);
		int height = view1.getMeasuredHeight();
		int width = view1.getMeasuredWidth();

		int scaledWidth = (int) ((width) * Const.Zoom);
		int scaledHeight = (int) ((height) * Const.Zoom);
		// The dialog window is fixed at 250 by 156 dip, converted to pixels by
		// ScreenAdapterUtility.
		layoutParams.width = sau.dip2px(250);// 宽高可设置具体大小
		layoutParams.height = sau.dip2px(156);
		dialog.getWindow().setAttributes(layoutParams);
		tvTitle = (TextView) view1.findViewById(R.id.Tv_title);
		tvHint1 = (TextView) view1.findViewById(R.id.Tv_hint1);
		tvHint2 = (TextView) view1.findViewById(R.id.Tv_hint2);
		tvUpdate = (TextView) view1.findViewById(R.id.Tv_update);
		tvCancle = (TextView) view1.findViewById(R.id.Tv_cancel);
		tvConfirm = (TextView) view1.findViewById(R.id.Tv_confirm);
		rlLayout1 = (RelativeLayout) view1.findViewById(R.id.Rl_layout1);
		rlLayout2 = (RelativeLayout) view1.findViewById(R.id.rl_layout2);
		rlLayout3 = (RelativeLayout) view1.findViewById(R.id.Rl_layout3);
		ivLine = (ImageView) view1.findViewById(R.id.Iv_line2);
		// Reuses a general dialog layout: the third row and second hint are hidden and the two
		// button labels are overwritten for a delete prompt.
		rlLayout3.setVisibility(View.GONE);
		tvHint1.setText("是否删除所选的文件");
		tvHint2.setVisibility(View.INVISIBLE);
		tvUpdate.setText("取消");
		tvCancle.setText("确定");
		dialog.setContentView(view1);
		// The first row only dismisses the dialog.
		rlLayout1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		rlLayout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				String path = FoundFragment.memmap.get(t_pos);
				if (path != null) {
					File file = new File(path);
					// When the file is already gone nothing changes, so map, list and title stay
					// as they were.
					if (file.exists()) {
						Log.i("FOUND", "delete complete");
						file.delete();
						FoundFragment.memmap.remove(t_pos);
						// pos is an int, so this removes by index, dropping the current key from
						// list.
						list.remove(pos);
						
						if(list.size()==0){
							finish();
						}else{
							adapter.notifyDataSetChanged();
							// When the last page was removed, pos now equals the size and steps
							// back: list [3, 5, 8] with pos 2 becomes [3, 5] with pos 1 and t_pos
							// 5.
							if(list.size()==pos){
								pos--;	
							}
							t_pos = findtposbypos(pos);
							updateTitleBar(t_pos);
						}
					}
				}
			}
		});
	}

	/**
	 * Maps a page index to its memmap key; pos must lie in 0..list.size()-1.
	 */
	private int findtposbypos(int pos) {
		return list.get(pos);
	}

	/**
	 * Rebuilds list from the map's keys sorted ascending and returns t_pos's index, or 0 when the
	 * key is absent; keys {8, 3, 5} with t_pos 5 give list [3, 5, 8] and 1.
	 */
	private int findposBySet(int t_pos) {
		Set<Integer> keySet = FoundFragment.memmap.keySet();
		Iterator<Integer> it = keySet.iterator();
		list = new ArrayList<Integer>();
		int pos = 0;
		while (it.hasNext()) {
			list.add(it.next());
		}
		Collections.sort(list);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == t_pos) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	private void setAdapter(int pos) {
		// The adapter gets both the map and the sorted key list that page indexes refer to.
		adapter = new BrowserViewPagerApapter(this, FoundFragment.memmap, list);
		vp.setAdapter(adapter);
		vp.setCurrentItem(pos);
	}

	private void setView() {
		tvv = (TextView) findViewById(R.id.textView);
		tv = (TextView) findViewById(R.id.textView1);
		but_return_add = (ImageButton) findViewById(R.id.Ib_return_add);
		but_return_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		vp = (ViewPager) findViewById(R.id.vp_browser);
		vp.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		Log.i("FOUNDre", "onPageSelected");
		pos = position;
		t_pos = findtposbypos(pos);
		updateTitleBar(t_pos);
	}

}
