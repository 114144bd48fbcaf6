package com.VelreRel;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renvidex.R;

/**
 * mFromUser separates user toggles from programmatic changes. It is cleared only while setChecked()
 * or restore() change the switch, so changeSetting() runs only for user toggles.
 */
public abstract class SwitchSettingItem extends SettingItem {
	private TextView mNameView;
	private CompoundButton mSwitchView;
	boolean mFromUser = true;

	public SwitchSettingItem(View itemView, String name) {
		mNameView = (TextView) itemView.findViewById(R.id.setting_name);
		mNameView.setText(name);

		mSwitchView = (CompoundButton) itemView.findViewById(R.id.setting_switch);
		// The screen sets the state itself; a restored state would reach changeSetting().
		mSwitchView.setSaveEnabled(false);
		mSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mFromUser)
					changeSetting();
			}
		});
		mSwitchView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mFromUser = true;
				// Returning false lets the switch still handle the touch and toggle itself.
				return false;
			}
		});
	}

	public void setName(String name) {
		mNameView.setText(name);
	}

	public boolean isChecked() {
		return mSwitchView.isChecked();
	}

	public void setChecked(boolean on) {
		// Cleared first so the listener skips changeSetting().
		mFromUser = false;
		mSwitchView.setChecked(on);
		mFromUser = true;
	}

	@Override
	public void restore() {
		mFromUser = false;
		// Flips the switch back without calling changeSetting().
		mSwitchView.setChecked(!mSwitchView.isChecked());
		mFromUser = true;
	}

}
