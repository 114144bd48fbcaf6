/*
 * List adapter that shows one row per DbDataBean: a place name cut to five characters, a formatted
 * time and a thumbnail. getView first looks for a cached JPEG on external storage named
 * milli_uid.jpg and lets Glide load it. Otherwise a MyAsynTask fetches a base64 photo from the
 * CloudTalk server in the background, decodes it, writes it to that same cache path and posts it
 * to the row. The ImageButton's tag holds the task last started for it, so results for recycled
 * rows are dropped. setEmptyBac must be called before the list first asks getCount.
 */
package com.me.renvidex.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.VelreRel.CamApplication;
import com.VelreRel.data.Event;
import com.VelreRel.data.Group;
import com.bumptech.glide.Glide;
import com.me.renvidex.entity.DbDataBean;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AllInfoAdapter extends BaseAdapter {
    private String uid=null;
    private ArrayList<DbDataBean> list;
    private Context context;
    /**
     * Empty-state view, null until setEmptyBac; getCount shows it when the list is empty and hides
     * it otherwise.
     */
    private RelativeLayout rl_empty;
    private ViewHolder vh;
    private Group<Event> group;
    /**
     * Default preferences, read for pref_app_token on each server request.
     */
    private SharedPreferences prefs;

    public AllInfoAdapter(ArrayList<DbDataBean> list, Context context) {
        this.list = list;
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

    }
    @Override
    public int getCount() {
        Log.i("GGSMD","Count:"+list.size());
        if (list.size()==0){
            rl_empty.setVisibility(View.VISIBLE);
        }else{
            rl_empty.setVisibility(View.GONE);
        }
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.fragment_allinfo_item, null);
            vh = new ViewHolder();
            vh.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            vh.imgEvent = (ImageButton) convertView.findViewById(R.id.ib_info);
            vh.tvPlace=(TextView) convertView.findViewById(R.id.Tv_place);
            vh.ivVideo = (ImageView) convertView.findViewById(R.id.Iv_video);
            vh.ivVideo.setVisibility(View.GONE);
            vh.ivBell=(ImageView) convertView.findViewById(R.id.Iv_bell);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Cleared first so a recycled row doesn't keep the previous item's picture while the new
        // one loads.
        vh.imgEvent.setImageBitmap(null);
        //显示地点
        String name;
        // Names over five characters keep the first five plus '...', so 'FrontDoor' shows
        // 'Front...'.
        if (list.get(position).getName().length()>5){
            name=list.get(position).getName().substring(0,5)+"...";
        }else {
            name = list.get(position).getName();
        }
       vh.tvPlace.setText(name);
        //显示时间
        vh.tvTime.setText(getFormatDate(list.get(position).getMilli() * 1000L));
        long milli=list.get(position).getMilli();
        String uid=list.get(position).getUid();
        // Same path pattern that savePicToSdCard writes, so a downloaded picture is found here on
        // later views.
        String path=Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Const.PIC_CACHE_DIRECTORY+"/"+milli+"_"+uid+".jpg";
        File file=new File(path);
        if (file.exists()){
            Log.i("TYTY","Glide Cache");
            // Drops any pending Glide load and the task tag, so an earlier MyAsynTask for this
            // recycled view no longer matches in onPostExecute.
            Glide.clear(vh.imgEvent);
            vh.imgEvent.setTag(R.id.ib_info, null);
            Glide.with(context).load(path).into(vh.imgEvent);

        }else {
            Log.i("TYTY","MyAsynTask");
            MyAsynTask task=new MyAsynTask(vh.imgEvent);
            // The tag ties the view to this task; onPostExecute applies its bitmap only while the
            // tag is still this task.
            vh.imgEvent.setTag(R.id.ib_info, task);
            task.execute(position);

        }
        return convertView;
    }
  /**
   * Downloads one row's picture off the main thread, taking the row position as its parameter, and
   * shows it on the ImageButton it was created with.
   */
  class MyAsynTask extends AsyncTask<Integer,Integer,Bitmap>{
      private ImageButton ib;
      public MyAsynTask(ImageButton ib){
          this.ib=ib;
      }


      @Override
      protected Bitmap doInBackground(Integer... params) {
          Bitmap bitmap = null;
          int pos = params[0];
          // A global cancel flag in CamApplication skips the download and yields null.
          if (CamApplication.isCancelAsyn){
             bitmap = null;
          }else {
              // Guards against the list having shrunk since the task was queued.
              if (pos<list.size()){
                  bitmap = takePicFromServer(pos);
              }
          }
          return bitmap;
      }

      @Override
      protected void onPostExecute(Bitmap bmp) {
          if (ib!=null && ib.getTag(R.id.ib_info)==this){
              if (bmp != null) {
                  ib.setImageBitmap(bmp);
                  Log.i("MESSEGE","bmp not null");
              }else {
                  // A null result leaves a light grey background in place of the picture.
                  ib.setBackgroundColor(Color.rgb(220,220,220));
                  Log.i("MESSEGE","bmp null");
              }

          }

      }
  }
    class ViewHolder {
        ImageButton imgEvent;
        TextView tvTime,tvPlace;
        ImageView ivVideo,ivBell;
    }
    public void setEmptyBac(RelativeLayout rl_empty){
        this.rl_empty=rl_empty;
    }
    private Bitmap getPicFromSdCard(long milli,String uid){
        //从Sd卡中获取图片
        Bitmap bmp=null;
        String path=Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Const.PIC_CACHE_DIRECTORY+"/"+milli+"_"+uid+".jpg";
        Log.i("SDCACHE","path:"+path);
        bmp = BitmapFactory.decodeFile(path);
        return  bmp;
    }
    /**
     * Writes the bitmap as JPEG at quality 100 only if the file doesn't already exist, creating
     * the cache directory first; a failed open is printed and skipped.
     */
    private void  savePicToSdCard(Bitmap bitmap,long milli,String uid){
        //建立目录
        String filepath=Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Const.PIC_CACHE_DIRECTORY;
        String path=Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Const.PIC_CACHE_DIRECTORY+"/"+milli+"_"+uid+".jpg";
        Log.i("SDCACHE","filepath:"+filepath);
        Log.i("SDCACHE","path:"+path);
        File file=new File(path);
        if (file.exists()){
            Log.i("SDCACHE","file exists");
        }else {
            File file1=new File(filepath);
            if (!file1.exists()){
                file1.mkdirs();
            }
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
    /**
     * Runs on the task's background thread. It asks the CloudTalk client at
     * Const.APP_SERVER_DOMAIN, path '/v1', for the motion picture of this row's milli and uid,
     * using the stored token or an empty one if none is stored. It returns null when the reply has
     * no 'photo', the field can't be read, or the client or URI fails. A decoded bitmap is also
     * saved to the cache.
     */
    private Bitmap takePicFromServer(int position) {
        //从服务器下载照片;
        String base64String;
        try {
            Log.i("GGSMD","takePicFromServer");
            Log.i("GGSMD", "position:" + position);
            Log.i("GGSMD","milli:"+list.get(position).getMilli());
            Log.i("GGSMD","uid:"+list.get(position).getUid());
            Log.i("GGSMD", "list size:" + list.size());
            long milli=list.get(position).getMilli();
            String uid=list.get(position).getUid();
            CloudTalkUserClient userClient = new CloudTalkUserClient(new URI(Const.APP_SERVER_DOMAIN), "/v1", 15 * 1000);
            JSONObject obj = userClient.getMotionPic(list.get(position).getMilli(),
                    prefs.getString("pref_app_token", ""),
                    list.get(position).getUid());
            if (obj == null || !obj.has("photo")) {
                return null;
            } else {
                try {
                    base64String = obj.getString("photo");
                    Bitmap bitmap = stringToBitmap(base64String);
                    if (bitmap != null) {
                        savePicToSdCard(bitmap,milli,uid);
                    }
                    return bitmap;
                } catch (JSONException e) {
                    return null;
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (CloudTalkException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The photo is URL-safe base64 ('-' and '_' in place of '+' and '/'); decodeStream returns
     * null if the bytes aren't an image.
     */
    private Bitmap stringToBitmap(String base64String){
        // base64String先转成byte[]，然后再转成bitmap.
        byte[] source1=Base64.decode(base64String,Base64.URL_SAFE);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(source1);
        BitmapFactory.Options option = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, option);
        return bitmap;
    }


    /**
     * Formats epoch milliseconds in the device's time zone as year年month月day日 hour:minute, with a
     * new formatter each call.
     */
    private String getFormatDate(long timemillis) {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timemillis);
        Date d = c.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        String str = format.format(d);
        return str;
    }
}
