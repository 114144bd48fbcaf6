/*
 * Collects monitoring records from an Android app into a local event store and uploads them to a
 * collector over HTTP at a set interval. One of two initializers must run first,
 * mainActivityOnCreateCaughtException for an instrumented app or initIxnodorSDK for SDK use. It
 * opens the shared datasource db, starts the session observer, this low-priority daemon upload
 * thread and a CPU/memory monitor, and decides whether the user is new. Lifecycle, listener, HTTP
 * and interaction hooks turn their inputs into record objects and insert the records' string forms
 * into named tables. The run loop calls immediateSend, which reads eight tables and posts them as
 * one batch; only when that succeeds does it delete what was read and mark the user as returning.
 */
package com.ixnodor.agent.app.mobile.events;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.intercept.InterceptHelper;
import com.ixnodor.agent.app.mobile.AndroidCpuMemMonitor;
import com.ixnodor.agent.app.mobile.EventsHolder;
import com.ixnodor.agent.app.mobile.db.EventsDatasource;
import com.ixnodor.agent.app.mobile.db.MEvent;
import com.ixnodor.agent.app.mobile.g2.Ixnodor_trace;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.mobile.g2.ViewHelper;
import com.ixnodor.agent.app.socket.SocketClient;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.client.HttpResponseException;

/**
 * The initializers start a single instance, held in the static field of the same name, and its run
 * loop is the periodic uploader.
 */
public class MobileDispatcher extends Thread {

	/**
	 * Set on the first initializer call; the null check in both initializers keeps a second upload
	 * thread and a second CPU monitor from starting.
	 */
	private static MobileDispatcher MobileDispatcher;
	public static Activity currentActivity;
	/**
	 * Startup reference time taken in the initializer; the main activity's onResume subtracts it
	 * to get the startup duration.
	 */
	public static long mainStartedMicro;
	public static long mainStartedMilli;	
	/**
	 * Opened by the first initializer; every insert and the upload path use it, so an initializer
	 * must run before any hook inserts.
	 */
	public static EventsDatasource db;
	/**
	 * 1 for a new user, 0 once the marker file or the stored preference says otherwise; sent as
	 * is_new with each batch.
	 */
	public static int newUser=1;
	/**
	 * Becomes true at the end of an initializer. It guards the one-time setup, so later calls only
	 * refresh the activity, the uid and the startup time.
	 */
	private static boolean created = false;
	private static Activity mainActivity;
	public static SessionObserver sessionObserver;
	public static AndroidCpuMemMonitor cpuMemMonitor = null;
	static DeviceUuidFactory duf;
	private static MUserinfo user_info = null;
	/**
	 * Replaces the custom user record. immediateSend attaches the app key and uid and posts it
	 * after a successful batch upload, until a post succeeds.
	 */
	public static void setCustomUserInfo(String user_id, Map<String, String> ext_user_info){
		user_info = new MUserinfo();
		user_info.id = user_id;
		user_info.ext_user_info = ext_user_info;
	}
	/**
	 * Called at the start of a lifecycle method. It does the first-time setup if needed, then
	 * stores the entry time that the three-argument insertActivityLifeCycleMethod uses as the
	 * event's start.
	 */
	public static void enterActivityLifeCycleMethod(Activity act){
		if(!created){
			mainActivityOnCreateCaughtException(act);
		}
		enter_time = IxnodorTimer.getIxnodorTimeMicro();
	}
	
	/**
	 * Variant for callers that supply the event time. timestampMicro goes to the session observer
	 * and to onStart/onStop records, while onCreate still uses enter_time from
	 * enterActivityLifeCycleMethod.
	 */
	public static void insertActivityLifeCycleMethod(Activity act, boolean isMainActivity, String methodName, long timestampMicro){
		if(act != null && methodName != null){
			//for session observer
			String className = act.getClass().getName().replace('.', '/');
			sessionObserver.addActivityLifecycleEvent(isMainActivity,className, methodName, timestampMicro);
			
			//current page
			currentActivity = act;
			
			//for page event
			if(methodName.equals("onCreate")){
				if(mc_oncreate != null){
					mc_oncreate = null;
				}
				mc_oncreate = new MViewController();
				mc_oncreate.class_name = act.getClass().getName();
				mc_oncreate.timestamp = enter_time;
				mc_oncreate.duration = IxnodorTimer.getIxnodorTimeMicro() - enter_time;
				if(mc_oncreate.duration <= 0){
					mc_oncreate.duration = 1;
				}
				mc_oncreate.view_class = act.getClass().getName();
				mc_oncreate.view_class_raw = mc_oncreate.view_class;
				mc_oncreate.view_event = methodName;
				mc_oncreate.view_event_raw = methodName;
				mc_oncreate.method_name = methodName;		
				mc_oncreate.page_name = act.getTitle() == null? "N" :act.getTitle()+"";

			}
			
			if(methodName.equals("onStart")){
				// Pending onCreate record: its duration becomes now minus its start. For example,
				// a start of 1,000,000 µs and onStart at 1,250,000 µs gives 250,000; a zero or
				// negative result is stored as 1.
				if(mc_oncreate != null){
					mc_oncreate.duration = IxnodorTimer.getIxnodorTimeMicro() - mc_oncreate.timestamp;
					if(mc_oncreate.duration <= 0){
						mc_oncreate.duration = 1;
					}
					db.insert(mc_oncreate.toString(),"nest_view_tracking");
					// Cleared so that the next onStart without a fresh onCreate, as when an
					// activity restarts after onStop, takes the else branch.
					mc_oncreate = null;
				}else{
					// No pending onCreate: an onStart record is written without a duration being
					// set.
					MViewController mc = new MViewController();
					mc.class_name = act.getClass().getName();
					mc.timestamp = timestampMicro;
					mc.view_class = act.getClass().getName();
					mc.view_class_raw = mc.view_class;
					mc.view_event = methodName;
					mc.view_event_raw = methodName;
					mc.method_name = methodName;
					mc.page_name = act.getTitle() == null? "N" :act.getTitle()+"";
					db.insert(mc.toString(),"nest_view_tracking");
				}
			}

			if(methodName.equals("onStop")){
				MViewController mc = new MViewController();
				mc.class_name = act.getClass().getName();
				mc.timestamp = timestampMicro;
				mc.view_class = act.getClass().getName();
				mc.view_class_raw = mc.view_class;
				mc.view_event = methodName;
				mc.view_event_raw = methodName;
				mc.method_name = methodName;
				mc.page_name = act.getTitle() == null? "N" :act.getTitle()+"";
				db.insert(mc.toString(),"nest_view_tracking");
			}		
			
			
			// onResume of the main activity ends the startup measurement, counted from
			// mainStartedMicro set by the initializer; every such onResume writes one, not only
			// the first.
			if((isMainActivity && methodName.equals("onResume"))){
			 MStartup s = new MStartup();
			 s.endMicro = IxnodorTimer.getIxnodorTimeMicro();
			 s.endMilli = s.endMicro;
			 s.startMicro = mainStartedMicro;
			 s.startMilli = mainStartedMilli;
			 s.durationMicro = s.endMicro - s.startMicro;
			 db.insert(s.toString(),"nest_startups");			
			}	
		}
	}
	
	
	/**
	 * Pending onCreate record shared between the onCreate and onStart calls; a new onCreate
	 * discards any unwritten one.
	 */
	private static MViewController mc_oncreate = null;
	/**
	 * Entry time in microseconds of the current lifecycle method, set by
	 * enterActivityLifeCycleMethod.
	 */
	private static long enter_time=0l;
	
	/**
	 * Variant that takes every start time from enter_time, so enterActivityLifeCycleMethod must be
	 * called first in the same lifecycle method. The onStart and onStop records here also get a
	 * duration from that entry to now.
	 */
	public static void insertActivityLifeCycleMethod(Activity act, boolean isMainActivity, String methodName){

		
		if(act != null && methodName != null){
			//for session observer
			String className = act.getClass().getName().replace('.', '/');
			sessionObserver.addActivityLifecycleEvent(isMainActivity,className, methodName, enter_time);
			
			//current page
			currentActivity = act;
			
			//for page event
			if(methodName.equals("onCreate")){
				if(mc_oncreate != null){
					mc_oncreate = null;
				}
				mc_oncreate = new MViewController();
				mc_oncreate.class_name = act.getClass().getName();
				mc_oncreate.timestamp = enter_time;
				mc_oncreate.duration = IxnodorTimer.getIxnodorTimeMicro() - enter_time;
				if(mc_oncreate.duration <= 0){
					mc_oncreate.duration = 1;
				}
				mc_oncreate.view_class = act.getClass().getName();
				mc_oncreate.view_class_raw = mc_oncreate.view_class;
				mc_oncreate.view_event = methodName;
				mc_oncreate.view_event_raw = methodName;
				mc_oncreate.method_name = methodName;		
				mc_oncreate.page_name = act.getTitle() == null ? "N" : act.getTitle()+"";
				
			}
			
			if(methodName.equals("onStart")){
				if(mc_oncreate != null){
					mc_oncreate.duration = IxnodorTimer.getIxnodorTimeMicro() - mc_oncreate.timestamp;
					if(mc_oncreate.duration <= 0){
						mc_oncreate.duration = 1;
					}
					db.insert(mc_oncreate.toString(),"nest_view_tracking");
					mc_oncreate = null;
				}else{
					MViewController mc = new MViewController();
					mc.class_name = act.getClass().getName();
					mc.timestamp = enter_time;
					mc.duration = IxnodorTimer.getIxnodorTimeMicro() - enter_time;
					if(mc.duration<=0)mc.duration = 1;
					mc.view_class = act.getClass().getName();
					mc.view_class_raw = mc.view_class;
					mc.view_event = methodName;					
					mc.view_event_raw = methodName;
					mc.method_name = methodName;
					mc.page_name = act.getTitle()==null?"N":act.getTitle() + "";
					db.insert(mc.toString(),"nest_view_tracking");
				}
			}

			if(methodName.equals("onStop")){
				MViewController mc = new MViewController();
				mc.class_name = act.getClass().getName();
				mc.timestamp = enter_time;
				mc.duration = IxnodorTimer.getIxnodorTimeMicro() - enter_time;
				if(mc.duration <=0){mc.duration = 1;};
				mc.view_class = act.getClass().getName();
				mc.view_class_raw = mc.view_class;
				mc.view_event = methodName;
				mc.view_event_raw = methodName;
				mc.method_name = methodName;
				mc.page_name = act.getTitle()==null?"N":act.getTitle() + "";
				db.insert(mc.toString(),"nest_view_tracking");
			}
			
			if((isMainActivity && methodName.equals("onResume"))){
			 MStartup s = new MStartup();
			 s.endMicro = IxnodorTimer.getIxnodorTimeMicro();
			 // End time in milliseconds is the microsecond value divided by 1000.
			 s.endMilli = s.endMicro/1000;
			 s.startMicro = mainStartedMicro;
			 s.startMilli = mainStartedMilli;
			 s.durationMicro = s.endMicro - s.startMicro;
			 db.insert(s.toString(),"nest_startups");			
			}	
		}
	}
	
	
	
	/**
	 * Seeded once; picks which collector URL receives each upload.
	 */
	private static Random rand = new Random(System.nanoTime());
	/**
	 * Records a timed call as an interaction event in table t, tagged with the calling thread. The
	 * thread with id 1 gets threadType 0 and every other thread gets 1.
	 */
	public static void insertCommonEvent(long start, long dur, String cname, String mname, String eventType){
		MInteractionEvent me = new MInteractionEvent();
		me.startTimeMilli = start;
		me.durationTimeMilli = dur;
		me.className = cname;
		me.methodName = mname;
		Thread th = Thread.currentThread();
		me.threadID = th.getId()+"";
		me.threadName = th.getName();
		me.threadType = th.getId()==1?0:1;
		me.eventType = eventType;
		db.insert(me.toString(), "t");
	}

	
	/**
	 * Returns the text, or failing that the title, of the first direct child that yields one. Only
	 * one level is searched, and null comes back when no child yields either.
	 */
	private static String drillComponents(ViewGroup v){
		String rtn;
		for(int i=0;i<v.getChildCount();i++){
			View obj = v.getChildAt(i);
			rtn = null;
			try{
				// Any lookup, invocation or cast exception is swallowed, leaving rtn null so the
				// next fallback runs.
				rtn = (String)findMethod(obj.getClass(),"getText", null).invoke(obj, null); // text
			}
			catch(Exception e){}
			if(rtn==null){
				try{
					rtn = (String)findMethod(obj.getClass(), "getTitle", null).invoke(obj, null); // title
				}
				catch(Exception e){}			
		    }
			if(rtn!=null){
				return rtn;
			}
		}
		return null;
	}
	
	/**
	 * Turns a UI listener callback into a user event. The view comes from the listener arguments
	 * and its label from its text, its title or a child's text. The record is also published as
	 * the latest global event, so later request records carry its tag.
	 */
	public static void monitorListener(List<Object> args, String className, String methodName, String interfacename){
		View vi = ViewHelper.getCurrentView(args, interfacename);
		String page_name = null;
		if(vi!=null){
			try{
			  int id = vi.getId();
			}catch(Exception e){}
		}
		if(vi!=null){
			try{
			  page_name = (String)findMethod(vi.getClass(),"getText", null).invoke(vi, null); // getText
			}catch(Exception e){}
			try {
				if(page_name == null){
				   page_name = (String)findMethod(vi.getClass(),"getTitle",null).invoke(vi, null); // getTitle
				}
			}catch (Exception e) {
			}
		}
		// No direct text or title: a container view is searched through its children; for a view
		// that is not a container, the second listener argument is tried if it is a container.
		if(vi!=null && page_name==null){
			if(vi instanceof ViewGroup){
			   page_name = drillComponents(((ViewGroup)vi));
			}else if(args.size()>1){
				Object o = args.get(1);
				if(o instanceof ViewGroup){
					page_name = drillComponents(((ViewGroup)o));
				}
			}
		}
		// Label placeholder; with it, the event tag falls back to the method name.
		if(vi!=null && page_name==null){
			page_name = "N";
		}
		
		String parentView = "N";
		if(vi!=null){
			try{
				// Class name of the parent view; it stays N if getParent is missing or returns
				// null.
				parentView = findMethod(vi.getClass(), "getParent", null).invoke(vi, null).getClass().getName();
			}catch(Exception e){}
			
		}
		
		// nothing is recorded without a view
		if(vi==null){
			return;
		}
		
		MUserEvent me = new MUserEvent();
		me.event_type = methodName;
		me.event_type_raw = methodName;
		me.timestamp = IxnodorTimer.getIxnodorTimeMicro();
		me.action_name = methodName;
		me.action_name_raw = methodName;
		me.action_tile = page_name;
		me.action_tile_raw = page_name;
		// A button labelled Pay gets the tag Pay, while an unlabelled one handled by onClick gets
		// the tag onClick. The request records read this tag through globalEventTag.
		me.event_tag = page_name.equals("N")? methodName : page_name;
		me.event_tag_raw = me.event_tag;
		MUserEvent.globalEventTag = me.event_tag_raw;
		me.sender_name = vi.getClass().getName();
		me.sender_name_raw = me.sender_name;
		me.superview_name = parentView;
		me.superview_name_raw = parentView;		
		// Simple class name after the last slash, e.g. com/app/MainActivity gives MainActivity. A
		// name without a slash is kept whole, since lastIndexOf returns -1 and the substring
		// starts at 0.
		me.target_name = className.substring(className.lastIndexOf("/")+1);
		me.target_name_raw = className.substring(className.lastIndexOf("/")+1);
		MUserEvent.globalUserEvent = me;
		
		// When action recording is on, a screenshot of the view is taken on a new thread and
		// queued for the socket client with an end marker appended, so the listener call does not
		// wait for it. Any failure there is dropped.
		if(ConfManager.mrecord.isRecord){
			final View vi2 = vi;
			final MActionRecord mar = new MActionRecord();
			mar.event_class = className;
			mar.event_method = methodName;
			mar.event_text = page_name;
			Thread t;
			try {
					t = new Thread(new Runnable() {
						@Override
						public void run() {
							try{
							  mar.img_data = ViewHelper.getScreenImage(vi2);
							  String sendData = mar.toString() + "<IXNODOR_END>";
							  SocketClient.getInstance().addListData(sendData);
							}catch(Exception e){}
						}
					});
					t.start();
			} 
			catch (Exception e) {}
		}
		
		
		db.insert(me.toString(),"nest_event_tracking");		
	}
	
	public static String uid;
	/**
	 * Creates the device UUID factory once and caches its id string in uid for the user-info
	 * upload.
	 */
	private static void uid(Activity act){
		if(duf == null){
		  duf = new DeviceUuidFactory(act);
		}
		
		uid = duf.getDeviceUuid().toString();
	}
	
	/**
	 * Records a completed request; a status of 400 or more marks it as an HTTP error, with that
	 * status as the code.
	 */
	public static void insertHttpEvent(TransactionState transactionState){
		MRequest req = new MRequest();		
		req.url = transactionState.getUrl();
		req.httpMethod = transactionState.getHttpMethod();
		req.execute_time = transactionState.startTimeMicro;
		req.response_time = (int)(IxnodorTimer.getIxnodorTimeMilli() - transactionState.startTimeMicro);
		req.ixnodor_request_info = transactionState.IXNODOR_REQUEST_INFO;
		req.request_trace = transactionState.getRequestTrace();
		if(transactionState.getTransactionData()!=null){
		   req.receive = (int)transactionState.getTransactionData().getBytesReceived();
		   req.send = (int)transactionState.getTransactionData().getBytesSent();
		   req.first_packet_time = (long)transactionState.getTransactionData().getTime();// cost time;
		}
		if(transactionState.getStatusCode()>=400){
			req.error_code = transactionState.getStatusCode()+"";
			req.error_type = "http";
			req.is_error = 1;
		}
		// Links the request to the last user event, or to Startup if no user event has happened
		// yet.
		req.event_tag_raw = MUserEvent.globalEventTag == null ? "Startup" : MUserEvent.globalEventTag;		
		db.insert(req.toString(), "requests");
		
	}
	
	/**
	 * Converts a finished trace into an interaction record in table t, its duration being exit
	 * time minus enter time.
	 */
	public static void insetInteractionEvent(Ixnodor_trace trace){
		MInteractionEvent mi = new MInteractionEvent();
		mi.startTimeMilli = trace.enterTimeMilli;
		mi.durationTimeMilli = trace.exitTimeMilli - mi.startTimeMilli;
		mi.threadType = trace.threadType;
		mi.threadID = trace.threadId + "";
		mi.threadName = trace.threadName;
		mi.className = trace.className;
		mi.methodName = trace.methodName;
		mi.eventType = trace.eventType;
		db.insert(mi.toString(), "t");
	}
	
	/**
	 * http event
	 * @param transactionState
	 * @param t
	 */
	public static void insertHttpEvent(TransactionState transactionState, Exception t){
		// Records a request that ended with the exception t.
		MRequest req = new MRequest();
		req.done = true;
		req.url = transactionState.getUrl();
		req.httpMethod = transactionState.getHttpMethod();
		req.execute_time = transactionState.startTimeMicro;
		req.response_time = (int)(IxnodorTimer.getIxnodorTimeMilli() - transactionState.startTimeMicro);
		req.ixnodor_request_info = transactionState.IXNODOR_REQUEST_INFO;
		req.request_trace = transactionState.getRequestTrace();
		if(transactionState.getTransactionData()!=null){
		   req.receive = (int)transactionState.getTransactionData().getBytesReceived();
		   req.send = (int)transactionState.getTransactionData().getBytesSent();
		   // First-packet time is the transaction data timestamp minus the request start.
		   req.first_packet_time = transactionState.getTransactionData().getTimestamp() - transactionState.startTimeMicro; // first_packet_time;
		}
		req.is_error = 0;
		// An HttpResponseException or an error code on the transaction counts as an HTTP error,
		// flagged only when the status is not 200. Any other exception is classed as a network
		// error by its type.
		if(t instanceof HttpResponseException || transactionState.getErrorCode()>0){
			if(transactionState.getStatusCode() != 200){
			   req.is_error = 1;
			}
			req.error_code = transactionState.getStatusCode()+"";
			req.error_type = "http";
		}else{
			// get error code info;
			networkErrorEnum(req, t);
			req.error_type = "network";
		}
		
		req.event_tag_raw = MUserEvent.globalEventTag == null ? "Startup" : MUserEvent.globalEventTag;
		// The domain is derived from the URL before the record is stored.
		domain(req);
		db.insert(req.toString(), "requests");
	}
	
	/**
	 * Maps the exception type to a code string. ConnectException, NoRouteToHostException and
	 * PortUnreachableException are tested before their superclass SocketException, so they keep
	 * their own codes. Types not listed are stored by simple class name, e.g. EOFException.
	 */
	private static void networkErrorEnum(MRequest req, Exception e){
		if(e instanceof BindException){
			req.error_code = "51";
		}else if(e instanceof ConnectException){
			req.error_code = "52";
		}else if(e instanceof HttpRetryException){
			req.error_code = "53";
		}else if(e instanceof MalformedURLException){
			req.error_code = "54";
		}else if(e instanceof NoRouteToHostException){
			req.error_code = "55";
		}else if(e instanceof PortUnreachableException){
			req.error_code = "56";
		}else if(e instanceof ProtocolException){
			req.error_code = "57";
		}else if(e instanceof SocketException){
			req.error_code = "58";
		}else if(e instanceof SocketTimeoutException){
			req.error_code = "59";
		}else if(e instanceof UnknownHostException){
			req.error_code = "60";
		}else if(e instanceof UnknownServiceException){
			req.error_code = "61";
		}else if(e instanceof SSLException){
			req.error_code = "62";
		}else if(e instanceof SSLHandshakeException){
			req.error_code = "63";
		}else if(e instanceof SSLKeyException){
			req.error_code = "64";
		}else if(e instanceof SSLPeerUnverifiedException){
			req.error_code = "65";
		}else if(e instanceof SSLProtocolException){
			req.error_code = "66";
		}else if(e instanceof FileNotFoundException){
			req.error_code = "67";
		}else{
			req.error_code = e.getClass().getSimpleName();
		}
		req.event_tag_raw = MUserEvent.globalEventTag == null ? "Startup" :MUserEvent.globalEventTag;
	}
	
	private static void domain(MRequest req){
		try{
			int p = req.url.indexOf("/");
			int p2 = req.url.indexOf("/", p + 2);
			req.domain = req.url.substring(0, p2);
		}catch(Exception e){}
	}
	
	/**
	 * Looks up a declared method by name and parameter types, climbing the superclasses until it
	 * is found; a null parameter array means no arguments. Past Object it returns null, so the
	 * caller's invoke throws and is caught there.
	 */
	private static Method findMethod(Class klass, String mn, Class[] parameterTypes){
		Method method;
		try{
		  method = klass==null? null: klass.getDeclaredMethod(mn, parameterTypes);
		}catch(Exception e){
		  method = findMethod(klass.getSuperclass(), mn, parameterTypes);
		}
		return method;
	}
	
	/**
	 * First-time setup for an instrumented app, also reached from enterActivityLifeCycleMethod.
	 * The startup reference time is reset on every call. The datasource, session observer,
	 * new-user check, configuration from app assets, exception interception and initial Startup
	 * event happen only while created is false.
	 */
	public static void mainActivityOnCreateCaughtException(Activity act){
		// IxnodorTimer.synceIxnodorTime runs on its own thread unless isSynecd already reports
		// true.
		Thread synec = new Thread(){
			public void run(){
				if(!IxnodorTimer.isSynecd()){
					IxnodorTimer.synceIxnodorTime();
				}
			}
		};
		synec.start();
		
		mainActivity = act;
		EventsHolder.act = act;
		
		if(MobileDispatcher == null){
			MobileDispatcher = new MobileDispatcher();
			MobileDispatcher.setDaemon(true);
			MobileDispatcher.setPriority(Thread.MIN_PRIORITY);
			MobileDispatcher.start();
			//start cpu mem monitor
			AndroidCpuMemMonitor CPUMonitor = new AndroidCpuMemMonitor();
			CPUMonitor.setDaemon(true);
			CPUMonitor.start();
			
		}
		uid(act);
		
		mainStartedMicro = IxnodorTimer.getIxnodorTimeMicro();
		mainStartedMilli = mainStartedMicro;		
		if(!created){
			db = new EventsDatasource(act);
			db.open();
			sessionObserver = new SessionObserver();
			sessionObserver.start();
			// New-user check: a marker file named after the package in external storage means a
			// returning user; otherwise the file is created with content 1. If it cannot be
			// written, or the storage directory is absent, the stored preference decides,
			// defaulting to 1.
			File directory = Environment.getExternalStorageDirectory();
			if(directory.exists()){
			   File file = new File(directory + "/" + act.getPackageName()+".txt");
			   if(file.exists()){
				  newUser = 0;
			   }else{
				try {
					FileOutputStream fos = new FileOutputStream(directory + "/" + act.getPackageName()+".txt");
					fos.write("1".getBytes());
					fos.close();
					newUser = 1;
				} catch (Exception e) {
					newUser = act.getSharedPreferences("newUser", 0).getInt("newUser", 1);
				}
			 }
			}else{
				newUser = act.getSharedPreferences("newUser", 0).getInt("newUser", 1);
			}
			ConfManager.init(act.getAssets());
			InterceptHelper.handleException();
			MUserEvent ue = new MUserEvent();
			ue.timestamp = mainStartedMilli;
			ue.target_name = "StartupPage";
			ue.target_name_raw = "StartupPage";
			ue.event_tag = "Startup";
			ue.event_tag_raw = "Startup";
			// Initial event tagged Startup, stamped with the startup time.
			db.insert(ue.toString(), "nest_event_tracking");			
		}
		// Every call logs an onCreate for the given activity to the session observer.
		sessionObserver.addActivityLifecycleEvent(true, act.getClass().getName(), "onCreate", IxnodorTimer.getIxnodorTimeMicro());
		created = true;
	}	
	
	/**
	 * Setup for SDK use. It puts ConfManager in SDK mode instead of reading the app assets and
	 * starts no time-sync thread. Otherwise it follows the same one-time steps, with
	 * mainStartedMilli converted from microseconds.
	 */
	public static void initIxnodorSDK(Activity act){
		mainStartedMicro = IxnodorTimer.getIxnodorTimeMicro();
		mainStartedMilli = mainStartedMicro/1000l;	
		//init ConfManager
		ConfManager.initPaySDK();
		ConfManager.mgeneral.is_sdk = true;
		
		mainActivity = act;
		EventsHolder.act = act;
		if(MobileDispatcher == null){
			MobileDispatcher = new MobileDispatcher();
			MobileDispatcher.setDaemon(true);
			MobileDispatcher.setPriority(Thread.MIN_PRIORITY);
			MobileDispatcher.start();
			//start cpu mem monitor
			AndroidCpuMemMonitor CPUMonitor = new AndroidCpuMemMonitor();
			CPUMonitor.setDaemon(true);
			CPUMonitor.start();
			
		}
		uid(act);
		
		if(!created){
			db = new EventsDatasource(act);
			db.open();
			sessionObserver = new SessionObserver();
			sessionObserver.start();
			File directory = Environment.getExternalStorageDirectory();
			if(directory.exists()){
			   File file = new File(directory + "/" + act.getPackageName()+".txt");
			   if(file.exists()){
				  newUser = 0;
			   }else{
				try {
					FileOutputStream fos = new FileOutputStream(directory + "/" + act.getPackageName()+".txt");
					fos.write("1".getBytes());
					fos.close();
					newUser = 1;
				} catch (Exception e) {
					newUser = act.getSharedPreferences("newUser", 0).getInt("newUser", 1);
				}
			 }
			}else{
				newUser = act.getSharedPreferences("newUser", 0).getInt("newUser", 1);
			}
			InterceptHelper.handleException();
			MUserEvent ue = new MUserEvent();
			ue.target_name = "StartupPage";
			ue.target_name_raw = "StartupPage";
			ue.event_tag = "Startup";
			ue.event_tag_raw = "Startup";
			db.insert(ue.toString(), "nest_event_tracking");			
		}
		sessionObserver.addActivityLifecycleEvent(true, act.getClass().getName(), "onCreate", IxnodorTimer.getIxnodorTimeMicro());
		created = true;		
	}
	
	public void run() {
		while(true){
			try{
			    // The interval is read again each cycle, so a setting of 30 seconds becomes a
			    // 30000 ms sleep. Exceptions are printed and the loop goes on, and as a daemon
			    // thread it does not keep the process alive.
			    Thread.currentThread().sleep(1000 * ConfManager.mgeneral.getSubmitIntervalSeconds());
			    immediateSend();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	


	/***
	 * Submit data now.
	 */
	public static void immediateSend() {
		MBasic b = EventsHolder.collectInfo();
		// Basic record for this batch; newUser is attached as is_new.
		b.is_new = newUser;
		long id_request,id_event,id_crash,id_view,id_fragment,id_start,id_session, id_interaction;
		id_request=id_event=id_crash=id_view=id_fragment=id_start=id_session=id_interaction=0;
		long sum = 0;
		// Each call appends the stored rows of one table to the batch and returns the highest id
		// read, or 0 for an empty table.
		id_request = prepareForSubmit(b, "requests", b.requests);
		id_session = prepareForSubmit(b, "nest_sessions", b.sessions);
		id_crash = prepareForSubmit(b, "thread_breakdowns", b.thread_breakdowns);
		id_view = prepareForSubmit(b, "nest_view_tracking", b.viewController);
		id_fragment = prepareForSubmit(b, "nest_fragment_tracking", b.fragment);
		id_start = prepareForSubmit(b, "nest_startups", b.startups);
		id_event = prepareForSubmit(b, "nest_event_tracking", b.events);
		id_interaction = prepareForSubmit(b, "t", b.interaction);
		
		sum = id_request + id_session + id_crash + id_view + id_fragment + id_start + id_event + id_interaction;
		// Nothing is sent when every table was empty. is_tracking is true when requests, user
		// events or view records were read.
		if(sum != 0){
			b.is_tracking = (id_request + id_event + id_view ) > 0;

			if(send(b)){
				// Runs only after a successful upload, passing each table's highest read id; after
				// a failure the rows stay for the next cycle.
				db.deleteCommentsById("requests", id_request);
				db.deleteCommentsById("nest_sessions", id_session);
				db.deleteCommentsById("thread_breakdowns", id_crash);
				db.deleteCommentsById("nest_view_tracking", id_view);
				db.deleteCommentsById("nest_fragment_tracking", id_fragment);
				db.deleteCommentsById("nest_startups", id_start);
				db.deleteCommentsById("nest_event_tracking", id_event);
				db.deleteCommentsById("t", id_interaction);
				
				// After the first successful upload, a new user is stored as returning in the
				// preferences when the marker file is absent, and in memory in every case.
				if(newUser==1){
					File directory = Environment.getExternalStorageDirectory();
					if(directory.exists()){
						File file = new File(directory+"/"+mainActivity.getPackageName()+".txt");
						if(!file.exists()){
							mainActivity.getSharedPreferences("newUser", 0).edit().putInt("newUser", 0).commit(); 
						}
					}else{
						mainActivity.getSharedPreferences("newUser", 0).edit().putInt("newUser", 0).commit(); 
					}
					newUser = 0;
				}
				//send userinfo
				if(user_info != null){
					user_info.app_key = ConfManager.mappInfo.appKey;
					user_info.uid = uid;
					if(!user_info.done){
						user_info.done = sendUserInfo(user_info.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Posts the user-info string as the raw body to the configured user-info URL with a 3-second
	 * connect timeout. It returns false on any exception, including an error status that makes
	 * getInputStream throw.
	 */
	private static boolean sendUserInfo(String userinfo){
		boolean res = true;
		URL urlServlet;
		HttpURLConnection conn;
		try {
			urlServlet = new URL(ConfManager.mappInfo.userInfo);
			conn = (HttpURLConnection) urlServlet.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(3000);
			conn.setRequestProperty("Content-Type",	"application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(os);
			bos.write((userinfo).getBytes());
			bos.flush();
			bos.close();
			os.close();
			InputStream is = conn.getInputStream(); 
			// The response body is read to the end so the exchange completes; its content is
			// ignored.
			while (is.read() != -1){}
			is.close();
			conn.disconnect();  
			if(ConfManager.debug.get()){
			   System.out.println("[IXNODOR] User info is submitted successfu.\r\n"+userinfo+"===>>");
			}
		} catch (Exception e) {
			res = false;
			e.printStackTrace();
		}
		return res;
	}
	

	/**
	 * Posts the batch as the form field rumData with a URL-encoded value. It returns true only if
	 * writing the body and fully reading the response raise no exception; a null connection from
	 * getConn gives false.
	 */
	private static boolean send(MBasic b) {
		boolean res = false;
		HttpURLConnection conn = getConn();
		if (conn != null) {
			try {
				OutputStream os = conn.getOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(os);
				bos.write(("rumData=" + URLEncoder.encode(b.toString())).getBytes());
				bos.flush();
				bos.close();
				os.close();
				// trigger servlet
				InputStream is = conn.getInputStream();
				while (is.read() != -1){}
				is.close();
				conn.disconnect();
				if(ConfManager.debug.get()){
				   System.out.println("[IXNODOR] Data is submitted successfully.\r\n" + b.toString() + "===>>");			
				}
				res = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Chooses a random collector URL from the keys of the configured collector map. With no
	 * collectors, nextInt(0) throws, the exception is printed and null is returned.
	 */
	private static HttpURLConnection getConn(){
		HttpURLConnection connection = null;
		URL urlServlet;
		try {
			int ind = rand.nextInt(ConfManager.mappInfo.collectors.size());
			Object[] collectors = ConfManager.mappInfo.collectors.keySet().toArray();
			urlServlet = new URL(collectors[ind].toString());
			connection = (HttpURLConnection) urlServlet.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(3000);
			connection.setRequestProperty("Content-Type",	"application/x-www-form-urlencoded");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connection;
	}
	

	/**
	 * help method for immediateSend
	 * @param b
	 * @param jsonPropName
	 * @param list
	 * @return the highest event id added to the list
	 */
	private static long prepareForSubmit(MBasic b, String jsonPropName, List<String> list){
		long rtn = 0;
		List<MEvent> events = db.getEventsByType(jsonPropName);
		for(MEvent e: events){
			list.add(e.getEvent());
			// rtn tracks the largest id rather than the last one, so the order the datasource
			// returns rows in does not matter.
			if(e.get_id() > rtn){
				rtn = e.get_id();
			}
		}
		return rtn;
	}
	
	/**
	 * Standalone harness: loads configuration from a local file and posts a batch every 500 ms
	 * without end, printing the time after each attempt.
	 */
	public static void main(String[] args) throws Exception{
		ConfManager.init("C:/Users/user/workspace/btest/ixnodor/ixnodor-mobile.xml");
		while(true){
			MBasic b = new MBasic();
			b.access = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx3333333333333333333333";
			send(b);
			System.out.println(System.currentTimeMillis());
			Thread.currentThread().sleep(500);
		}		
	}
		
    
}
