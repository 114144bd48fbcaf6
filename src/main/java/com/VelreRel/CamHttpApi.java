/*
 * Integer codes for a camera command protocol: command types, option codes grouped by the command
 * type they go with, response status codes and two initialisation status values. Option codes
 * repeat across groups (5 is both OPT_WIFI_SETUP_APPLY_SETTING_NEW and
 * OPT_FW_GET_FIRMWARE_VERSION, and 12 is both OPT_FW_FIRMWARE_FORCED_UPDATE_COMPLETE and
 * OPT_SYSTEM_MODIFY_EVENT_WORK_INTERVAL). An option value therefore identifies an operation only
 * together with its command type.
 */
package com.VelreRel;

public class CamHttpApi {
	/**
	 * Command type values, numbered 0 to 4.
	 */
	public final static int CMDTYPE_AUTH 		= 0;
	public final static int CMDTYPE_SYSTEM 		= 1;
	public final static int CMDTYPE_WIFI_SETUP 	= 2;
	public final static int CMDTYPE_RCTL 		= 3;
	public final static int CMDTYPE_FW			= 4;
	
	/**
	 * Wi-Fi setup options, meant for CMDTYPE_WIFI_SETUP, numbered 0 to 5.
	 */
	public final static int OPT_WIFI_SETUP_SCAN 			= 0;
	public final static int OPT_WIFI_SETUP_INFO 			= 1;
	public final static int OPT_WIFI_SETUP_APPLY_SETTING 	= 2;
	public final static int OPT_WIFI_SETUP_QUERY_STATUS 	= 3;	
	public final static int OPT_WIFI_GET_WIFILIST 			= 4;	
	public final static int OPT_WIFI_SETUP_APPLY_SETTING_NEW= 5;
	
	/**
	 * Firmware options for CMDTYPE_FW start at 5, not 0, so their values overlap with the Wi-Fi
	 * option range.
	 */
	public final static int OPT_FW_GET_FIRMWARE_VERSION				= 5;
	public final static int OPT_FW_CAMERA_DOWNLOAD_FIRMWARE			= 6;
	public final static int OPT_FW_FIRMWARE_DOWNLOAD_COMPLETE		= 7;
	public final static int OPT_FW_CAMERA_UPDATE_FIRMWARE			= 8;
	public final static int OPT_FW_FIRMWARE_UPDATE_COMPLETE			= 9;
	public final static int OPT_FW_FIRMWARE_DOWNLOAD_PROGRESS		= 10;	
	public final static int OPT_FW_FIRMWARE_FORCED_UPDATE			= 11;
	public final static int OPT_FW_FIRMWARE_FORCED_UPDATE_COMPLETE	= 12;

	/**
	 * System options for CMDTYPE_SYSTEM are sparse, with gaps between values. Part of their range
	 * overlaps with the firmware options.
	 */
	public final static int OPT_SYSTEM_MODIFY_EVENT_WORK_INTERVAL	= 12;
	public final static int OPT_SYSTEM_QUERY_EVENT_WORK_INTERVAL	= 13;
	public final static int OPT_SYSTEM_MODIFY_FUNC_STATUS			= 16;
	public final static int OPT_SYSTEM_QUERY_FUNC_STATUS			= 17;
	public final static int OPT_SYSTEM_MODIFY_NIGHT_FUNC			= 19;	
	public final static int OPT_SYSTEM_MOTION_DETECTION_SET			= 22;	
	public final static int OPT_SYSTEM_MOTION_DETECTION_GET			= 23;
	public final static int OPT_SYSTEM_MODIFY_CAMERA_FUNC			= 24;
	public final static int OPT_SYSTEM_GET_CAMERA_FUNC  			= 25;	
	public final static int OPT_SYSTEM_MODIFY_ALARM_FUNC 		    = 26;
	public final static int OPT_SYSTEM_GET_ALARM_FUNC 		    	= 27;
	public final static int OPT_SYSTEM_GET_NIGHT_FUNC				= 29;
	public final static int OPT_SYSTEM_MOTION_DETECTION_ONOFF_SET	= 33;
	public final static int OPT_SYSTEM_MOTION_DETECTION_ONOFF_GET	= 34;
	public final static int OPT_SYSTEM_AUDIO_ALERT_ONOFF_SET		= 35;	
	public final static int OPT_SYSTEM_AUDIO_ALERT_ONOFF_GET		= 36;	
	public final static int OPT_SYSTEM_APP_NOTIFY_INFO				= 39;
	public final static int OPT_SYSTEM_PIR_MOTION_SET 				= 100;	
	public final static int OPT_SYSTEM_PIR_MOTION_GET				= 101;
	
	/**
	 * More system options that fill gaps in the list above (21, 31, 32) or extend it (128). No
	 * value here repeats one above.
	 */
	public final static int OPT_SYSTEM_MODIFY_AUDIO_FUNC			= 21;
	public final static int OPT_SYSTEM_GET_AUDIO_FUNC  				= 31;
	public final static int OPT_SYSTEM_GET_PREVIEW_FUNC 			= 32;	
	public final static int OPT_SYSTEM_MODIFY_DEV_MIC 				= 128;	
		
	/**
	 * Response status codes run from 0 to 10. Only RESP_SUCCESS (1) marks success.
	 */
	public final static int RESP_NONE 				= 0; 	
	public final static int RESP_SUCCESS 			= 1; 
	public final static int RESP_FAIL 				= 2; 
	public final static int RESP_INVALID_PARAM 		= 3;
	public final static int RESP_NOT_SUPPORT 		= 4;  
	public final static int RESP_BUSY_RETRY  		= 5; 
	public final static int RESP_REJECT				= 6; 
	public final static int RESP_CONNECTED			= 7;
	public final static int RESP_NOT_CONNECTED_SETING 	 	= 8;
	public final static int RESP_NOT_CONNECTED_NOT_SETTING  = 9;
	public final static int RESP_RELOGIN			= 10;    
  	
	/**
	 * Both values lie far outside the 0 to 10 response range, so they cannot be mistaken for a
	 * response code.
	 */
	public final static int INITSUCCESS 			= 0x3333;    
	public final static int INITFAILURE 			= 0x4444;        
}
