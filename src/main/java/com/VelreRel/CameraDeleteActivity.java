/*
 * Confirms with the user and then removes a camera from the cloud account. deleteCamera only
 * continues once the confirmation checkbox is ticked, then moves the network work to a background
 * thread. There, runAdandonTask calls motion_remove and then abandon on the cloud client for the
 * inherited device's uid, using the stored app token. A 200 from abandon deletes the camera's
 * cached snapshot, returns RESULT_OK and closes the screen. Any other status shows an error toast
 * on the UI thread.
 */
package com.VelreRel;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import com.VelreRel.sys.TaskExecutor;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class CameraDeleteActivity extends NetBaseActivity {

    /**
     * The confirmation checkbox; its checked state is the only gate on deletion.
     */
    private CheckBox cbReadText;
    private ProgressDialog mProgressDialog;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_delete);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.waiting));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        init();
    }

    private void init() {
        ((TextView)findViewById(R.id.common_title_text)).setText(R.string.kc_delete_camera);
        cbReadText = (CheckBox) findViewById(R.id.cb_read_text);
    }

    /**
     * Flips the checkbox, so tapping the view wired to this handler toggles it.
     */
    public void check(View v){
        cbReadText.setChecked(!cbReadText.isChecked());
    }

    public void deleteCamera(View view) {
        if(cbReadText.isChecked()) {
            // Runs the requests off the main thread; the uid is read from the device when the task
            // runs.
            TaskExecutor.Execute(new Runnable() {
                @Override
                public void run() {
                    runAdandonTask(device.getUid());
                }
            });
        } else {
            cbReadText.findFocus();
            Toast.makeText(this, R.string.kc_alert_read_info, Toast.LENGTH_SHORT).show();
        }
    }

    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    private void runAdandonTask(String uid) {
        // The stored timeout is in seconds (default 15), so the default gives 15 × 1000 = 15000
        // ms.
        int timeout = prefs.getInt("pref_http_timeout", 15) * 1000;
        CloudTalkUserClient userClient = null;
        try {
            userClient = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", timeout);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // A failed motion_remove is only logged, and abandon is still tried afterwards.
        try {
            userClient.motion_remove(prefs.getString("pref_app_token", ""), uid);
        } catch (CloudTalkException e) {
            e.printStackTrace();
        }
        try {
            final int response = userClient.abandon(prefs.getString("pref_app_token", ""), uid);
            // Only HTTP 200 counts as success; any other status goes to the error toast.
            if(response == 200) {
                // The cached snapshot path is built from the uid, e.g. uid "ABC" gives "<external
                // cache>/temp/ABC.jpg". It is deleted only when present.
                File file = new File(getExternalCacheDir() + "/temp", uid + ".jpg");
                if(file.exists()){
                    file.delete();
                }
                setResult(RESULT_OK);
                finish();
            } else {
                // This method runs on the executor thread, so the toast is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CameraDeleteActivity.this, getString(R.string.error_connect_to_server), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (CloudTalkException e) {
            // An exception from abandon is only logged. No toast appears and the screen stays
            // open.
            e.printStackTrace();
        }
    }

    /**
     * Left empty; this screen does not react to these request or init callbacks.
     */
    @Override
    protected void doRequestSuccess(Message in_msg) {

    }

    @Override
    protected void doRequestFailure(Message in_msg) {

    }

    @Override
    protected void InitSuccess(Message in_msg) {

    }

    @Override
    protected void InitFailure(Message in_msg) {

    }

}
