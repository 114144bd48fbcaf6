/*
 * Adapter for a list grouped by date: each FoundData row shows a date label and a GridView of its
 * items, tall enough to fit all of them at three per row. Each getView builds a new
 * GridViewAdapter that shares one bitmap cache with every other grid, records it in map under the
 * row's date and hands it the title listener. setEmptyBac must be called before getCount, and
 * setOnUpdateFoundTitle before rows are shown, for grids to get the listener.
 */
package com.me.renvidex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.me.renvidex.entity.FoundData;
import com.me.renvidex.inter.OnUpdateFoundTitle;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.renvidex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FoundListAdapter  extends BaseAdapter {
    private Context context;
    private ArrayList<String> testdata=new ArrayList<>();
    private ArrayList<FoundData> data;
    private GridViewAdapter adapter;
    /**
     * Bitmap cache shared by every GridViewAdapter this adapter creates.
     */
    private HashMap<String,Bitmap> localcache=new HashMap<>();
    private OnUpdateFoundTitle update;
    /**
     * Keyed by date string. The constructor adds a null entry per date, so repeated dates collapse
     * to one key, and getView replaces that entry with the latest grid adapter.
     */
    private HashMap<String,GridViewAdapter> map=new HashMap<>();
    private RelativeLayout rl_empty;

    public FoundListAdapter(Context context, ArrayList<FoundData> data) {
        this.context=context;
        this.data=data;
        for (int i=0;i<data.size();i++){
            map.put(data.get(i).getDate(),null);
        }

    }

    @Override
    public int getCount() {
        Log.i("FOUND","data.size:"+data.size());
        if (data.size()==0){
            rl_empty.setVisibility(View.VISIBLE);
        }else{
            rl_empty.setVisibility(View.GONE);
        }
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView==null){
            convertView=View.inflate(context,R.layout.fragment_found_list,null);
        }
        TextView tv=(TextView)convertView.findViewById(R.id.tv_date);
        String showdate=checkdate(position);
        tv.setText(showdate);
        GridView gv=(GridView)convertView.findViewById(R.id.gv_list);
        int num=data.get(position).getList().size();
        Log.i("FOUND","num:"+num);
          //设置高度
        ViewGroup.LayoutParams params=gv.getLayoutParams();
        ScreenAdapterUtility sau=new ScreenAdapterUtility(context);
        // Rounds the item count up to whole rows of three, each getHeightAfterAdapt2(210) tall: 7
        // items give 3 rows, 6 give 2, and none give height 0.
        int abs=num%3;
        if (abs==0){
            params.height=sau.getHeightAfterAdapt2(210)*num/3;
        }else {
            params.height=sau.getHeightAfterAdapt2(210)*(num/3+1);
        }

            int size = data.get(position).getList().size();
            Log.i("CTY", "size:" + size);
            Log.i("CTY", "new");
            // Built anew on every call, even for a recycled row, so the grid always matches this
            // position's list.
            adapter = new GridViewAdapter(context, data.get(position).getList(), localcache);
            map.put(data.get(position).getDate(), adapter);
            adapter.setOnUpdateFoundTitle(update);
            gv.setAdapter(adapter);
            Log.i("CTY", "height:" + gv.getHeight());

        return convertView;

    }

    /**
     * Compares the stored date with today's and with 24 hours earlier, both as yyyy-MM-dd,
     * returning 今天 or 昨天 on a match and the stored string otherwise.
     */
    private String checkdate(int position){
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
        Date date=new Date();
        Date yes_date=new Date(date.getTime() - 86400000L);
        String result=data.get(position).getDate();
        String currentdate= format.format(date);
        String yesdate=format.format(yes_date);
        Log.i("CTY","result:"+result);
        Log.i("CTY","currentdate:"+currentdate);
        if (currentdate.equals(result)){
           result="今天";

        }else if (yesdate.equals(result)){
            result="昨天";
        }
        return result;
    }

    public void setOnUpdateFoundTitle(OnUpdateFoundTitle update){
        this.update=update;
    }
    public void setEmptyBac(RelativeLayout  rl_empty){
        this.rl_empty=rl_empty;
    }
    public class ViewHolder {

        private GridViewAdapter adapter;
        public GridViewAdapter getAdapter(){
            return adapter;
        }
        public void setAdapter(GridViewAdapter adapter){
            this.adapter=adapter;
        }
    }
}
