/*
 * Binds one row per hour: the zero-padded hour and a grid of recordings built from that row's
 * ListInfoTime. Tapping a grid cell with a nonzero length starts VideoActivity with the file's
 * name, type and length, the device, and a media transport picked from the device URL and the NAT
 * types of both sides. setDevice has to be called before any cell is tapped, because the click
 * handler reads device directly; setNatType supplies the local NAT type, which is 0 until set.
 */
package com.VelreRel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.ListInfoTime;
import com.VelreRel.VideoActivity;
import com.VelreRel.android.Constants;
import com.VelreRel.android.Device;
import com.renvidex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeListAdapter extends BaseAdapter {
    final String LOG_TITLE = "tester => ListAdapterTime";
    Context mContext=null;
    LayoutInflater mInflater=null;
    List<ListInfoTime> mListInfoKS = null;
    Device device;
    int natType;
    public TimeListAdapter(Context context, List<ListInfoTime> listInfo){
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListInfoKS = listInfo;
    }
    
    public void setDevice(Device deivce){
    	this.device = deivce;
    }
    public void setNatType(int type){
    	this.natType = type;
    }
    public int getNatType(){
    	return natType;
    }
    @Override
    public int getCount() {
        return mListInfoKS.size();
    }

    @Override
    public Object getItem(int position) {
        return mListInfoKS.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0.
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ListAdapterItem listItem = null;

        // A recycled view without a tag is inflated afresh rather than reused.
        if( convertView == null || convertView.getTag() == null){
            convertView = mInflater.inflate(R.layout.time_list_adapter, null);
            listItem = new ListAdapterItem(convertView);
            
            convertView.setTag(listItem);
        } else {
            listItem = (ListAdapterItem)convertView.getTag();
        }

        final ListInfoTime listInfo = (ListInfoTime) getItem(position);
        int hour             = listInfo.getHour();
        int gridViewCount    = listInfo.getGridViewCount();

        // Example: hour 7 is shown as 07.
        String date = String.format("%02d", hour);
        listItem.mTextDate.setText(date);

        // The image and text keys of each cell map are bound by the SimpleAdapter below to imgFile
        // and textTime.
        List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
        for(int i = 0; i < gridViewCount; i++){
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("image", listInfo.getGridViewImage(i));
            map.put("text" , listInfo.getGridViewTime(i));
            list.add(map);
        }

        // A new grid adapter and click listener are created on every bind, so a recycled row shows
        // and opens only the current hour's files.
        SimpleAdapter adapter = new SimpleAdapter(listItem.mGridView.getContext(),
                                                  list,
                                                  R.layout.gridview_item,
                                                  new String[]{"image", "text"},
                                                  new int[]{R.id.imgFile, R.id.textTime}
                                                  );
        listItem.mGridView.setAdapter(adapter);

        listItem.mGridView.setOnItemClickListener(new OnItemClickListener() {      
            // This position is the tapped cell inside the grid and shadows the row position of
            // getView.
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                String test    = listInfo.getGridViewName(position);
                int type       = listInfo.getGridViewType(position);
                int length     = listInfo.getGridViewLength(position);
                
                if(length != 0){
                    Intent intent = new Intent(mContext, VideoActivity.class);
                    int deviceNATType = device.getNat();

                    // A direct device URL takes precedence over any NAT comparison.
                    if(device.getUrl() != null){
                        intent.putExtra(Constants.EXTRA_MEDIA_TRANSPORT, Constants.MEDIA_TRANSPORT_HTTP_PUSH);
                    }else if(natType != 0 && natType != 1 &&
                             deviceNATType != 0 && deviceNATType != 1){
                        // Relay is chosen only for the NAT pairs (4,4), (4,6) and (6,4); for
                        // example local 6 with device 6, or local 4 with device 2, falls through
                        // to streaming.
                        if(natType == 4 && deviceNATType == 4){
                            intent.putExtra(Constants.EXTRA_MEDIA_TRANSPORT, Constants.MEDIA_TRANSPORT_RELAY);
                        }else if(natType == 4 && deviceNATType == 6){
                            intent.putExtra(Constants.EXTRA_MEDIA_TRANSPORT, Constants.MEDIA_TRANSPORT_RELAY);
                        }else if(natType == 6 && deviceNATType == 4){
                            intent.putExtra(Constants.EXTRA_MEDIA_TRANSPORT, Constants.MEDIA_TRANSPORT_RELAY);
                        }else{
                            intent.putExtra(Constants.EXTRA_MEDIA_TRANSPORT, Constants.MEDIA_TRANSPORT_STREAMING);
                        }
                    }else{
                        // either side reports NAT type 0 or 1
                        intent.putExtra(Constants.EXTRA_MEDIA_TRANSPORT, 4);
                    }
                    intent.putExtra("FileLength", length);
                    intent.putExtra("FileType", type);
                    intent.putExtra("FileName", test);
                    // Device is Serializable, so the whole object travels inside the intent.
                    intent.putExtra(Constants.EXTRA_DEVICE, device);
                    mContext.startActivity(intent);
                }else{
                    Toast.makeText(mContext, "Length is 0.", Toast.LENGTH_SHORT).show();      
                }
            }
        });

        return convertView;
    }

    class ListAdapterItem {
        TextView mTextDate          = null;
        GridView mGridView          = null;

        public ListAdapterItem(View view) {
            mTextDate = (TextView) view.findViewById(R.id.textDate);
            mGridView = (GridView) view.findViewById(R.id.gridViewList);
        }
    }
}
