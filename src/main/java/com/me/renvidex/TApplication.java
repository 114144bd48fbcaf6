/*
 * Application subclass that adds nothing to startup and holds process-wide static state: index
 * numbers for four main fragments, a tag, a password string, a list of activities and a map that
 * starts null.
 */
package com.me.renvidex;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.Map;

public class TApplication extends Application {
    public static int CameraFragment =0 ;//相机Fragment
    public static int MessageFragment=1 ;//消息Fragment
    public static int FoundFragment=2 ;//发现Fragment
    public static int PersonalCenterFragment=3 ;//个人中心Fragment
    public static int tag=0;
    public static String Password;
    public static ArrayList<Activity> listActivity = new ArrayList<>();
    public static Map<String,Long> map=null;

    @Override
    public void onCreate() {
       super.onCreate();
      
    }

}
