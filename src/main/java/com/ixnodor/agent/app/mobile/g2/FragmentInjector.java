/*
 * Times fragment lifecycle calls and stores each as a "nest_fragment_tracking" row through the
 * dispatcher's database. enterFragmentEvent stamps a shared static start time. The string overload
 * of exitFragmentEvent measures from that start time and inserts a row at once. The Fragment
 * overload instead builds a record on onCreate, keeps it in a static field, and inserts it only
 * when onStart arrives, measuring from the same start. All state is static, so fragments that
 * overlap share one start time and one pending record.
 */
package com.ixnodor.agent.app.mobile.g2;

import android.app.Fragment;

import com.ixnodor.agent.app.mobile.events.MFragmentController;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

public class FragmentInjector {
    public static long enter_time=0;
    private static MFragmentController mc_oncreate=null;
    public static void enterFragmentEvent(){
        enter_time= IxnodorTimer.getIxnodorTimeMilli();
    }
    public static void exitFragmentEvent(String implemention,String methodname){
        MFragmentController mc=new MFragmentController();
        mc.class_name=implemention;
        mc.timestamp=enter_time;
        mc.duration=IxnodorTimer.getIxnodorTimeMilli()-enter_time;
        // A zero or negative span, for example an exit in the same millisecond as the enter, is
        // stored as 1.
        if(mc.duration<=0){
            mc.duration=1;
        }
        mc.method_name=methodname;
        mc.view_class=implemention;
        mc.view_class_raw=mc.view_class;
        mc.view_event=methodname;
        mc.view_event_raw=mc.view_event;
        mc.method_name=methodname;
        mc.page_name="";
        MobileDispatcher.db.insert(mc.toString(), "nest_fragment_tracking");
    }

    private static boolean isStart=false;
    public static void exitFragmentEvent(Fragment implemention,String methodname){
        if(implemention!=null&&methodname!=null){
            implemention.getClass().getName().replace(".","/");
            // A second onCreate before any onStart drops the pending record and starts a new one.
            if(methodname.equals("onCreate")){
            	if(mc_oncreate != null)
            		mc_oncreate = null;
            	mc_oncreate=new MFragmentController();
                mc_oncreate.class_name=implemention.getClass().getName();
                mc_oncreate.timestamp=enter_time;
                mc_oncreate.duration=IxnodorTimer.getIxnodorTimeMilli()-enter_time;
                if(mc_oncreate.duration<=0){
                	mc_oncreate.duration=1;
                }
                mc_oncreate.view_class=implemention.getClass().getName();
                mc_oncreate.view_class_raw=mc_oncreate.view_class;
                mc_oncreate.view_event=methodname;
                mc_oncreate.view_event_raw=mc_oncreate.view_event;
                mc_oncreate.method_name=methodname;
                mc_oncreate.page_name="";
            }
            // An onStart with no pending record is ignored; the span runs from the onCreate start
            // to now, for example timestamp 1000 and now 1250 gives 250.
            if(methodname.equals("onStart") && mc_oncreate != null){
            	mc_oncreate.duration=IxnodorTimer.getIxnodorTimeMilli()-mc_oncreate.timestamp;
            	if(mc_oncreate.duration<=0){
            		mc_oncreate.duration=1;
                }
                MobileDispatcher.db.insert(mc_oncreate.toString(), "nest_fragment_tracking");
                // Clearing the pending record means a later onStart cannot insert the same record
                // twice.
                mc_oncreate=null;
            }
        }

    }
}
