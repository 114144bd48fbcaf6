/*
 * Edits a camera's name and description and saves them to the cloud service. init pre-fills both
 * fields from the "name" and "description" intent extras and attaches a shared watcher, a clear
 * icon and a 16-character input filter on the name. OnCommit rejects a blank name; otherwise it
 * starts ReNameTask with the "uid" extra. That task shows the progress dialog and calls
 * updateCameraInfo with the stored token and sid. On a 200 it returns the new name to the caller
 * with RESULT_OK; any other status gives a failure toast.
 */
package com.VelreRel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.utils.ShowToastUtil;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;

import java.net.URI;
import java.net.URISyntaxException;

public class CameraDetailsSettingsActivity extends Activity {
    private ImageView ivDelete;
    private Button btn_commit;
    private TextView tv_text_size;
    private EditText et_camera_name, et_camera_details;
    private ProgressDialog mProgressDialog;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_details);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.waiting));
        init();
    }

    private void init() {
        // Either extra may be absent. Only non-null, non-empty values are copied into the fields.
        String name = getIntent().getStringExtra("name");
        String description = getIntent().getStringExtra("description");
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.common_title_text)).setText(R.string.kc_camera_details);
        btn_commit = (Button) findViewById(R.id.btn_right);
        btn_commit.setText(getString(R.string.ok));
        btn_commit.setVisibility(View.VISIBLE);
        et_camera_details = (EditText) findViewById(R.id.et_camera_details);

        et_camera_name = (EditText) findViewById(R.id.common_edittext);
        et_camera_name.setSingleLine(true);
        ivDelete = (ImageView) findViewById(R.id.common_edittext_delete);
        // One watcher serves both fields, so editing either one refreshes the counter and the
        // clear icon.
        et_camera_name.addTextChangedListener(watcher);
        et_camera_details.addTextChangedListener(watcher);
        tv_text_size = (TextView) findViewById(R.id.tv_text_size);
        ivDelete.setOnClickListener(clickListener);

        if (name != null && !name.equals("")) {
            et_camera_name.setText(name);
            // Puts the caret after the pre-filled text.
            et_camera_name.setSelection(et_camera_name.getText().toString().length());
        }
        if (description != null && !description.equals("")) {
            et_camera_details.setText(description);
            et_camera_details.setSelection(et_camera_details.getText().toString().length());
        }
        et_camera_name.setSingleLine(true);
        // The filter is added after the pre-fill, so the setText calls above are not checked
        // against the 16-character limit.
        et_camera_name.setFilters(new InputFilter[]{inputFilter});
        // prefs is read later by ReNameTask, so it must be set before a commit can run.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Clears the name, just like clickListener does for the delete icon.
     */
    public void onDeletePressed(View v){
        et_camera_name.setText("");
    }

    public void OnCommit(View view) {
        // Both values are trimmed, so a name made only of spaces counts as blank and is rejected.
        String name = et_camera_name.getText().toString().trim();
        String details = et_camera_details.getText().toString().trim();
        if (name.trim().equals("")) {
            ShowToastUtil.showToast(this, getString(R.string.kc_camera_name_not_null), Toast.LENGTH_SHORT);
        } else {
            runReNameTask(getIntent().getStringExtra("uid"), name,details);
        }
    }

    public void onBack(View view) {
        finish();
    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The counter shows the description length against 500, e.g. 42 characters gives
            // "42/500". The name field updates it too.
            tv_text_size.setText(et_camera_details.getText().toString().length() + "/500");
            // The clear icon is shown only while the name is non-empty.
            if (et_camera_name.getText().toString().equals("")) {
                ivDelete.setVisibility(View.GONE);
            } else {
                ivDelete.setVisibility(View.VISIBLE);
            }
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            et_camera_name.setText("");
        }
    };

    /**
     * Blocks an entire insertion when the inserted text plus the field's whole current text (dest,
     * including any selection being replaced) is longer than 16. For example, 14 existing
     * characters plus 3 pasted gives 17 > 16, so a toast appears and nothing is inserted.
     */
    InputFilter inputFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            if (source.toString().length() + dest.toString().length() > 16) {
                ShowToastUtil.showToast(CameraDetailsSettingsActivity.this,
                        "字数超出限制范围");
                // Returning an empty string drops the insertion; returning source unchanged
                // accepts it as typed.
                source = "";
            }
            return source;
        }
    };

    public void runReNameTask(String uid, String nick,String description) {
        // The order uid, nick, description matches params[0], params[1] and params[2] in
        // doInBackground.
        String[] params = {uid, nick,description};

        new ReNameTask().execute(params);
    }

    private class ReNameTask extends AsyncTask<String, Void, Integer> {
        private String errorMsg;

        @Override
        protected Integer doInBackground(String... params) {
            // 1000 stays the result if an exception is thrown. Since it is not 200, onPostExecute
            // takes the failure branch.
            int response = 1000;
            try {
                // Uses a fixed 5000 ms timeout rather than a stored preference.
                CloudTalkUserClient userClient = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", 5000);
                // Token and sid come from preferences and default to empty strings. The last
                // argument is always passed as "".
                response = userClient.updateCameraInfo(prefs.getString("pref_app_token",""),prefs.getString("pref_app_sid",""),params[0],params[1],params[2],"");
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (CloudTalkException e){
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog is closed before the result is checked, so it goes away on both outcomes.
            mProgressDialog.cancel();
            if (result.intValue() == 200) {
                // "dvname" carries the new name back to ManagementActivity.
                CameraDetailsSettingsActivity.this.setResult(RESULT_OK,
                        new android.content.Intent().putExtra("dvname", et_camera_name.getText().toString().trim()));
                CameraDetailsSettingsActivity.this.finish();
            } else {
                // Any status other than 200, including the 1000 from a caught exception, ends up
                // here and the screen stays open.
                ShowToastUtil.showToast(getApplicationContext(), "更新失败", Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }
    }
}
