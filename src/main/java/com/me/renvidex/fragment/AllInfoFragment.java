/*
 * Hosts a pull-to-refresh list and answers its two refresh callbacks. Each callback waits about
 * 400 ms on a new background thread, then moves to the UI thread to show a toast and notify the
 * adapter if there is one. Only the pull-down path also tells the list that its refresh is
 * complete. No data is loaded here.
 */
package com.me.renvidex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.me.renvidex.adapter.AllInfoAdapter;
import com.me.renvidex.entity.AllInfoList;
import com.me.renvidex.utility.RefreshListView;
import com.renvidex.R;

import java.util.ArrayList;
import java.util.List;

public class AllInfoFragment extends Fragment implements RefreshListView.IReflashListener{
    /**
     * The adapter is never assigned in this class, so the null checks below skip notifying it.
     */
    private AllInfoAdapter adapter;
    private RefreshListView listview;
    /**
     * The list starts empty and nothing in this class adds to it.
     */
    private List<AllInfoList> list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 初始化此布局
        View view = inflater.inflate(R.layout.fragment_allinfo, container, false);
        listview = (RefreshListView) view.findViewById(R.id.listview_Camera);
        return view;
    }

    @Override
    public void onDownPullRefresh() {
        Log.i("CTY", "onDownPullRefresh");
        // The sleep runs on its own thread so the UI thread stays free, and the widget updates are
        // sent back through runOnUiThread.
        new Thread(){
            public void run() {
                try {
                    sleep(400);
                    // getActivity() returns null if the fragment detached during the sleep. The
                    // resulting exception is caught below and only printed.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "\ufffd\u0475\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT).show();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            // This ends the list's pull-down refreshing state; onReflash never
                            // calls it.
                            listview.refreshComplete();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onReflash() {
        // Uses the same delay and UI-thread pattern as above but leaves the list's refresh state
        // alone.
        new Thread(){
            public void run() {
                try {
                    sleep(400);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2", Toast.LENGTH_SHORT).show();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
