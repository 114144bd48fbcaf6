/*
 * Shows the files kept under a local folder on external storage, grouped by subdirectory, and lets
 * the user select and delete them. Each time the fragment resumes or becomes visible,
 * getFileDirectory rescans the folder. It rebuilds one FoundData per subdirectory, sorted by name
 * in descending order, and deletes subdirectories that hold no files. Selection state lives in
 * static fields that the list adapter and the hosting activity also see, and the selected count is
 * pushed to the activity through uptadeNumerical. A broadcast receiver reacts to a "tag" extra:
 * "delete" asks for confirmation and then removes files and thumbnails, and "update" leaves edit
 * mode.
 */
package com.me.renvidex.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.FoundActivity;
import com.VelreRel.MainActivity;
import com.me.renvidex.adapter.FoundListAdapter;
import com.me.renvidex.entity.FoundData;
import com.me.renvidex.entity.LocalImgVideo;
import com.me.renvidex.inter.OnUpdateFoundTitle;
import com.me.renvidex.inter.SetActivityBottomBar;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.renvidex.Const;
import com.renvidex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FoundFragment extends Fragment implements OnClickListener {

    /**
     * Number of files currently selected, shared statically. Select-all sets it to the total file
     * count, and it is reset to 0 on resume, cancel and after deletion.
     */
    public static int selected_number = 0;
    public static boolean is_underedit = false;
    /**
     * True after select-all. The confirm handler then wipes whole directories instead of deleting
     * only the checked items.
     */
    public static boolean is_allselected = false;
    public static boolean is_deleting = false;
    public static int cur_cnt = 0;
    /**
     * Maps each scanned file's resource ID to its path. It is cleared and rebuilt on every scan,
     * and deleteDataFromList removes entries for deleted files.
     */
    public static HashMap<Integer,String> memmap = new HashMap<>();
    private ListView listview;
    private FoundListAdapter adapter;
    private ArrayList<FoundData> foundlist = new ArrayList<FoundData>();
    private ArrayList<LocalImgVideo> local = new ArrayList<LocalImgVideo>();
    private MainActivity activity;

    private RelativeLayout relativeLayout;
    private RelativeLayout fileselect;
    private ImageButton ibselect;
    private TextView textViewCancle;
    private TextView textViewSelect;
    private TextView textViewSelectAll;
    private RelativeLayout rl_empty;
    private RelativeLayout clickwidth;
    MyReceiver receiver;

    /**
     * Running ID counter for one scan. getFileDirectory resets it to 0 and getFileList increments
     * it once per file, so IDs are unique across all groups of a single scan.
     */
    private int resourceID;

    public FoundFragment() {
    }

    /**
     * The activity given here is used for uptadeNumerical. With the no-argument constructor,
     * onCreate falls back to getActivity() when that is a MainActivity.
     */
    public FoundFragment(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Built when the fragment object is constructed, from the external storage root plus the
     * configured local directory name.
     */
    private String rootPath = Environment.getExternalStorageDirectory() + "/" + Const.LOCAL_FILE_DIRECTORY;

    private SetActivityBottomBar bottombar;

    public void setOnChangeBottomBarListener(SetActivityBottomBar bottombar) {
        this.bottombar = bottombar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null && getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }
        // Dispatch happens on the "tag" extra, not on the action, so any of the three actions
        // carrying tag "delete" or "update" is handled the same way. The receiver is registered
        // here and unregistered in onDestroy, so the two must stay paired.
        receiver=new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("CHANGE_THE_TITLE3");
        filter.addAction("FILE_DELETE_NOTIFI");
        filter.addAction("UPDATE");
        getActivity().registerReceiver(receiver, new IntentFilter(filter));
    }

    // 标题2个图标返回
    public void doback() {
        relativeLayout.setVisibility(View.VISIBLE);
        fileselect.setVisibility(View.GONE);
        bottombar.setBottomBarVisible();
        is_underedit = false;
        is_allselected = false;
        selected_number = 0;
        textViewSelect.setText("选择");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("KAKA", "onPause");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_found, container,
                false);
        listview = (ListView) rootView.findViewById(R.id.lv_main_found);
        relativeLayout = (RelativeLayout) rootView.findViewById(R.id.Top_theme);
        fileselect = (RelativeLayout) rootView.findViewById(R.id.file_select);
        clickwidth = (RelativeLayout) rootView.findViewById(R.id.click_wide);
        textViewCancle = (TextView) rootView.findViewById(R.id.textViewCancle);
        textViewSelect = (TextView) rootView.findViewById(R.id.textViewSelect);
        textViewSelectAll = (TextView) rootView.findViewById(R.id.textViewSelectAll);
        rl_empty = (RelativeLayout) rootView.findViewById(R.id.notingbac);

        Log.i("CTYCTY", "onCreateView");

        if (bottombar != null) {
            bottombar.setBottomBarVisible();
        }

        adapter = new FoundListAdapter(getActivity(), foundlist);
        adapter.setEmptyBac(rl_empty);
        // Called by the adapter when selection changes. It resets the header label and forwards
        // the current static count to the activity.
        adapter.setOnUpdateFoundTitle(new OnUpdateFoundTitle() {
            @Override
            public void update() {
                if (selected_number > 0) {
                    textViewSelect.setText("选择");
                    activity.uptadeNumerical(selected_number);
                } else {
                    textViewSelect.setText("选择");
                    activity.uptadeNumerical(selected_number);
                }
            }
        });
        listview.setDivider(null);
        setListener();
        listview.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the count is reset here. Edit-mode flags keep their values across a pause, while
        // the rescan below rebuilds every list.
        selected_number = 0;
        Log.i("CTY", "Found onResume");
        getFileDirectory(rootPath);
    }

    /**
     * Scans rootPath one level deep. Each subdirectory becomes a FoundData group, and its path is
     * kept in forres under its name so each group's folder can be found again through getDate
     * after sorting.
     */
    private void getFileDirectory(String rootPath) {
        foundlist.clear();
        local.clear();
        memmap.clear();
        resourceID=0;
        HashMap<String,String> forres = new HashMap<String,String>();
        String filePath = rootPath;
        // listFiles returns null when the folder is missing or unreadable. In that case nothing
        // below runs and the lists stay cleared without an adapter refresh.
        File[] filelist = new File(filePath).listFiles();
        if (filelist != null) {
            for (int i = 0; i < filelist.length; i++) {
                if (filelist[i].isDirectory()) {
                    Log.i("FOUND","DATE:"+filelist[i].getName());
                    forres.put(filelist[i].getName(),filelist[i].getPath());
                    foundlist.add(new FoundData(filelist[i].getName(), null));
                } else if (filelist[i].isFile()) {
                    if (filelist[i].getPath().contains(".avi")) {
                        local.add(new LocalImgVideo(R.drawable.img_found_exam2, filelist[i].getName(), filelist[i].getPath()));
                    } else if (filelist[i].getPath().contains(".jpeg")) {
                        local.add(new LocalImgVideo(R.drawable.img_found_exam, filelist[i].getName(), filelist[i].getPath()));
                    } else {
                        local.add(new LocalImgVideo(R.drawable.img_found_exam3, filelist[i].getName(), filelist[i].getPath()));
                    }

                }
            }

            // Orders groups by descending string comparison. For "b" against "a", compareTo is
            // positive, so the result is -1 and "b" comes first. Equal names give 0.
            Collections.sort(foundlist, new Comparator<FoundData>() {

                @Override
                public int compare(FoundData lhs, FoundData rhs) {
                    int result = 0;
                    String data1 = lhs.getDate();
                    String data2 = rhs.getDate();
                    if (data1.compareTo(data2) > 0) {
                        result = -1;
                    }
                    if (data1.compareTo(data2) < 0) {
                        result = 1;
                    }
                    return result;
                }
            });



            // File lists are filled after sorting, so resource IDs follow the sorted group order.
            // For example, if the first group has 2 files they get IDs 0 and 1, and the next group
            // starts at 2.
            for (int k = 0; k < foundlist.size(); k++) {

                String path = forres.get(foundlist.get(k).getDate());
                foundlist.get(k).setList(getFileList(path));
            }
            // Indices of empty groups are collected in ascending order and removed from the
            // highest down, so earlier indices stay valid. For example, with empty groups at 1 and
            // 3, index 3 is removed first, then 1.
            ArrayList<Integer> cnt = new ArrayList<>();
            for(int i=0;i<foundlist.size();i++){
                if(foundlist.get(i).getList().size()==0)
                    cnt.add(i);
            }
            for(int i=cnt.size()-1;i>=0;i--){
                int m = cnt.get(i);
                // File.delete removes a directory only when it is empty. A group that holds only
                // subdirectories leaves its folder on disk, but the group is still dropped from
                // the list.
                File file = new File(rootPath+"/"+foundlist.get(m).getDate());
                if(file.exists())
                    file.delete();
                foundlist.remove(m);
                Log.i("TAG","foundlist.remove(m);"+m);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lists the regular files directly inside one group directory, skipping nested directories.
     * Every file, whatever its extension, gets the same drawable, the next resource ID and an
     * entry in memmap.
     */
    private ArrayList<LocalImgVideo> getFileList(String rootPath) {
        ArrayList<LocalImgVideo> fileList = new ArrayList<>();
        String filePath = rootPath;
        File[] filelist = new File(filePath).listFiles();
        if (filelist != null) {
            for (int i = 0; i < filelist.length; i++) {
                if (!filelist[i].isDirectory()) {
                    if (filelist[i].isFile()) {

                        LocalImgVideo liv = new LocalImgVideo(R.drawable.img_found_exam2, filelist[i].getName(), filelist[i].getPath());
                        liv.setID(resourceID);
                        Log.i("CTY","memmap.put");
                        Log.i("CTY","resourceID:"+resourceID);
                        Log.i("FOUND","filelist[i].getPath():"+filelist[i].getPath());
                        memmap.put(resourceID,filelist[i].getPath());
                        resourceID++;
                        if (filelist[i].getPath().contains(".avi")) {
                            fileList.add(liv);
                        } else if (filelist[i].getPath().contains(".jpeg")) {
                            fileList.add(liv);
                        } else {
                            fileList.add(liv);
                        }

                    }
                }
            }
        }
        return fileList;
    }

    private void setListener() {
        // Tapping the header enters edit mode, but only when at least one group exists. It hides
        // the header and bottom bar and shows the selection bar.
        clickwidth.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (foundlist.size() == 0)
                    return;
                relativeLayout.setVisibility(View.INVISIBLE);
                fileselect.setVisibility(View.VISIBLE);
                bottombar.setBottomBarInVisible();
                is_underedit = true;

            }
        });
        // Leaves edit mode and also clears FoundActivity's select-all flag. It then reports a
        // count of 0 to the activity and redraws the list so checkmarks disappear.
        textViewCancle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("FoundKen","textViewCancle");
                relativeLayout.setVisibility(View.VISIBLE);
                fileselect.setVisibility(View.GONE);
                bottombar.setBottomBarVisible();
                is_underedit = false;
                is_allselected = false;
                FoundActivity.is_allselected = false;
                selected_number = 0;
                textViewSelect.setText("选择");
                activity.uptadeNumerical(selected_number);
                adapter.notifyDataSetChanged();
                Log.i("JXX", "FoundFragment点击取消");
            }
        });
        textViewSelectAll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runs only when not already all-selected, so a second tap does nothing. The count
                // becomes the total number of files in all groups, for example groups of 3 and 2
                // files give 5.
                if(!is_allselected) {
                    is_allselected = true;
                    // The redraw happens before the count is recomputed. The adapter reacts to the
                    // is_allselected flag, not to selected_number.
                    adapter.notifyDataSetChanged();
                    selected_number = 0;
                    for (int i = 0; i < foundlist.size(); i++) {

                        for (int j = 0; j < foundlist.get(i).getList().size(); j++) {
                            selected_number++;

                        }
                    }
                    textViewSelect.setText("选择");
                    activity.uptadeNumerical(selected_number);
                }
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The bottom bar is shown on both hide and show. Becoming visible triggers a full rescan,
        // and being hidden resets cur_cnt.
        bottombar.setBottomBarVisible();

        if (!hidden) {
            Log.i("CTY", "onHiddenChanged getFileDirectory");
            getFileDirectory(rootPath);
        } else {
            System.gc();
            cur_cnt = 0;
        }

    }

    /**
     * Handles tag "delete" by confirming and removing files, and tag "update" by leaving edit
     * mode. An intent without a tag matches neither branch and does nothing.
     */
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String tag="";
            if(intent!=null)
                tag = intent.getStringExtra("tag");
            Log.i("TAG","onReceive:onReceive");
            if(tag!=null&&tag.equals("delete"))
            {
                // With nothing selected, a toast is shown and no dialog opens.
                if (selected_number == 0) {
                    Toast.makeText(getActivity(), "请选择", Toast.LENGTH_SHORT).show();
                    return;
                }
                //启动对话框删除
                final Dialog dialog;
                final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_version, (ViewGroup) null);
                dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.show();
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                ScreenAdapterUtility sau = new ScreenAdapterUtility(getActivity());
                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                view.measure(w, h);
                int height = view.getMeasuredHeight();
                int width = view.getMeasuredWidth();
                // 拿高和宽,做缩放
                int wddth = (int) (width * Const.Zoom);
                int heihgt = (int) (height * Const.Zoom);
                // The dialog window is fixed at 250 by 156 dp converted to pixels, independent of
                // the measured view size.
                params.width = sau.dip2px(250);
                params.height = sau.dip2px(156);
                dialog.getWindow().setAttributes(params);

                tvTitle = (TextView) view.findViewById(R.id.Tv_title);
                tvHint1 = (TextView) view.findViewById(R.id.Tv_hint1);
                tvHint2 = (TextView) view.findViewById(R.id.Tv_hint2);
                tvUpdate = (TextView) view.findViewById(R.id.Tv_update);
                tvCancle = (TextView) view.findViewById(R.id.Tv_cancel);
                tvConfirm = (TextView) view.findViewById(R.id.Tv_confirm);
                rlLayout1 = (RelativeLayout) view.findViewById(R.id.Rl_layout1);
                rlLayout2 = (RelativeLayout) view.findViewById(R.id.rl_layout2);
                rlLayout3 = (RelativeLayout) view.findViewById(R.id.Rl_layout3);
                ivLine = (ImageView) view.findViewById(R.id.Iv_line2);

                // Reuses the version dialog layout as a delete prompt. The third button row is
                // hidden, the second hint is blanked, rlLayout1 only dismisses, and rlLayout2
                // performs the deletion.
                rlLayout3.setVisibility(View.GONE);
                tvHint2.setVisibility(View.INVISIBLE);
                tvHint2.setText("");
                tvHint1.setText("是否删除所选的文件");
                tvUpdate.setText("取消");
                tvCancle.setText("确定");
                dialog.setContentView(view);
                rlLayout1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.cancel();
                    }
                });
                rlLayout2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        // With everything selected, the whole local directory and the thumbnail
                        // directory are emptied. Otherwise only the checked files and their
                        // thumbnails are removed.
                        if(is_allselected){
                            deleteAll(rootPath);
                            deleteAll(Environment.getExternalStorageDirectory()+"/RenviDexThrumb");
                        }
                        else
                            deleteDataFromList();
                        // The rescan rebuilds the groups from disk after either deletion path,
                        // which also drops groups left empty.
                        getFileDirectory(rootPath);
                        // Edit mode is exited only after a select-all delete. After a partial
                        // delete the user stays in edit mode with the count reset to 0.
                        if(is_allselected){
                            relativeLayout.setVisibility(View.VISIBLE);
                            fileselect.setVisibility(View.GONE);
                            bottombar.setBottomBarVisible();
                            is_underedit = false;
                            is_allselected = false;
                            FoundActivity.is_allselected = false;
                        }
                        selected_number = 0;
                        cur_cnt = 0;
                        activity.uptadeNumerical(selected_number);
                        textViewSelect.setText("选择");
                        adapter.notifyDataSetChanged();

                    }
                });
            }
            else if(tag!=null&&tag.equals("update"))
            {
                // Leaves edit mode like the cancel button, but leaves FoundActivity.is_allselected
                // unchanged.
                Log.i("FOUND","UPDATE_BACK");
                FoundFragment.this.relativeLayout.setVisibility(View.VISIBLE);
                FoundFragment.this.fileselect.setVisibility(View.GONE);
                FoundFragment.this.bottombar.setBottomBarVisible();
                FoundFragment.this.is_underedit = false;
                FoundFragment.is_allselected = false;
                FoundFragment.this.selected_number = 0;
                FoundFragment.cur_cnt = 0;
                FoundFragment.this.activity.uptadeNumerical(selected_number);
                FoundFragment.this.textViewSelect.setText("选择");
                FoundFragment.this.adapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Depth-first delete of everything below rootpath: files are deleted, directories are emptied
     * by recursion and then removed. The rootpath directory itself is kept, and a missing or
     * unreadable path returns at once.
     */
    private void deleteAll(String rootpath) {
        Log.i("FoundKen","deleteAll");
        File file = new File(rootpath);
        File[] Flist = file.listFiles();
        if(Flist==null)
            return;
        for(int i=0;i<Flist.length;i++){
            if(Flist[i].isDirectory())
            {
                deleteAll(Flist[i].getAbsolutePath());
            }
            else
                Flist[i].delete();
        }
        // remove the now-empty subdirectories
        for(int i=0;i<Flist.length;i++){
            if(Flist[i].isDirectory())
            {
                Flist[i].delete();
            }
        }
    }

    /**
     * Deletes each checked file, its thumbnail and its memmap entry, removes it from its group,
     * then drops groups left empty along with their directories. Indices are walked from highest
     * to lowest so removals do not shift the indices still to be processed.
     */
    private void deleteDataFromList(){
        Log.i("FoundKen","deleteFromList");
        for(int i=0;i<foundlist.size();i++){
            ArrayList<Integer> cnt1 = new ArrayList<>();
            for(int j=0;j<foundlist.get(i).getList().size();j++){
                if(foundlist.get(i).getList().get(j).is_checked()){
                    cnt1.add(j);
                }
            }
            for(int k=cnt1.size()-1;k>=0;k--){
                int m = cnt1.get(k);
                File file = new File(rootPath+"/"+foundlist.get(i).getDate()+"/"+foundlist.get(i).getList().get(m).getName());
                if(file.exists())
                    file.delete();
                // The thumbnail path is everything before the first dot in the whole path, plus
                // "_thrumb.jpeg", with every "RenviDex" replaced by "RenviDexThrumb". For example,
                // /x/RenviDex/d/v1.avi maps to /x/RenviDexThrumb/d/v1_thrumb.jpeg.
                new File((file.getPath().split("\\.")[0]+"_thrumb.jpeg").replace("RenviDex", "RenviDexThrumb")).delete();
                int id = foundlist.get(i).getList().get(m).getID();
                memmap.remove(Integer.valueOf(id));
                foundlist.get(i).getList().remove(m);
                Log.i("TAG","cnt1.get(k):"+m);
            }
        }
        ArrayList<Integer> cnt = new ArrayList<>();
        for(int i=0;i<foundlist.size();i++){
            if(foundlist.get(i).getList().size()==0)
                cnt.add(i);
        }
        // Same highest-first removal of empty groups as in getFileDirectory. The directory is
        // deleted only if it is now empty.
        for(int i=cnt.size()-1;i>=0;i--){
            int m = cnt.get(i);
            File file = new File(rootPath+"/"+foundlist.get(m).getDate());
            if(file.exists())
                file.delete();
            foundlist.remove(m);
            Log.i("TAG","foundlist.remove(m);"+m);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * The fragment is its own click listener, but the switch has no cases, so every click falls
     * through and nothing happens.
     */
    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        switch (id){
            default:
                break;
        }
    }

    /**
     * Views of the delete dialog, looked up anew each time the receiver opens it.
     */
    private TextView tvTitle;// 标题
    private TextView tvHint1;// 提示1
    private TextView tvHint2;// 提示2
    private TextView tvUpdate;// 升级
    private TextView tvConfirm;// 确认
    private TextView tvCancle;// 取消
    private RelativeLayout rlLayout1;// 升级布局
    private RelativeLayout rlLayout2;// 取消布局
    private RelativeLayout rlLayout3;// 确定布局

    private ImageView ivLine;// 线
}
