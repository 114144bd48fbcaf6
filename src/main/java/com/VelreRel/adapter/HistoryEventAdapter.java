/*
 * Pages the motion events of one device uid from the cloud server into a list, rows items per
 * page. Refresh loads page 1 and Add loads the next page; each hands a GetEventTask to
 * TaskExecutor, whose run calls getEvent and posts the parsed Group to handler. handler replaces
 * the list (arg1 0) or appends to it (arg1 1), recomputes hasmore, clears ISRUN and reports back
 * through activity.RefreshComplete. ISRUN keeps a second load from starting while one is pending,
 * and page is shared state that getEvent reads when it builds the request.
 */
package com.VelreRel.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.CameraHistoryActivity;
import com.VelreRel.android.Constants;
import com.VelreRel.data.Event;
import com.VelreRel.data.Group;
import com.VelreRel.data.KindroidType;
import com.VelreRel.exception.kindroidCredentialsException;
import com.VelreRel.parser.json.EventParser;
import com.VelreRel.parser.json.GroupParser;
import com.VelreRel.parser.json.Parser;
import com.VelreRel.sys.TaskExecutor;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HistoryEventAdapter extends BaseAdapter{
    private Context context;
    LayoutInflater inflate;
    private String uid;
    private int page=1;
    /**
     * Page size sent to the server, and also the threshold for hasmore: any page holding 15 or
     * more items counts as possibly having more.
     */
    private int rows=15;
    private boolean hasmore=false;
    /**
     * Set before a task is queued and cleared only in handleMessage, so Refresh and Add are
     * refused until the previous result has been handled.
     */
    private boolean ISRUN=false;
    private Group<Event> group;
    private SharedPreferences prefs;
    private CameraHistoryActivity activity;
    private static final int TYPE_MOTION    = 3;
    Bitmap bmp;
    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that created the adapter, which is where notifyDataSetChanged and the Toast are called.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String errormsg=context.getString(R.string.abnormal_communication);
            if(msg.obj!=null){
                Group<Event> mgroup=(Group<Event>) msg.obj;
                mgroup.getReason();
                // Example with rows 15: 15 items sets hasmore true and 9 items sets it false; a
                // last page of exactly 15 still reports true, and the following Add returns fewer.
                if(mgroup.size()>=rows){
                    hasmore=true;
                }else{
                    hasmore=false;
                }
                // arg1 carries the GetEventTask argument: 0 replaces the list and 1 appends to it;
                // any other value only updates hasmore.
                switch(msg.arg1){
                case 0:
                    group=mgroup;
                    notifyDataSetChanged();
                    break;
                case 1:
                    group.addAll(mgroup);
                    notifyDataSetChanged();
                    break;
                }
            }else{
                // A null result means getEvent hit one of its caught exceptions; the list already
                // shown is kept.
                hasmore=false;
                Toast.makeText(context,errormsg, Toast.LENGTH_SHORT).show();
            }
            // Runs on both success and failure, so the adapter never stays locked and the activity
            // always hears the outcome.
            ISRUN=false;
            activity.RefreshComplete(msg.arg1,hasmore);
        }
    };

    public HistoryEventAdapter(Context context, String uid, String user) {
        this.context = context;
        // The cast requires the context to be a CameraHistoryActivity; the first load starts from
        // this constructor.
        activity=(CameraHistoryActivity) context;
        this.uid=uid;
        inflate=LayoutInflater.from(context);
        group=new Group<Event>();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Refresh();
    }

    public void Refresh(){
        if(bmp!=null){
            bmp.recycle();
            System.gc();
        }
        if(!ISRUN){
            page=1;
            ISRUN=true;
            TaskExecutor.Execute(new GetEventTask(0));
        }else{
            // Status 2 tells the activity that this call was refused because a load is still
            // pending, distinct from the 0 and 1 used for finished loads.
            activity.RefreshComplete(2,hasmore);
            Toast.makeText(context,context.getString(R.string.refreshing_and_wait), Toast.LENGTH_SHORT).show();
        }
    }

    public void Add(){
        if(!ISRUN){
            // page is advanced before the request and is not rolled back if the result comes back
            // null.
            page++;
            ISRUN=true;
            TaskExecutor.Execute(new GetEventTask(1));
        }else{
            Toast.makeText(context,context.getString(R.string.refreshing_and_wait), Toast.LENGTH_SHORT).show();
        }
    }

    class GetEventTask implements Runnable{
        private int arg=0;
        public GetEventTask(int arg){
            this.arg=arg;
        }
        @Override
        public void run() {
            // Re-sets the flag that Refresh or Add already set before queueing.
            ISRUN=true;
            Message successMsg=handler.obtainMessage();
            successMsg.arg1=arg;
            successMsg.obj=getEvent(new GroupParser(new EventParser(),context));
            handler.sendMessage(successMsg);
        }
    }

    @Override
    public int getCount() {
        return group!=null?group.size():0;
    }

    @Override
    public Event getItem(int index) {
        // An index at or past the end yields an empty Event instead of throwing.
        return group!=null&&index<getCount()?group.get(index):new Event();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder=new ViewHolder();
            convertView = inflate.inflate(R.layout.item_alert_message, null);
            holder.icon=(ImageView)convertView.findViewById(R.id.message_icon);
            holder.name=(TextView) convertView.findViewById(R.id.name);
            holder.time=(TextView) convertView.findViewById(R.id.time);
            holder.detect=(TextView) convertView.findViewById(R.id.detect);
            holder.md_pic=(ImageView) convertView.findViewById(R.id.motion_pic);
            convertView.setTag(holder);
        }
        else {
            holder=(ViewHolder) convertView.getTag();
        }
        // Only TYPE_MOTION sets the detect text; other types leave whatever a recycled row showed.
        switch(getItem(position).getType()){
        case TYPE_MOTION:
            holder.detect.setText(R.string.motion_detected);
            break;
        }
        // createtime is in seconds; the long multiplier keeps a value such as 2,000,000,000 s from
        // overflowing int when it is converted to milliseconds.
        holder.time.setText(getFormatDate(getItem(position).getCreatetime()*1000L));
        return convertView;
    }
    
    class ViewHolder{
        ImageView icon;
        TextView name;
        TextView time;
        TextView detect;
        ImageView md_pic;
    }
    /**
     * Formats with the default locale's date style and time style, joined by a single space.
     */
    private String getFormatDate(long timemillis){
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(timemillis);
        Date d=c.getTime();
        String date=SimpleDateFormat.getDateInstance().format(d);
        String time=SimpleDateFormat.getTimeInstance().format(d);
        StringBuilder dateTime=new StringBuilder();
        dateTime.append(date).append(" ").append(time);
        return dateTime.toString();
    }

    public KindroidType getEvent(Parser<? extends KindroidType> parser){
        // The preference is in seconds; the default 15 becomes a 15000 ms socket timeout.
        int soketm=prefs.getInt(Constants.PREF_HTTP_TIMEOUT, Constants.PREF_HTTP_TIMEOUT_DEFAULT)*1000;
        CloudTalkUserClient userClient;
        JSONObject res;
        try {
            userClient = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", soketm);
            res = userClient.getMotionEvents(
                    prefs.getString(Constants.PREF_APP_TOKEN, ""),
                    uid,
                    page,
                    rows);

            // The parser passed in is a GroupParser of EventParser, and handleMessage casts this
            // result to Group<Event>.
            return parser.parse(res);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (CloudTalkException e) {
            e.printStackTrace();
        } catch (kindroidCredentialsException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after any of the four caught exceptions.
        return null;
    }
}
