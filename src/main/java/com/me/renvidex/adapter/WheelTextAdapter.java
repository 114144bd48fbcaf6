/*
 * Supplies centered TextView rows for a TosGallery wheel from a list of strings, drawing the row
 * at selpos larger and in solid white and the others smaller and half transparent. setData always
 * triggers a rebind, and setSelectPos does so only when the position changes. Row height is taken
 * from ScreenAdapterUtility when a row is first created.
 */
package com.me.renvidex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.me.renvidex.utility.ScreenAdapterUtility;
import com.me.renvidex.widget.TosGallery;

import java.util.ArrayList;

public class WheelTextAdapter extends BaseAdapter {
    ArrayList<String> mData = null;
    int mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    int mHeight = 50;
    int selpos = 0;
    Context mContext = null;
    ScreenAdapterUtility sau = null;
    
    public WheelTextAdapter(Context c) {
        mContext = c;
        sau = new ScreenAdapterUtility(c);

    }
    
    public void setData(ArrayList<String> data) {
        mData = data;
        notifyDataSetChanged();
    }
    
    public void setItemSize(int width, int height) {
        mWidth = width;
    
    }
    
    /**
     * Repeated calls with the already selected position do not refresh the rows.
     */
    public void setSelectPos(int pos) {
        if (selpos != pos) {
            selpos = pos;
            notifyDataSetChanged();
        }
    }
    @Override
    public int getCount() {
        // Zero rows until setData supplies a list, and a null list also gives zero.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = null;
        // Layout params and gravity are set only on a newly made TextView; recycled rows keep
        // them, and only text, size and color are reapplied below.
        if (convertView == null) {
            convertView = new TextView(mContext);
            
            int width = sau.getFullHeightAfterAdapt2(150);
            Log.i("screenadapt", "size:"+width);
            convertView.setLayoutParams(new TosGallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,sau.getFullWidthAfterAdapt2(150)));
            view = (TextView)convertView;
            view.setGravity(Gravity.CENTER);
        }
        if (view == null) {
            view = (TextView)convertView;
        }
        
        // Sizes 20 and 15 are in scaled pixels, the unit setTextSize(float) uses; alpha 128 draws
        // unselected rows at about half opacity.
        if (selpos == position) {
            view.setTextColor(Color.rgb(255,255,255));
            view.setTextSize(20);
        } else {
            view.setTextSize(15);
            view.setTextColor(Color.argb(128,255,255,255));
        }
        // Rows are requested only when getCount is above zero, which requires that setData has
        // supplied a list.
        String info = (String)mData.get(position);
            
        view.setText(info);
        return convertView;
    }
}
