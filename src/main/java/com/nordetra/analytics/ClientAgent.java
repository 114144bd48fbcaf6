/*
 * Collects analytics records into a process-wide queue, saves that queue to a file, and uploads it
 * as one gzipped JSON request. sendData is the entry point. Two record types go straight to the
 * server. All other types are enriched by addRecords, merged once with the saved queue, saved
 * again, and handed to a SendTask when UploadManager's timing allows. uploadPending, which that
 * task runs, adds device and network fields, posts the request, and clears the queue and the file
 * only on a non-empty reply. getInstance must be called first, because it creates the queue, the
 * helpers and the background threads.
 */
package com.nordetra.analytics;

import android.content.Context;

import com.nordetra.analytics.upload.UploadManager;
import com.nordetra.analytics.task.FlushThread;
import com.nordetra.analytics.task.HeartbeatThread;
import com.nordetra.analytics.task.TaskExecutor2;
import com.nordetra.analytics.util.DateUtils;
import com.nordetra.analytics.util.DeviceUtils2;
import com.nordetra.analytics.util.NetworkHelper;
import com.nordetra.analytics.util.PreferenceStore;
import com.nordetra.analytics.model.DataItem;
import com.nordetra.analytics.model.RequestItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ClientAgent {
	
	private static ClientAgent instance = null;
    
    private Context context = null;
    private String sdkVersion = "1.2.0";
    private UploadManager uploadManager = null;
    private FlushThread flushThread;
    private HeartbeatThread heartbeatThread;
    private boolean ready = false;
    /**
     * Pending records. sendData and uploadPending both use it under the instance lock, and it is
     * cleared only after an upload gets a non-empty reply.
     */
    private volatile List<DataItem> dataItems = null;
    private FileStore storage;
    /**
     * fileDir and fileName locate the serialized copy of dataItems inside the app's files
     * directory.
     */
    private String fileDir = "analytics";
    private String fileName = "store";
    private NetworkHelper networkHelper = null;
    /**
     * Set once the saved queue has been merged into dataItems, so the file is read at most once
     * per process.
     */
    private boolean loaded = false;
    private String clientId;
    private String sessionId;
    private String channelId;
    private String pingUrl;
    private Map<String, Object> extras = null;
    public String deviceId = "";	//用于记录设备号
    private String imsi = "";		//用于记录imsi
	private ClientAgent(Context aContext) {
        this.context = aContext;
    }
	/**
	 * Returns null for a null context. Only the first call builds the agent and reads client,
	 * session, ping and channel settings from the extras; later calls return the same object and
	 * ignore both arguments.
	 */
	public static synchronized ClientAgent getInstance(Context aContext,
			Map<String, Object> aExtras) {
		if (aContext == null) {
			return null;
		}
		if (instance == null) {
			instance = new ClientAgent(aContext);
			instance.extras = aExtras;
			{
                ClientAgent _instance = instance;
    			if(_instance.extras != null && !_instance.extras.isEmpty()){
    	            _instance.clientId = (String)_instance.extras.get("clientID");
    				_instance.sessionId = (String)_instance.extras.get("sessionID");
    				_instance.pingUrl = (String)_instance.extras.get("pingUrl");
    				_instance.channelId = (String)_instance.extras.get("channelID");
    	        }
    			_instance.dataItems = new Vector<DataItem>();
    			_instance.storage = FileStore.getInstance(_instance.context);
    			_instance.uploadManager = UploadManager
    					.getInstance(_instance.context);
    			_instance.networkHelper = NetworkHelper.getInstance(_instance.context);
    			
    			_instance.deviceId = DeviceUtils2.getDeviceId(_instance.context);
    			// When the platform gives no device id, clientId is used as deviceId; sendData
    			// replaces it once a caller supplies a different id.
    			if(DeviceUtils2.isBlank(_instance.deviceId))
    				_instance.deviceId = _instance.clientId;
    			
    			// Both threads are started only once, when the singleton is built.
    			_instance.flushThread = new FlushThread(_instance.context);
    			_instance.flushThread.start();
    			_instance.heartbeatThread = new HeartbeatThread(_instance.context);
    			_instance.heartbeatThread.start();
			}
		}
		return instance;
	}
	/**
	 * Returns 1 on success and 0 on failure. For queued types, success means the records were
	 * stored, not that they were uploaded.
	 */
	public synchronized int sendData(int aDeviceType, String aDeviceId,
			int aType, final List<Map<String, String>> aRecords) {
		
		int _ret = 1;
		//IM不等于的赋值
		if(DeviceUtils2.isNotEmpty(aDeviceId)){
			// deviceId is replaced only while it still equals clientId. For example, clientId "c",
			// deviceId "c" and aDeviceId "d" give deviceId "d", while an id obtained from the
			// platform is kept.
			if(!aDeviceId.equals(clientId)){
				if(deviceId == null ? clientId == null : deviceId.equals(clientId))
					deviceId = aDeviceId;
			}
		}
		
		FileStore.logInfo("nordetra", "type="+aType+",ts="+DateUtils.now());
		if(aType == 15 || aType == 24){
			// these types are posted immediately instead of being queued
			List<DataItem> _items = new Vector<DataItem>();
			_items.add(new DataItem(aType, aRecords));
			RequestItem _request = buildRequest(aDeviceType,aDeviceId,_items);
			String _resp = UploadManager.postJson(System.getProperty("renvidex.analytics", UploadManager.ACTION_URL), uploadManager.gson.toJson(_request));
			// Any non-empty reply body returns 1, and a null or empty one returns 0; these records
			// are never queued or retried.
			if(DeviceUtils2.isNotEmpty(_resp)){
				_ret = 1;
			}
			else{
				_ret = 0;
			}
		}
		else{
			try {
				
				// New records are added before the file is merged, so they sit ahead of the
				// restored ones in the queue.
				addRecords(aType, aRecords);
				
				if(!loaded){
					{
						@SuppressWarnings("unchecked")
						List<DataItem> _items = (List<DataItem>) this.storage
								.loadObject(fileDir, fileName);
						if (_items != null && !_items.isEmpty()) {
							dataItems.addAll(_items);
						}
					}
					loaded = true;
				}
				
		
				// The whole queue is rewritten each time, so after a non-empty add the file
				// mirrors memory.
				if (!this.dataItems.isEmpty()) {
					this.storage.saveObject(this.dataItems, fileDir,
							fileName);
				}
		
				// Type -1 forces an upload even inside the back-off window set by
				// increaseInterval.
				if (this.uploadManager.shouldSend() || aType == -1) {
					TaskExecutor2.submit(new SendTask(this, aDeviceType,
							aDeviceId));
				}
			} catch (Exception e) {
				FileStore.logInfo("nordetra", e.toString());
				_ret = 0;
			}
		}
		
		
		return _ret;
	}
	/**
	 * Posts the entire queue in one request and returns 1 only on a non-empty reply. The send time
	 * is stored and the interval raised after every attempt, so a failed upload also waits before
	 * the next automatic one. On failure the queue and the file are kept for a later attempt.
	 */
	synchronized int uploadPending(int aDeviceType, String aDeviceId) {
		
		int _ret = 0;
		if (this.dataItems != null && !this.dataItems.isEmpty()) {

			RequestItem _request = buildRequest(aDeviceType, aDeviceId,
					dataItems);

			UploadManager _manager = this.uploadManager;
			FileStore.logInfo("nordetra", "s=" + _request.getDatas().size());
			if (DeviceUtils2.isNotEmpty(UploadManager.postJson(System.getProperty("renvidex.analytics", UploadManager.ACTION_URL),
					_manager.gson.toJson(_request)))) {
				_ret = 1;
			}
			String _ts = DateUtils.now();
			PreferenceStore.getInstance(_manager.context).put("nordetra_last_senddata_time", _ts);
			_manager.increaseInterval();
			
			if (_ret == 1) {
				this.dataItems.clear();
				this.storage.deleteObject(fileDir, fileName);
			} 
		}

		return _ret;
	}
	/**
	 * Type -1 ignores the given records and queues a single type 21 record carrying the first
	 * account found in the queue and the current time.
	 */
	private void addRecords(int aType, List<Map<String, String>> aRecords){
		if (aType == -1) {
			String _account = "";
			if (this.dataItems != null && !this.dataItems.isEmpty()) {
				_account = findAccount(this.dataItems);
			}
			String _ts = DateUtils.now();
			Map<String, String> _record = new HashMap<String, String>();
			_record.put("account", _account);
			_record.put("timestamp", _ts);
			aRecords = new ArrayList<Map<String, String>>();
			aRecords.add(_record);
			aType = 21;
		}
		else if(aType == 5){
			// Each configured URL is tried in order until one answers. pingUrl gets the last URL
			// tried, and pingResult is "0" when it was reachable and "1" otherwise. For example,
			// "a,b" with a down and b up records b and "0"; with both down it records b and "1".
			boolean _ping = false;
			String _sendUrl = null;
			if(DeviceUtils2.isNotEmpty(pingUrl)){
				String[] _urls = this.pingUrl.split(",");
				if(_urls != null){
					for(String _url : _urls){
						if(DeviceUtils2.isNotEmpty(_url)){
							_ping = DeviceUtils2.ping(_url);
							_sendUrl = _url;
							if(_ping){
								break;
							}
						}
					}
				}
			}
			else{
				// Without configured URLs, a fixed default URL is pinged.
				_ping = DeviceUtils2.ping("http://www.baidu.com/");
				_sendUrl = "http://www.baidu.com/";
			}
			if(aRecords != null && !aRecords.isEmpty()){
				for(int _k=0;_k<aRecords.size();_k++){
					Map<String,String> _record = aRecords.get(_k);
					_record.put("pingUrl", _sendUrl);
					_record.put("pingResult", _ping ? "0" : "1");
				}
			}
		}
		// Null or empty record lists are dropped, so no empty DataItem enters the queue.
		if (aRecords != null && !aRecords.isEmpty()) {
			this.dataItems.add(new DataItem(aType, aRecords));
			logRecords(aRecords);
		}
	}
	/**
	 * Fills a RequestItem with the given items plus device, client, network and SDK fields read at
	 * call time. An IMSI set through updateInfo takes precedence over the one queried from the
	 * device.
	 */
	private RequestItem buildRequest(int aDeviceType, String aDeviceId,
			List<DataItem> dataItems) {
		RequestItem _request = new RequestItem();
		_request.setDatas(dataItems);
		_request.setDeviceId(aDeviceId);
		_request.setDeviceType(aDeviceType);
		_request.setManufacture(DeviceUtils2.getManufacturer());
		_request.setDeviceModel(DeviceUtils2.getDeviceModel());
		_request.setOSVersion(DeviceUtils2.getOsVersion());
		_request.setClientVersion(DeviceUtils2
				.getClientVersion(this.context));
		if(DeviceUtils2.isNotEmpty(this.imsi)){
			_request.setImsi(this.imsi);
		}
		else{
			_request.setImsi(DeviceUtils2.getImsi(this.context));
		}
		_request.setClientID(this.clientId);
		_request.setSessionID(this.sessionId);
		_request.setChannelID(this.channelId);
		// The network types are read as a two-element array, and the second entry also selects the
		// IP address.
		String[] _nets = this.networkHelper.getNetworkTypes();
		_request.setNetworkType(_nets[0]);
		_request.setNetworkType2(_nets[1]);
		_request.setDns(DeviceUtils2.getDns());
		_request.setMask(DeviceUtils2.getMask());
		_request.setSdkVersion(sdkVersion);
		_request.setAccount(findAccount(_request.getDatas()));
		_request.setIp(DeviceUtils2.getIp(this.context, _nets[1]));
		
		// Each record without a duuid gets one derived from aDeviceId. The maps are changed in
		// place, so queued records keep the key in later saves and requests.
		if (dataItems != null && !dataItems.isEmpty()) {
			for (DataItem _item : dataItems) {
				List<Map<String, String>> _datas = _item.getDatas();
				if (_datas != null && _datas.size() > 0) {
					for (int _k = 0; _k < _datas.size(); _k++) {
						Map<String, String> _map = _datas.get(_k);
						if(!_map.containsKey("duuid"))
							_map.put("duuid", DeviceUtils2.getDuuid(aDeviceId));
					}
				}
			}
		}
		return _request;
	}
	public String getSDKVersion(){
		return sdkVersion;
	}
	/**
	 * Scans items and records in order and stops at the first non-empty account. With no match it
	 * returns the last value read, which may be null, or "" when no record was checked.
	 */
	private static String findAccount(List<DataItem> aDataItems) {
		String _account = "";
		for (int _i = 0; _i < aDataItems.size(); _i++) {
			DataItem _item = aDataItems.get(_i);
			List<Map<String, String>> _datas = _item.getDatas();
			if (_datas != null && _datas.size() > 0) {
				for (int _k = 0; _k < _datas.size(); _k++) {
					Map<String, String> _map = _datas.get(_k);
					_account = _map.get("account");
					if (DeviceUtils2.isNotEmpty(_account))
						break;
				}
			}
			if (DeviceUtils2.isNotEmpty(_account))
				break;
		}
		return _account;
	}
	private static void logRecords(List<Map<String, String>> aRecords) {
		for (int _i = 0; _i < aRecords.size(); _i++) {
			Map<String, String> _record = aRecords.get(_i);
			for (String _key : _record.keySet()) {
				FileStore.logInfo("nordetra",
						_key + "=" + _record.get(_key));
			}
		}
	}
	/**
	 * Only keys that are present are changed. A new imsi is used by later requests, and a new
	 * deviceId by later sendData checks.
	 */
	public void updateInfo(Map<String, Object> aInfo){
		if(aInfo != null && aInfo.size() > 0){
			if(aInfo.containsKey("imei")){
				this.deviceId = (String)aInfo.get("imei");
			}
			if(aInfo.containsKey("imsi")){
				this.imsi = (String)aInfo.get("imsi");
			}
		}
	}
}
