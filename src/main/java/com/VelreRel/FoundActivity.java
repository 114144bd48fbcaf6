/*
 * Shows the media stored under a folder on external storage as groups, one group per subdirectory,
 * and lets the user select and delete files from them. Each onResume rescans the folder through
 * getFileDirectory, which builds the groups, numbers every file and records the number-to-path
 * pairs in FoundFragment.memmap. Edit mode, select-all and the selection count live in static
 * fields that are also mirrored into FoundFragment, and each button handler changes them together
 * with the visible bars. Deleting goes through a confirm dialog, then either wipes the whole
 * folder or removes only checked files, and always ends with a fresh scan.
 */
package com.VelreRel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.me.renvidex.adapter.FoundListAdapter;
import com.me.renvidex.entity.FoundData;
import com.me.renvidex.entity.LocalImgVideo;
import com.me.renvidex.fragment.FoundFragment;
import com.me.renvidex.inter.OnUpdateFoundTitle;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.renvidex.Const;
import com.renvidex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FoundActivity extends Activity {
	/**
	 * One entry per subdirectory of rootPath, sorted newest name first; this is the list the
	 * adapter draws, so it is cleared and refilled in place rather than replaced.
	 */
	private ArrayList<FoundData> foundlist = new ArrayList<FoundData>();
	/**
	 * Files lying directly in rootPath, outside any subdirectory, each paired with a drawable
	 * chosen by its extension.
	 */
	private ArrayList<LocalImgVideo> local = new ArrayList<LocalImgVideo>();
	private ListView listview;
	/**
	 * Running file number for one scan, restarted at 0 by getFileDirectory so the keys in
	 * FoundFragment.memmap start from 0 on every rescan.
	 */
	private int resourceID = 0;
	private FoundListAdapter adapter;
	/**
	 * These flags are static, so their values are shared by every instance of this activity and
	 * outlive it; each handler that leaves edit mode sets them back by hand.
	 */
	public static int selected_number = 0;
	public static boolean is_underedit = false;
	public static boolean is_allselected = false;
	public static boolean is_deleting = false;
	private TextView ibselect;
	private ImageButton ibdelete;
	private RelativeLayout relativeLayout, fileselect, clickwidth, rlDelete,
			rl_empty;
	private TextView textViewCancle, textViewSelect, textViewSelectAll,
			tvChoose;
	private TextView tvTitle, tvHint1, tvHint2, tvUpdate, tvCancle, tvConfirm;
	private RelativeLayout rlLayout1, rlLayout2, rlLayout3;
	private ImageView ivLine;
	/**
	 * Built once when the instance is created; every scan and delete path in this class is joined
	 * onto this root.
	 */
	private String rootPath = Environment.getExternalStorageDirectory() + "/"
			+ Const.LOCAL_FILE_DIRECTORY;
	private ImageButton rtn_button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_found);
		initView();
	}

	private void initView() {
		listview = (ListView) findViewById(R.id.lv_main_found);
		ibselect = (TextView) findViewById(R.id.ib_edit);
		ibdelete = (ImageButton) findViewById(R.id.delete);
		relativeLayout = (RelativeLayout) findViewById(R.id.Top_theme);
		fileselect = (RelativeLayout) findViewById(R.id.file_select);
		clickwidth = (RelativeLayout) findViewById(R.id.click_wide);
		textViewCancle = (TextView) findViewById(R.id.textViewCancle);
		textViewSelect = (TextView) findViewById(R.id.textViewSelect);
		textViewSelectAll = (TextView) findViewById(R.id.textViewSelectAll);
		rlDelete = (RelativeLayout) findViewById(R.id.rl_bin);
		tvChoose = (TextView) findViewById(R.id.Tv_choose);
		rtn_button = (ImageButton) findViewById(R.id.But_return);
		rtn_button.setVisibility(View.VISIBLE);
		rl_empty = (RelativeLayout) findViewById(R.id.notingbac);
		adapter = new FoundListAdapter(this, foundlist);
		adapter.setEmptyBac(rl_empty);

		// Runs whenever the adapter reports a change in selection, refreshing the count label from
		// selected_number.
		adapter.setOnUpdateFoundTitle(new OnUpdateFoundTitle() {
			@Override
			public void update() {
				if (selected_number > 0) {
					textViewSelect.setText("选择");
					tvChoose.setText("已选择" + selected_number + "个文件");
				} else {
					textViewSelect.setText("选择");
					tvChoose.setText("已选择" + selected_number + "个文件");
				}
			}
		});
		listview.setDivider(null);
		// Listeners are attached before the adapter is set; nothing in them touches the list until
		// a click arrives.
		setListener();
		listview.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The count is cleared and the folder reread each time the activity returns to the front,
		// so files added or removed while it was hidden show up.
		selected_number = 0;
		getFileDirectory(rootPath);
	}

	/**
	 * The steps must run in this order: list subdirectories, sort them, fill each group (which
	 * hands out resourceID values in sorted order), then prune empty groups. If listFiles returns
	 * null (the path is missing or not a directory), nothing is rebuilt and the lists stay
	 * cleared.
	 */
	private void getFileDirectory(String filePath) {
		foundlist.clear();
		local.clear();
		FoundFragment.memmap.clear();
		resourceID = 0;
		HashMap<String, String> forres = new HashMap<String, String>();
		File f = new File(filePath);
		File[] files = f.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					Log.i("FOUND", "DATE:" + files[i].getName());
					forres.put(files[i].getName(), files[i].getPath());
					foundlist
							.add(new FoundData(files[i].getName(), null));
				} else if (files[i].isFile()) {
					// The file type is decided by a substring match on the path, so a name that
					// only contains ".avi" somewhere also takes this branch.
					if (files[i].getPath().contains(".avi")) {
						local.add(new LocalImgVideo(R.drawable.img_found_exam2,
								files[i].getName(), files[i].getPath()));
					} else if (files[i].getPath().contains(".jpeg")) {
						local.add(new LocalImgVideo(R.drawable.img_found_exam,
								files[i].getName(), files[i].getPath()));
					} else {
						local.add(new LocalImgVideo(R.drawable.img_found_exam3,
								files[i].getName(), files[i].getPath()));
					}
				}
			}
			// newest date directories first
			Collections.sort(foundlist, new Comparator<FoundData>() {
				public int compare(FoundData arg0, FoundData arg1) {
					String data1 = arg0.getDate();
					String data2 = arg1.getDate();
					int result = 0;
					if (data1.compareTo(data2) > 0) {
						result = -1;
					}
					if (data1.compareTo(data2) < 0) {
						result = 1;
					}
					return result;
				}
			});
			// The sorted entries hold only names, so forres maps each name back to its full path
			// before the files of that directory are listed.
			for (int i = 0; i < foundlist.size(); i++) {
				String path = forres.get(foundlist.get(i).getDate());
				foundlist.get(i).setList(getFileList(path));
			}
			ArrayList<Integer> cnt = new ArrayList<Integer>();
			for (int i = 0; i < foundlist.size(); i++) {
				if (foundlist.get(i).getList().size() == 0) {
					cnt.add(i);
				}
			}
			// Indices are removed from the highest down so earlier indices stay valid: with empty
			// groups at 1 and 3, index 3 is removed before index 1. Deleting the directory
			// succeeds here because getFileList found no files in it.
			for (int i = cnt.size() - 1; i >= 0; i--) {
				int m = cnt.get(i);
				File file = new File(rootPath + "/"
						+ foundlist.get(m).getDate());
				if (!file.exists()) {
					return;
				} else {
					file.delete();
					foundlist.remove(m);
					Log.i("TAG", "foundlist.remove(m);" + m);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the plain files of one directory, skipping nested directories. Each file gets the
	 * next resourceID and is entered in FoundFragment.memmap under it, so numbering runs on across
	 * groups: two files in the first group get 0 and 1, and three in the next get 2, 3 and 4.
	 */
	private ArrayList<LocalImgVideo> getFileList(String filePath) {
		ArrayList<LocalImgVideo> fileList = new ArrayList<LocalImgVideo>();
		File f = new File(filePath);
		File[] files = f.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory() && files[i].isFile()) {
					LocalImgVideo liv = new LocalImgVideo(
							R.drawable.img_found_exam2, files[i].getName(),
							files[i].getPath());
					liv.setID(resourceID);
					Log.i("CTY", "file:memmap.put");
					Log.i("CTY", "file:resourceID:" + resourceID);
					Log.i("CTY", "file:files[i].getPath():" + files[i].getPath());
					FoundFragment.memmap.put(resourceID, files[i].getPath());
					resourceID++;
					if (files[i].getPath().contains(".avi")) {
						fileList.add(liv);
					} else if (files[i].getPath().contains(".jpeg")) {
						fileList.add(liv);
					} else {
						fileList.add(liv);
					}
				}
			}
		}
		return fileList;
	}

	/**
	 * Empties a directory tree from the bottom up but keeps the directory at path itself.
	 * File.delete cannot remove a directory that still holds entries, which is why files are
	 * removed in the first pass and directories in the second.
	 */
	private void deleteAll(String path) {
		Log.i("FoundKen", "deleteAll");
		File file = new File(path);
		File[] filelist = file.listFiles();
		if (filelist == null) {
			return;
		}
		for (int i = 0; i < filelist.length; i++) {
			if (filelist[i].isDirectory()) {
				deleteAll(filelist[i].getAbsolutePath());
			} else {
				filelist[i].delete();
			}
		}
		// subdirectories are empty now and can be removed
		for (int i = 0; i < filelist.length; i++) {
			if (filelist[i].isDirectory()) {
				filelist[i].delete();
			}
		}
	}

	private void setListener() {
		clickwidth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit mode is not entered when there is nothing to show.
				if (foundlist.size() != 0) {
					relativeLayout.setVisibility(View.INVISIBLE);
					rlDelete.setVisibility(View.VISIBLE);
					fileselect.setVisibility(View.VISIBLE);
					is_underedit = true;
				}
			}
		});

		textViewCancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				relativeLayout.setVisibility(View.VISIBLE);
				rlDelete.setVisibility(View.GONE);
				fileselect.setVisibility(View.GONE);
				is_underedit = false;
				is_allselected = false;
				// FoundFragment keeps its own copies of the select-all flag and count, so cancel
				// clears both sets.
				FoundFragment.is_allselected=false;
				selected_number = 0;
				FoundFragment.cur_cnt = 0;
				textViewSelect.setText("选择");
				tvChoose.setText("已选择" + selected_number + "个文件");
				adapter.notifyDataSetChanged();
				Log.i("JXX", "FoundActivity点击取消");
			}
		});

		textViewSelectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap while everything is already selected does nothing. The count is the
				// total number of files in all groups: groups of 2 and 3 files give 5.
				if(!is_allselected){
					is_allselected = true;
					adapter.notifyDataSetChanged();
					selected_number = 0;
					FoundFragment.cur_cnt = 0;
					for (int i = 0; i < foundlist.size(); i++) {
						for (int j = 0; j < foundlist.get(i).getList().size(); j++) {
							selected_number++;
						}
					}
					textViewSelect.setText("选择");
					tvChoose.setText("已选择" + selected_number + "个文件");
				}
			}
		});

		ibdelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected a toast is shown and no dialog opens.
				if (selected_number == 0) {
					Toast.makeText(FoundActivity.this, "请选择", Toast.LENGTH_SHORT)
							.show();
				} else {
					LayoutInflater inflater = LayoutInflater
							.from(FoundActivity.this);
					View view = inflater.inflate(
							R.layout.dialog_version, null);
					final Dialog dialog = new AlertDialog.Builder(
							FoundActivity.this).create();
					dialog.show();
					WindowManager.LayoutParams params = dialog.getWindow()
							.getAttributes();
					ScreenAdapterUtility sau = new ScreenAdapterUtility(
							FoundActivity.this);
					int w = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					int h = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					view.measure(w, h);
					int height = view.getMeasuredHeight();
					int width = view.getMeasuredWidth();
					int zoomedWidth = (int) (width * Const.Zoom);
					int zoomedHeight = (int) (height * Const.Zoom);
					// The dialog window is given a fixed size from the values 250 and 156 passed
					// through sau.dip2px, not the size measured just above.
					params.width = sau.dip2px(250);
					params.height = sau.dip2px(156);
					dialog.getWindow().setAttributes(params);
					tvTitle = (TextView) view.findViewById(R.id.Tv_title);
					tvHint1 = (TextView) view.findViewById(R.id.Tv_hint1);
					tvHint2 = (TextView) view.findViewById(R.id.Tv_hint2);
					tvUpdate = (TextView) view.findViewById(R.id.Tv_update);
					tvCancle = (TextView) view.findViewById(R.id.Tv_cancel);
					tvConfirm = (TextView) view.findViewById(R.id.Tv_confirm);
					rlLayout1 = (RelativeLayout) view
							.findViewById(R.id.Rl_layout1);
					rlLayout2 = (RelativeLayout) view
							.findViewById(R.id.rl_layout2);
					rlLayout3 = (RelativeLayout) view
							.findViewById(R.id.Rl_layout3);
					ivLine = (ImageView) view.findViewById(R.id.Iv_line2);
					rlLayout3.setVisibility(View.GONE);
					tvHint2.setVisibility(View.VISIBLE);
					tvHint2.setText("");
					tvHint1.setText("是否删除所选的文件");
					tvUpdate.setText("取消");
					tvCancle.setText("确定");
					dialog.setContentView(view);
					// rlLayout1 only closes the dialog; rlLayout2 below is the one that deletes.
					rlLayout1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					rlLayout2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
							// Select-all removes everything under rootPath plus the RenviDexThrumb
							// folder on external storage. Otherwise only the checked files go,
							// read from the in-memory lists.
							if (is_allselected) {
								deleteAll(rootPath);
								deleteAll(Environment
										.getExternalStorageDirectory()
										+ "/RenviDexThrumb");
							} else {
								deleteDataFromList();
							}
							// The rescan rebuilds foundlist, local and memmap from disk so they
							// match what was just deleted.
							getFileDirectory(rootPath);
							// Edit mode is left only after a select-all delete; after a partial
							// delete the user stays in edit mode with the count reset to 0.
							if (is_allselected) {
								relativeLayout.setVisibility(View.VISIBLE);
								fileselect.setVisibility(View.GONE);
								rlDelete.setVisibility(View.GONE);
								is_underedit = false;
								is_allselected = false;
								FoundFragment.is_allselected = false;
							}
							selected_number = 0;
							FoundFragment.cur_cnt = 0;
							tvChoose.setText("已选择" + selected_number + "个文件");
							textViewSelect.setText("选择");
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		});

		rtn_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Works on the lists as they are now, so it must run before getFileDirectory rebuilds them.
	 * For each group, the checked positions are gathered in ascending order and then removed from
	 * the highest down, so removing one does not shift the ones still to come. Each removed file's
	 * number is also dropped from FoundFragment.memmap.
	 */
	private void deleteDataFromList() {
		for (int i = 0; i < foundlist.size(); i++) {
			ArrayList<Integer> cnt1 = new ArrayList<Integer>();
			for (int j = 0; j < foundlist.get(i).getList().size(); j++) {
				if (foundlist.get(i).getList().get(j).is_checked() == true) {
					Log.i("TAG", "cnt1.add(j):" + j);
					cnt1.add(j);
				}
			}
			for (int k = cnt1.size() - 1; k >= 0; k--) {
				int m = cnt1.get(k);
				File file = new File(rootPath + "/"
						+ foundlist.get(i).getDate() + "/"
						+ foundlist.get(i).getList().get(m).getName());
				if (!file.exists()) {
					return;
				} else {
					file.delete();
					int id = foundlist.get(i).getList().get(m).getID();
					FoundFragment.memmap.remove(id);
					foundlist.get(i).getList().remove(m);
					Log.i("TAG", "cnt1.get(k):" + m);
				}
			}
		}
		ArrayList<Integer> cnt = new ArrayList<Integer>();
		for (int i = 0; i < foundlist.size(); i++) {
			if (foundlist.get(i).getList().size() == 0) {
				cnt.add(i);
			}
		}
		for (int i = cnt.size() - 1; i >= 0; i--) {
			int m = cnt.get(i);
			// A group left with no files has its directory deleted and is dropped. Groups are
			// again taken from the last one back so the stored indices stay correct.
			File file = new File(rootPath + "/" + foundlist.get(m).getDate());
			if (!file.exists()) {
				return;
			} else {
				file.delete();
				foundlist.remove(m);
				Log.i("TAG", "foundlist.remove(m);" + m);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While in edit mode, Back leaves edit mode and clears the selection instead of closing
		// the activity; a second Back then finishes it.
		if (is_underedit || is_allselected) {
			relativeLayout.setVisibility(View.VISIBLE);
			rlDelete.setVisibility(View.GONE);
			fileselect.setVisibility(View.GONE);
			is_underedit = false;
			is_allselected = false;
			selected_number = 0;
			FoundFragment.cur_cnt = 0;
			textViewSelect.setText("选择");
			tvChoose.setText("已选择" + selected_number + "个文件");
			adapter.notifyDataSetChanged();
		} else {
			// The static flags are cleared before finishing so they do not carry over into the
			// next instance.
			is_underedit = false;
			is_allselected = false;
			super.onBackPressed();
		}
	}
}
