/*
 * Static helpers shared across the app. They cover stream and Base64 conversion, date and
 * file-name formatting, dp-to-pixel conversion, device and network checks, and a dialog that sends
 * the user to system network settings. The class holds no state beyond one string constant. The
 * three getAuth overloads map Wi-Fi security onto one scale (0 open, 1 WEP, 2 WPA, 3 WPA2, 4
 * enterprise or 802.1X, 5 unrecognized), so a label string, a Wifi object and a saved
 * WifiConfiguration can be compared.
 */
package com.VelreRel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.VelreRel.CamAlertDialog;
import com.VelreRel.CamApplication;
import com.VelreRel.data.Wifi;
import com.renvidex.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 
 * <code>Utils</code> Used to declare common tools &
 * definitions
 */
public class Utils {
    public static final String REFRESH_LIST_TIME = "refrsh_list_time";

    public static boolean isGingerbreadOrLater() {
        // Return whether the platform version is Gingerbread or later
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
    }

    public static boolean isHCOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Reads the stream in 1024-byte chunks until read returns -1, then decodes the bytes with the
     * platform default charset. On IOException it returns whatever was read before the error. The
     * stream is not closed here, so the caller still owns it.
     */
    public static String inputStreamToString(InputStream is) {
        String response = "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {

            byte[] by = new byte[1024];
            int len = 0;
            while (true) {
                len = is.read(by);
                if (len == -1) {
                    break;
                }
                bos.write(by, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        response = bos.toString();
        return response;
    }
    /**
     * Decodes the Base64 text with the numeric flag given here and passes the bytes to
     * BitmapFactory. BitmapFactory returns null if the bytes are not a decodable image.
     */
    public static Bitmap stringToBitmap(String string) {
    	byte[] source = Base64.decode(string, 8);
    	ByteArrayInputStream inputStream = new ByteArrayInputStream(source) ;
    	BitmapFactory.Options option = new BitmapFactory.Options();
    	Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, option); 

        return bitmap;
    }
    /**
     * Decodes standard Base64 and reads the bytes as UTF-8. Malformed Base64 makes Base64.decode
     * throw IllegalArgumentException, which is not caught here.
     */
    public static String decodeBase64(String data) {
        try {
            data = new String(Base64.decode(data.getBytes(),
                    Base64.DEFAULT), "utf-8");
        } catch (UnsupportedEncodingException e) { // seems impossible to
            // happen
        }

        return data;
    }

    /**
     * Produces URL-safe Base64 on one line, with padding kept, from the string's bytes in the
     * platform default charset. For example, "hi" becomes "aGk=".
     */
    public static String encodeBase64(String data) {
        return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP
                | Base64.URL_SAFE);
    }
    /**
     * Formats the time with the default locale's date style and time style, joined by a single
     * space.
     */
    public static String getFormatDate(long timemillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timemillis);
        Date d = c.getTime();
        String date = SimpleDateFormat.getDateInstance().format(d);
        String time = SimpleDateFormat.getTimeInstance().format(d);
        return date + " " + time;
    }
    
    /**
     * Maps a URL to a file in the app's SD cache directory, named after the URL's last path
     * segment. A lower-case .jpeg or .jpg extension is dropped: a segment "cam1.jpg" gives
     * <cache>/cam1, while "cam1.png" keeps its extension.
     */
    public static String getImageFileCachePathFromUrl(String url, Context context) {
        String fileName = Uri.parse(url).getLastPathSegment();
        if (fileName.endsWith(".jpeg") || fileName.endsWith(".jpg")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        CamApplication mCamApplication = (CamApplication) context.getApplicationContext();
        return mCamApplication.getSDcacheDir().getAbsolutePath() + File.separator + fileName;
    }
    
    /**
     * For example, uid "ab" at time 1000 gives "ab_1000.jpeg".
     */
    public static String getSnapShotName(String uid) {
        return uid + "_" + System.currentTimeMillis() + ".jpeg";
    }
    
    /**
     * Scales by densityDpi/160 and truncates toward zero. For example, 10 dp at 480 dpi gives 30
     * px, and 1.5 dp at 160 dpi gives 1.
     */
    public static int convertDpToPixel(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }
    
    /**
     * Joins each key with the value at the same index as key=value&, leaving a trailing &. Keys
     * ["a","b"] with values "1","2" give "a=1&b=2&". Values are appended as given. There must be
     * at least as many values as keys, or indexing throws ArrayIndexOutOfBoundsException.
     */
    public static String getBody(String[] pairKeys,String... params) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pairKeys.length; i++) {
            sb.append(pairKeys[i] + "=" + params[i] + "&");
        }
        return sb.toString();

    }
    
    /**
     * Uses the same bit flip as the activity's version but different indicator drawables. The
     * variation bit is removed to show the text and added back to hide it, then the caret goes to
     * the end.
     */
    public static void togglePassword(EditText inputView, ImageView indicator) {
        
        int type = inputView.getInputType();
        if ((type & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
            type &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
            
            indicator.setImageResource(R.drawable.ic_motion_delete);
        } else {
            type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            indicator.setImageResource(R.drawable.ic_pause_circle);
        }
        inputView.setInputType(type);
        inputView.setSelection(inputView.getText().length());
    }
    
    
    /**
     * 获取设备的IMEI串号
     * @param context
     * @return String IMEI串号
     */
    public static String getIMEI(Context context) 
    {
    	// Reading the device id needs the READ_PHONE_STATE permission. Without it,
    	// TelephonyManager throws SecurityException.
    	TelephonyManager telmanage =
    	(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	return telmanage.getDeviceId();
    }
    
    /**
     * 判断设备是否root
     * @return boolean 设备是否已经root
     */
    public static boolean IsRoot() 
    {
    	 Process process = null;
         DataOutputStream os = null;
         try {
                   // Only checks that an su process can be started, then waits for it. The exit
                   // status is not read, so any su that starts and ends gives true. A failure to
                   // start su reaches the catch and returns false.
                   process = Runtime.getRuntime().exec("su");
                   os = new DataOutputStream(process.getOutputStream());
                   os.writeBytes("exit\n");
                   os.flush();
                   process.waitFor();
         } catch (Exception e) {
                   Log.d("*** DEBUG ***", "Unexpected error - Here is what I know: "
                                      + e.getMessage());
                   return false;
         } finally {
             try {
                  if (os != null) {
                            os.close();
                  }
                  process.destroy();
          } catch (Exception e) {
          }
         }
         return true;
    }  
     
    /**
     * 获取meta data value值，默认值为1
     * @return value
     */
    public static int getMetaValue(Context context, String metaKey) {   
    	// Returns 1 when context or key is null, when the package has no meta-data bundle, or when
    	// the package lookup fails. When a bundle exists but lacks the key, Bundle.getInt gives 0,
    	// not 1.
    	int MetaValue = 1;
    	
    	if(null == context || null == metaKey)
    		 return MetaValue;
    	
    	try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = null;
            if(null == applicationInfo)
            	return MetaValue;
            else
            	bundle = applicationInfo.metaData;
            
            if(null == bundle)
            	return MetaValue;
            else
            	MetaValue = bundle.getInt(metaKey);
        } catch (PackageManager.NameNotFoundException e) {
        	MetaValue = 1;
        }   	
    	return MetaValue;
 }
    
    /**
     * 判断是否连接网络
     * @return true:连接，false:未连接
     */
    public static boolean  isNetworkAvailable(Context context) 
    {
    	ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    	// True only when there is an active network and it reports connected.
    	if (info != null && info.isConnected()) 
    		return true;
    	else
    		return false;
    }
    
    /**
     * 判断Wifi是否连接网络
     * @return true:连接，false:未连接
     */
    public static boolean  isWifiConnected(Context context) 
    {
    	ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    	// Requires the active network itself, not just any network, to be Wi-Fi and connected.
    	if ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI) && (info.isConnected())) 
    		return true;
    	else
    		return false;
    }
    
    /**
     * 显示网络设置弹窗
     */
    public static void showNetworkSettingDialog(final Context context, String messageStr) 
    {
        // With no SIM, the OK button goes straight to Wi-Fi settings, and a null messageStr falls
        // back to a default message. Otherwise a radio group lets the user choose Wi-Fi settings
        // or data roaming settings.
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  
        if(TelephonyManager.SIM_STATE_ABSENT == telephonyManager.getSimState())
        {
            CamAlertDialog.Builder builder = new CamAlertDialog.Builder(context);
            builder.setTitle(com.renvidex.R.string.notice);
            
            if (messageStr == null) {
                builder.setMessage(context.getString(com.renvidex.R.string.msg_network_can_not_reach));
            } else {
                builder.setMessage(messageStr);
            }
            
            builder.setPositiveButton(com.renvidex.R.string.ok,
                    new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which)  {
                               Intent i = new Intent();
                               // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context
                               // is not an Activity.
                               i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                               i.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);  
                               context.startActivity(i);  
                         }  
                     });
            
            builder.setNegativeButton(com.renvidex.R.string.cancel, null);
            builder.show();
        }
        else
        {
            CamAlertDialog.Builder builder = new CamAlertDialog.Builder(context);
            
            LayoutInflater inflater = LayoutInflater.from(context);
            View optionsView = (View) inflater.inflate(com.renvidex.R.layout.item_common_title, null);
            final RadioGroup rg = (RadioGroup)optionsView.findViewById(com.renvidex.R.id.rg);
            builder.setView(optionsView);
            builder.setTitle(com.renvidex.R.string.notice);
            
            builder.setMessage(messageStr);
            
            builder.setPositiveButton(com.renvidex.R.string.ok,
                    new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which)  {
                               Intent i = new Intent();
                               i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                               
                               // The checked radio button decides which settings screen the intent
                               // opens.
                               int id = rg.getCheckedRadioButtonId();
                               if(id == com.renvidex.R.id.wifi)
                               {
                                   i.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
                               }
                               else if(id == com.renvidex.R.id.net)
                               {
                                   i.setAction(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
                               }
                               
                               context.startActivity(i);  
                         }  
                     });
            builder.setNegativeButton(com.renvidex.R.string.cancel, null);
            builder.show();
        }

    }
    
    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);  
        // Looks at no more than 30 running services and matches the full class name exactly.
        List<ActivityManager.RunningServiceInfo> serviceList  = activityManager.getRunningServices(30);  
        if (!(serviceList.size()>0)) {  
            return false;  
        }  
        for (int i=0; i<serviceList.size(); i++) {  
            if (serviceList.get(i).service.getClassName().equals(className) == true) {  
                isRunning = true;  
                break;  
            }  
        }  
        return isRunning;  
   
    }
    
    // 判断手机是否安装浏览器
    public static boolean isBrowser(Context context) {
    	boolean isBrowser = false;
        Intent intentfeedback = new Intent(   
        android.content.Intent.ACTION_VIEW);   
        intentfeedback.setData(Uri.parse("http://www.baidu.com"));

        PackageManager pm = context.getPackageManager();

        // Any installed activity that can view an http URL counts as a browser.
        List<ResolveInfo> list = pm.queryIntentActivities(intentfeedback, 0);  
        if (list.size() != 0) {       
        	isBrowser = true;
        }
        
        return isBrowser;
    }
    
    public static int getAuth(Wifi wifi){
    	// The order of tests matters. Enterprise or EAP is tested first, so "WPA2-Enterprise"
    	// gives 4. WPA2 is tested before WPA, so "WPA2-PSK" gives 3 and "WPA-PSK" gives 2. An
    	// empty string gives 0 and any other text 5. Matching is case-sensitive.
    	if(wifi.getAUTH().contains("Enterprise") || wifi.getAUTH().contains("EAP")){
    		return 4;
    	}else if(wifi.getAUTH().contains("WPA2")){
    		return 3;
    	}else if(wifi.getAUTH().contains("WPA")){
    		return 2;
    	}else if(wifi.getAUTH().contains("WEP")){
    		return 1;
    	}else if(wifi.getAUTH().equals("")){
    		return 0;
    	}else 
    		return 5;
    }
    
    public static int getAuth(WifiConfiguration config){
    	// WPA2 requires RSN, WPA-PSK, and both TKIP and CCMP in group and pairwise ciphers. WPA
    	// requires open auth with the same key management and ciphers. WEP requires shared auth,
    	// all four group ciphers and key management NONE. After those fail, key management NONE
    	// gives 0, IEEE8021X gives 4, and anything else gives 5.
    	if((config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.TKIP) && config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP))
				&&(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
				&&(config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP) && config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP))
				&&(config.allowedProtocols.get(WifiConfiguration.Protocol.RSN))){
			return 3;//WPA2
		}else if ((config.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.OPEN))
				&&(config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.TKIP))
				&&(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
				&&(config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP))
				&&(config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP))
				&&(config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP))){
			return 2;//WPA
		}else if ((config.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED))
				&&(config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP)&&config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.TKIP)
				&&config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40)
				&&config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104))
				&&(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))){
			return 1;//WEP
		}else if((config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))){
			return 0;//NONE
		}else if((config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))){
			return 4;//WPA1X
		}else return 5;//error
    }
    
    /**
     * Applies the same mapping and test order as getAuth(Wifi), so both overloads give the same
     * code for the same label.
     */
    public static int getAuth(String auth){
    	if(auth.contains("Enterprise") || auth.contains("EAP")){
    		return 4;
    	}else if(auth.contains("WPA2")){
    		return 3;
    	}else if(auth.contains("WPA")){
    		return 2;
    	}else if(auth.contains("WEP")){
    		return 1;
    	}else if(auth.equals("")){
    		return 0;
    	}else 
    		return 5;
    }
}
