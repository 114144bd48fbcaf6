/*
 * Keeps an offset between the local clock and a remote time service so callers can read corrected
 * time. synceIxnodorTime fetches the remote value over HTTP from ConfManager.mgeneral.cloudTimer
 * until one fetch succeeds, and stores the offset in diff. The getters subtract it from the local
 * clock, so before a success they return plain local time.
 */
package com.ixnodor.agent.app.util;

import com.ixnodor.agent.app.conf.ConfManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class IxnodorTimer {
	
    private static AtomicLong diff=new AtomicLong(0);
	
	private static boolean synced=false;
	
	private IxnodorTimer(){
		
	}
	
	private static void getIxnodorTime_(){
		try{
			long s=System.nanoTime()/1000;		
			URL url=new URL(ConfManager.mgeneral.cloudTimer);
			HttpURLConnection hconn=(HttpURLConnection)url.openConnection();
			hconn.setDoInput(true);
			hconn.setDoOutput(false);
			InputStream is=hconn.getInputStream();
			int c=-1;
			byte[] b=new byte[128];
			StringBuilder sb=new StringBuilder();
			while((c=is.read(b))!=-1){
				sb.append(new String(b,0,c));
			}
			is.close();
			hconn.disconnect();
			long e=System.nanoTime()/1000;
			Date d=new Date();
			// Whitespace is stripped before parsing; a non-numeric body throws, is caught below,
			// and leaves synced false.
			String tmp=sb.toString().replaceAll("\\s+", "");
			d.setTime(Long.parseLong(tmp));
			long ixnodorTime=Long.parseLong(tmp)*1000;
			long roundTripTime=e-s;
			// Offset in microseconds, counting half the round trip as transit: local 2,000,000,
			// remote 1,500,000 and a trip of 200 give 499,900.
			diff.set(System.currentTimeMillis()*1000-ixnodorTime-roundTripTime/2);
			synced=true;	
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static boolean synceIxnodorTime(){
		if(!synced){
			getIxnodorTime_();
		}
		return synced;
	}

	public static boolean isSynecd(){
		return synced;
	}
	
	public static void setSynecdFlag(boolean flag){
		synced=flag;
	}
	
	public static long getIxnodorTimeMicro(){
		// Works in microseconds, clamps negatives to 0, and returns milliseconds after dividing by
		// 1000.
		long rtn=System.currentTimeMillis()*1000-diff.get();
		if(rtn<0){
			rtn=0;
		}
		return rtn/1000;
	}
	
	public static long getIxnodorTimeMilli(){
		return getIxnodorTimeMicro();
	}

}
