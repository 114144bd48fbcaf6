package com.VelreRel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.VelreRel.android.Constants;
import com.VelreRel.net.KindroidHttpApi;
import com.quarotec.cloudtalk.client.CloudTalkJsonClient;
import com.renvidex.Const;
import com.renvidex.R;

import org.json.JSONObject;

import java.net.URI;

/**
 * Sends the user's feedback text and optional contact, with the account token, as JSON POST to
 * APP_SERVER_DOMAIN/v1 + KindroidHttpApi.URL_API_COMMIT_FEEDBACK, and closes on success.
 */
public class FeedbackActivity extends Activity {
	private EditText etContent, etContact;
	private Button butSubmit;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		etContent = (EditText) findViewById(R.id.Et_feedback);
		etContact = (EditText) findViewById(R.id.Et_contact);
		butSubmit = (Button) findViewById(R.id.But_submit);
		findViewById(R.id.Ib_return_feedback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		butSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String content = etContent.getText().toString().trim();
				if (content.equals("")) {
					Toast.makeText(FeedbackActivity.this, getString(R.string.feedback_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				butSubmit.setEnabled(false);
				new SubmitTask().execute(content, etContact.getText().toString().trim());
			}
		});
	}

	private class SubmitTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				JSONObject data = new JSONObject();
				data.put("token", prefs.getString(Constants.PREF_APP_TOKEN, ""));
				data.put("content", params[0]);
				data.put("contact", params[1]);
				new CloudTalkJsonClient(new URI(Const.APP_SERVER_DOMAIN + "/v1")).execute("POST",
						KindroidHttpApi.URL_API_COMMIT_FEEDBACK, data, Constants.PREF_HTTP_TIMEOUT_DEFAULT * 1000);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			butSubmit.setEnabled(true);
			Toast.makeText(FeedbackActivity.this, getString(sent ? R.string.feedback_sent : R.string.feedback_failed),
					Toast.LENGTH_SHORT).show();
			if (sent) {
				finish();
			}
		}
	}
}
