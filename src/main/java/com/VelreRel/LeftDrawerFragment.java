/*
 * Fills the left navigation drawer of DeviceListActivity with entries for my cameras, shared
 * cameras, about and account management. A click closes the drawer and asks the activity to show
 * the fragment whose id the entry stands for: 0, 17, 4 or 1. The activity's mCurrentFragmentId
 * decides which entries are drawn highlighted. The account entry shows the account name read from
 * the fragment arguments or, failing that, from AccUtil.
 */
package com.VelreRel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.VelreRel.utils.AccUtil;
import com.renvidex.R;

import java.util.Locale;

public class LeftDrawerFragment extends Fragment implements View.OnClickListener {

	private DeviceListActivity mActivity;
	private ProgressDialog mAccLoadingDialog;

	private String mAccount = null;

	private View mMyCamerasEntry;
	private View mShareCamerasEntry;

	private View mAboutEntry;
	private View mAccManageEntry;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a DeviceListActivity; any other activity throws ClassCastException
		// here.
		mActivity = (DeviceListActivity) activity;
		mAccLoadingDialog = new ProgressDialog(mActivity);
		mAccLoadingDialog.setMessage(getString(R.string.waiting));
		mAccLoadingDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_left_drawer, null);
		// With no arguments, getArguments() returns null and the call throws, so the catch falls
		// back to the account stored by AccUtil; a bundle without the key gives null, which the
		// next check handles.
		try {
			mAccount = getArguments().getString("Account");
		} catch (Exception e) {
			mAccount = AccUtil.getInstance(mActivity).getAccount();
		}
		if (mAccount == null) {
			mAccount = AccUtil.getInstance(mActivity).getAccount();
		}
		// For China and Taiwan locales the stored account label is shown in its Chinese spelling
		// and elsewhere in its English one, so a name saved under one locale reads right in the
		// other.
		Locale locale = mActivity.getResources().getConfiguration().locale;
		String country = locale.getCountry();
		if (country.equals("CN") || country.equals("TW")) {
			if (mAccount.equals("WeChat"))
				mAccount = "微信";
		} else {
			if (mAccount.equals("微信"))
				mAccount = "WeChat";
		}
		initView(root);
		return root;
	}

	private void initView(View root) {
		// The fill view gets this listener too, but onClick returns early for it, so tapping it
		// leaves the drawer open.
		root.findViewById(R.id.fill).setOnClickListener(this);

		mMyCamerasEntry = root.findViewById(R.id.my_cameras);
		setupEntry(mMyCamerasEntry, getString(R.string.kc_my_camera),
				R.drawable.main_listicon_mycamera);
		mMyCamerasEntry.setOnClickListener(this);

		mShareCamerasEntry = root.findViewById(R.id.share_cameras);
		setupEntry(mShareCamerasEntry,
				getString(R.string.device_list_more_share_camera),
				R.drawable.main_listicon_mycamera);
		mShareCamerasEntry.setOnClickListener(this);
		mShareCamerasEntry.setVisibility(View.VISIBLE);

		mAboutEntry = root.findViewById(R.id.about);
		setupEntry(mAboutEntry, getString(R.string.device_list_more_about),
				R.drawable.more_listicon_about);
		mAboutEntry.setOnClickListener(this);

		mAccManageEntry = root.findViewById(R.id.accout_manage);
		// The account entry sets only its text and keeps whatever icon its layout gives.
		setupEntry(mAccManageEntry, mAccount);
		mAccManageEntry.setOnClickListener(this);

		setFocusStateColor();
	}

	/**
	 * Each entry is highlighted only when mCurrentFragmentId matches the id its click sends; the
	 * account entry (4) is never recoloured here. The id is read on each call, so the colours
	 * reflect the activity's state at call time.
	 */
	public void setFocusStateColor() {
		if (mActivity.mCurrentFragmentId == 1)
			setEntryFocusColor(mAboutEntry);
		else
			setEntryGrayColor(mAboutEntry);

		if (mActivity.mCurrentFragmentId == 0)
			setEntryFocusColor(mMyCamerasEntry);
		else
			setEntryGrayColor(mMyCamerasEntry);

		if (mActivity.mCurrentFragmentId == 17)
			setEntryFocusColor(mShareCamerasEntry);
		else
			setEntryGrayColor(mShareCamerasEntry);
	}

	/**
	 * Highlight: switch_white text on a dark blue background.
	 */
	private void setEntryFocusColor(View entry) {
		((TextView) entry.findViewById(R.id.more_name)).setTextColor(this
				.getResources().getColor(R.color.switch_white));
		entry.setBackgroundColor(Color.rgb(22, 49, 77));
	}

	/**
	 * Unhighlighted: white text on black.
	 */
	private void setEntryGrayColor(View entry) {
		((TextView) entry.findViewById(R.id.more_name))
				.setTextColor(Color.rgb(255, 255, 255));
		entry.setBackgroundColor(Color.rgb(0, 0, 0));
	}

	private void setupEntry(View entryView, String name, int rid) {
		TextView tv = (TextView) entryView.findViewById(R.id.more_name);
		tv.setText(name);
		ImageView iv = (ImageView) entryView.findViewById(R.id.more_icon);
		iv.setImageResource(rid);
	}

	private void setupEntry(View entryView, String name) {
		TextView tv = (TextView) entryView.findViewById(R.id.more_name);
		tv.setText(name);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fill)
			return;

		mActivity.mDrawerLayout.closeDrawer(Gravity.LEFT);

		// A click on a view with none of the ids below still closes the drawer but shows no
		// fragment.
		Bundle extras = new Bundle();
		if (v.getId() == R.id.my_cameras) {
			extras.putInt("fragmentId", 0);
			mActivity.showFragment(extras, false, true);
		} else if (v.getId() == R.id.share_cameras) {
			extras.putInt("fragmentId", 17);
			mActivity.showFragment(extras, false, true);
		} else if (v.getId() == R.id.accout_manage) {
			extras.putInt("fragmentId", 4);
			mActivity.showFragment(extras, false, true);
		} else if (v.getId() == R.id.about) {
			extras.putInt("fragmentId", 1);
			mActivity.showFragment(extras, false, true);
		}
	}
}
