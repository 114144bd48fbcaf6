package com.VelreRel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvidex.R;

public class AboutFragment extends Fragment {
    private ProgressDialog mProgressDialog;
    private DeviceListActivity mActivity;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a DeviceListActivity. Attaching to any other activity throws
        // ClassCastException here.
        mActivity = (DeviceListActivity)activity;
        // The waiting dialog uses the host as its context. Touches outside it do not dismiss it.
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.waiting));
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about, null);
        init(root);
        return root;
    }
    private void init(View root) {
        
    }

}
