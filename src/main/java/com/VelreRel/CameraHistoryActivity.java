/*
 * Shows a pull-to-refresh list of motion events for one device and lets the user view an event's
 * picture or remove all events. The device uid and username come from the launching intent and go
 * to the list adapter, which loads rows and reports back through RefreshComplete. Tapping a row
 * stores its position and posts a delayed message; the handler starts a worker thread that fetches
 * the picture, decodes it into the shared bmp field and posts success or failure back, so the
 * picture dialog is opened on the main thread. Both the fetch and the removal call the user client
 * built in onCreate, with the token kept in default preferences.
 */
package com.VelreRel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.adapter.HistoryEventAdapter;
import com.VelreRel.sys.TaskExecutor;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Acts as both listeners of its own list: pulling down makes the adapter refresh, and reaching the
 * bottom makes it add more rows.
 */
public class CameraHistoryActivity extends Activity implements PullToRefreshListView.OnRefreshListener, PullToRefreshListView.OnBottomListener {

    private PullToRefreshListView mMessageListView;
    private HistoryEventAdapter adapter;
    private SharedPreferences prefs;
    private TextView mTitleText;
    private View mEmptyView;
    /**
     * Taken from the "uid" intent extra; passed to the adapter and sent with both the picture
     * fetch and the remove-all call.
     */
    private String uid;
    private String username;
    ProgressBar loading_view;   // loading 動畫
    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * may touch views.
     */
    MessageHandler handler = new MessageHandler();  // Handler 用來跑執行緒
    /**
     * Written on the main thread before message 100 is posted and read by the worker thread; it is
     * the raw list position, not the adapter index.
     */
    int clickPos = 0;   // 使用者按下 ListItem 的位置
    ProgressDialog dialog;      // 原先的 loading Dialog
    /**
     * Written by the worker thread and read on the main thread when message 200 arrives.
     */
    Bitmap bmp = null;          // 使用者按下 ListItem 後要存圖片的容器
    Dialog dialogPic;           // 按下 ListItem 後顯示動態監控圖片的 Dialog
    ImageView btn_right;
    AlertDialog rmMotionDialog;

    private CloudTalkUserClient userClient;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history_list);
        uid = getIntent().getStringExtra("uid");
        username = getIntent().getStringExtra("username");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mTitleText = (TextView) findViewById(R.id.common_title_text);
        mTitleText.setText(getString(R.string.device_list_child_history));

        mEmptyView = findViewById(R.id.empty_view);
        loading_view = (ProgressBar) findViewById(R.id.loading_view);

        // Tapping the empty placeholder asks the adapter to refresh.
        mEmptyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.Refresh();
            }
        });

        mMessageListView = (PullToRefreshListView) findViewById(R.id.message_list);
        mMessageListView.setContext(this);

        adapter = new HistoryEventAdapter(this, uid, username);
        mMessageListView.setAdapter(adapter);
        mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                loading_view.setVisibility(View.VISIBLE);   // 顯示動畫
                clickPos = arg2;    // 存 Click 位置
                // The fetch begins only after a 200 ms delay, through message 100 to the handler.
                handler.sendEmptyMessageDelayed(100, 200);  // 啟動執行緒
            }
        });

        btn_right = (ImageView) findViewById(R.id.btn_right);   // 顯示刪除所有監控圖片的按鈕

        btn_right.setVisibility(View.VISIBLE);
        btn_right.setImageResource(R.drawable.ic_motion_delete);
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btn_right.setLayoutParams(par);

        try {
            // If the server address fails to parse, the error is only printed and userClient stays
            // null.
            userClient = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", 15000);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        mMessageListView.setOnRefreshListener(this);
        mMessageListView.setOnBottomListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog is dismissed here so it is not left attached to the finished window.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * May be called from any thread, since it moves to the main thread before touching the dialog,
     * spinner and toast.
     */
    private void loadImageFail() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
                loading_view.setVisibility(View.GONE);
                Toast.makeText(CameraHistoryActivity.this, getString(R.string.load_image_fail), Toast.LENGTH_LONG).show();
            }
        });
    }


/**
 * Acts as a toggle: if the confirmation is already showing it is closed, otherwise a new one is
 * built and shown.
 */
private void openRemoveAllMotionDialog() {
        
        if (rmMotionDialog != null && rmMotionDialog.isShowing()) {
            rmMotionDialog.dismiss();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.kc_alert));
            builder.setMessage(getString(R.string.do_you_want_to_remove_all_motion));
            builder.setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rmMotionDialog.dismiss();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The removal is a network call, so it runs off the UI thread.
                    TaskExecutor.Execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("DevTag", "uid ="+uid);
                            try {
                                // The token falls back to an empty string when none is stored; the
                                // "response" code is only logged, and the list refresh below
                                // follows whether or not it parses.
                                JSONObject object = userClient.motion_remove(prefs.getString("pref_app_token", ""), uid);
                                int rest;
                                try {
                                    rest = object.getInt("response");
                                    Log.d("DevTag", "remove rest = "+rest);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The adapter is refreshed on the main thread because this code
                                // runs on the executor's thread.
                                runOnUiThread(new Runnable() {
                            
                                    @Override
                                    public void run() {
                                        if (adapter != null) {
                                            adapter.Refresh();
                                        }
                                    }
                                });
                        
                            } catch (CloudTalkException e) {
                                // A client error is only printed; the list is not refreshed.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            // The shown dialog is kept so the cancel button and the toggle check above can reach
            // it.
            rmMotionDialog = builder.show();
            // Only the buttons close it; taps outside are ignored.
            rmMotionDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Message codes: 100 starts the picture fetch, 200 shows the decoded picture, 300 reports a
     * failed load.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A message that comes after the user left fetches and shows nothing.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            switch (msg.what) {
            case 100:
                // The network fetch runs on a new thread, since Android forbids network access on
                // the main thread.
                Thread getPic = new Thread() {
                    public void run() {
                        // Drops the reference to the previous picture before fetching the next
                        // one.
                        if(bmp != null){
                            bmp = null;
                        }
                        takePicFromServer(clickPos);    // 叫動態監控去載圖片
                    }
                };
                getPic.start(); // 啟動執行緒
                break;
            case 200:
                if(dialog != null){
                    dialog.dismiss();       // 關閉下圖操作動畫
                }
                loading_view.setVisibility(View.GONE);  // 關閉動畫
                openDialog(bmp);        // 顯示動態監控圖片
                break;
                
            case 300:
                loadImageFail();
                break;
                
            default:
                break;
            }
        }
    }

    /**
     * Each handled outcome posts one message: 200 when a bitmap was decoded, 300 for a null
     * response, a missing "photo" key, a JSON error, a failed decode or a client error.
     */
    private void takePicFromServer(int position) {  // 從伺服器拿圖片並把圖片轉成 Bitmap
        JSONObject obj = null;
        try {
            // The clicked position is shifted down by one to index the adapter, so a tap at
            // position 3 loads item 2; the event's timestamp identifies the picture on the server.
            obj = getMotionPic(adapter.getItem(position-1).getTimestemp(), prefs.getString("pref_app_token", ""), uid);
            if(obj != null){
                if(obj.has("photo")){
                    try {
                        String photoInString = obj.getString("photo");
                        bmp = stringToBitmap(photoInString);
                        if(bmp != null){    // 圖片轉成 Bitmap 成功
                            handler.sendEmptyMessage(200);  // 發送訊息給 Handler
                        }else{  // 圖片轉成 Bitmap 失敗
                            handler.sendEmptyMessage(300);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(300);
                    }
                }else{
                    handler.sendEmptyMessage(300);
                }
            }else{
                handler.sendEmptyMessage(300);
            }
        } catch (CloudTalkException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(300);
        }
    }

    public JSONObject getMotionPic(long timestamp, String token, String uid) throws CloudTalkException {
        return userClient.getMotionPic(timestamp, token, uid);  // 對伺服器取圖片
    }

    private void openDialog(final Bitmap bitamp) {  // 顯示監控圖片的 Dialog
        // When the progress dialog is showing, this call only dismisses it and no picture is
        // shown.
        if (dialog != null && dialog.isShowing()) { // 按鈕檢查
            dialog.dismiss();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View convertView1 = LayoutInflater.from(this).inflate(R.layout.dialog_motion_img, null); // 把 dialog_motion_img.xml 檔 Layout 拿出來用
            ImageView pic = (ImageView) convertView1.findViewById(R.id.motion_img); // 顯示圖片用的 ImageView
            ProgressBar progress = (ProgressBar) convertView1.findViewById(R.id.motion_progress);   // 顯示圖片動畫, 此需求用不到
            pic.setImageBitmap(bitamp); // 把圖片放入 ImageView
            pic.setVisibility(View.VISIBLE);    // 顯示圖片
            progress.setVisibility(View.GONE);  // 關閉動畫
            builder.setView(convertView1);      // 把圖片放入 Dialog
            dialogPic = builder.show();         // 顯示出來

            WindowManager.LayoutParams params = dialogPic.getWindow().getAttributes(); // 動態設定 Dialog 圖片大小 (寬為螢幕寬, 16:9)
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            params.width = metrics.widthPixels;
            // The height keeps a 16:9 shape from the screen width, e.g. 1080 px wide gives 1080 *
            // 9 / 16.0 = 607.5, cast to 607.
            params.height = (int) (metrics.widthPixels * 9 / 16.0);
            dialogPic.getWindow().setAttributes(params);

            dialogPic.setCanceledOnTouchOutside(true);  // 按下空白處可以關閉 Dialog
            dialogPic.setOnDismissListener(new DialogInterface.OnDismissListener() {    // Dialog 關閉布置

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Once the picture dialog is closed its bitmap is recycled and cannot be drawn
                    // again; the bmp field still points to it until the next tap clears it.
                    if (!dialogPic.isShowing()) {
                        bitamp.recycle();
                        System.gc();
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        adapter.Refresh();
    }

    @Override
    public void OnBottom() {
        adapter.Add();
    }

    /**
     * arg 0 ends a pull refresh and sets whether more rows exist, showing the empty view when none
     * do; arg 1 only updates that flag; any other value only ends the refresh.
     */
    public void RefreshComplete(int arg, boolean hasmore) {
        if (arg == 0) {
            mMessageListView.onRefreshComplete("");
            mMessageListView.setHasMore(hasmore);
            if (!hasmore) {
                // ListView shows this view only while the adapter has no rows.
                mMessageListView.setEmptyView(mEmptyView);
            }
        } else if (arg == 1) {
            mMessageListView.setHasMore(hasmore);
        } else {
            mMessageListView.onRefreshComplete("");
        }
    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void onBack(View view) {
        onBackPressed();
    }

    public void OnCommit(View v){
        openRemoveAllMotionDialog();
    }
    @Override
    public void onBackPressed() {

        // Looks through up to 100 running tasks for one whose base activity is the device list.
        boolean hasMain = false;
        ActivityManager am3 = (ActivityManager) getSystemService(ACTIVITY_SERVICE);;
        List<ActivityManager.RunningTaskInfo> appList3 = am3.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo running: appList3){
            if(running.baseActivity.getClassName().equals(DeviceListActivity.class.getName())){
                hasMain = true;
            }
        }

        // With the device list already in a task, finishing is enough; otherwise it is started
        // first so back leads there.
        if (hasMain) {
            finish();
        } else {
            Intent intent = new Intent(this, DeviceListActivity.class);
            // CLEAR_TOP removes any activities above an existing device list instance in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    private Bitmap stringToBitmap(String encodeByte) {  // Base64 圖片轉 Bitmap
        Bitmap bitmap = null;
        // URL_SAFE expects '-' and '_' in place of '+' and '/'.
        byte[] bytes = Base64.decode(encodeByte, Base64.URL_SAFE);
        InputStream is = new ByteArrayInputStream(bytes);

        BitmapFactory.Options option = new BitmapFactory.Options();
        // decodeStream returns null when the bytes are not a decodable image, which the caller
        // turns into message 300.
        bitmap = BitmapFactory.decodeStream(is, null, option);

        return bitmap;
    }

}
