/*
 * Pager adapter for a full-screen media browser: c_list maps each pager position to a key of list,
 * whose values are file paths. Paths containing '.avi' show a thumbnail derived from the path,
 * with a play icon, and open PlayerActivity on tap. Other paths load straight into the image with
 * Glide. The context must be a FullScreenBrowserActivity for the tap handler and
 * calculatorscreensize.
 */
package com.me.renvidex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.VelreRel.FullScreenBrowserActivity;
import com.android.player.PlayerActivity;
import com.bumptech.glide.Glide;
import com.renvidex.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BrowserViewPagerApapter extends PagerAdapter {
    private HashMap<Integer,String> list;
    private ArrayList<Integer> c_list;
    private Context context;
    public BrowserViewPagerApapter(Context context , HashMap<Integer,String> list,ArrayList<Integer> c_list){
        this.list=list;
        this.context=context;
        this.c_list=c_list;
    }

    @Override
    public int getCount() {
        // The count comes from list, but instantiateItem indexes c_list by position, so c_list
        // needs at least as many entries.
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged.
        return PagerAdapter.POSITION_NONE;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
     View view=null;
     int pos=c_list.get(position);
     final String filepath=list.get(pos);
        Log.i("KAKA","position:"+position);
        Log.i("KAKA","filepath:"+filepath);

     // A null path adds nothing and returns null as the page object.
     if (filepath!=null){
         view=View.inflate(context, R.layout.img_browser_item,null);
          ImageView iv=(ImageView) view.findViewById(R.id.iv_full_screen);
          ImageView iv_play=(ImageView)view.findViewById(R.id.icon_play);
         if (filepath.contains(".avi")) {
             //文件为视频
             String path = (filepath.split("\\.")[0] + "_thrumb.jpeg").replace("RenviDex", "RenviDexThrumb");
             Glide.with(context).load(path).into(iv);
             iv_play.setVisibility(View.VISIBLE);
             iv_play.setEnabled(false);
             iv.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     if (filepath.contains(".avi")){
                         String path = (filepath.split("\\.")[0] + "_thrumb.jpeg").replace("RenviDex", "RenviDexThrumb");
                         // The player gets the video path, its thumbnail path and the activity's
                         // date string.
                         String date=((FullScreenBrowserActivity)context).getDate();
                         Intent intent = new Intent(context, PlayerActivity.class);
                         intent.putExtra("playFile", filepath);
                         intent.putExtra("thrumb", path);
                         intent.putExtra("date",date);
                         context.startActivity(intent);
                         ((Activity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                     }
                 }
             });

         }else {
             //文件为图片
             Glide.with(context).load(filepath).into(iv);

         }

          RelativeLayout rl=(RelativeLayout) view.findViewById(R.id.rl_img_broswer);
         // destroyItem removes the returned object and isViewFromObject compares it by identity,
         // so the added layout and the returned view need to be the same view.
         container.addView(rl);
     }
        return view;
    }
    /**
     * Returns screen width over bitmap width; for example, 1080 / 540 gives 2.0.
     */
    private float calculatorscreensize(Bitmap bmp){
        DisplayMetrics metrics2= new DisplayMetrics();
        ((FullScreenBrowserActivity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics2);
        //获取屏幕的宽度
        int screenWidth = metrics2.widthPixels;
        float factor= screenWidth/16.0f;
        int i=(int)(9.0f*factor);
        //计算比率
        float screenfactor=(float)screenWidth/bmp.getWidth();
        return screenfactor;
    }
}
