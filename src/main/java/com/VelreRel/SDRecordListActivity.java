package com.VelreRel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.VelreRel.android.Device;
import com.me.renvidex.calendar.CalendarShow;
import com.me.renvidex.inter.OnClearFloatCalendar;
import com.renvidex.R;

/**
 * Picks a day of a camera's SD-card recordings on the app's month calendar (CalendarShow) and
 * opens TimeListActivity for it with the "Device" and "nattype" this screen was given.
 */
public class SDRecordListActivity extends Activity implements OnClearFloatCalendar {
	private Device device;
	private int natType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sd_record);
		device = (Device) getIntent().getSerializableExtra("Device");
		natType = getIntent().getIntExtra("nattype", 0);
		((TextView) findViewById(R.id.common_title_text)).setText(R.string.device_list_child_device_file);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		new CalendarShow(this, (LinearLayout) findViewById(R.id.Ll_calendar), this).doCreate();
	}

	/**
	 * CalendarShow gives the day as yyyy-M-d; TimeListActivity reads "date" as d-M-yyyy.
	 */
	@Override
	public void clear(String date) {
		String[] day = date.split("-");
		Bundle bundle = new Bundle();
		bundle.putString("date", day[2] + "-" + day[1] + "-" + day[0]);
		bundle.putSerializable("Device", device);
		bundle.putInt("nattype", natType);
		startActivity(new Intent(this, TimeListActivity.class).putExtras(bundle));
	}
}
