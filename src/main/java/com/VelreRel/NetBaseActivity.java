/*
 * Base class for screens that exchange requests with the cloud. For MODEL -1 or 2 it reads the
 * device, transport, access interface and optional registration URI from the intent extras and,
 * while resumed, listens for CTALK_CLOUD_MESSAGE broadcasts. KindroidCloudTalkCallback turns each
 * cloud response or error into a message on handler, tagged with the op and cmd parsed from the
 * request. Handler dismisses the wait dialog, runs Parser on successful payloads and calls the
 * matching abstract hook. Subclasses implement the four hooks.
 */
package com.VelreRel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.VelreRel.android.Device;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.VelreRel.data.Head;
import com.VelreRel.parser.json.AllSettingParser;
import com.VelreRel.parser.json.GroupParser;
import com.VelreRel.parser.json.HeadParser;
import com.VelreRel.parser.json.WifiParser;
import com.VelreRel.sys.CrashHandler;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkCallback;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.CloudTalkResponse;
import com.quarotec.cloudtalk.client.CloudTalkAccessInterface;
import com.quarotec.cloudtalk.client.CloudTalkTransport;
import org.json.JSONObject;

import java.net.URI;

public abstract class NetBaseActivity extends Activity {
	/** 请求成功 */
	public static final int REQUESTSUCCESS = 0x100;
	/** 请求失败 */
	public static final int REQUESTFAILURE = 0x200;
	protected ProgressDialog mProgressDialog;// 请求时等待对话框

	protected Device device;

	protected CloudTalkTransport transport;
	protected CloudTalkAccessInterface access;
	
	//推送
	protected URI RUrl;

	protected BroadcastReceiverChannel channel = new BroadcastReceiverChannel();

	// 用来区分调用公共流程的的acitvity
	public int MODEL = -1;
	/** 初始化的时候判断设备是否在线 */
	protected boolean isDeviceOnline = false;
	/** 是否三分屏，1表示是三分屏，否则不是三分屏 */
	protected int mIsSan = 0;
	
	protected Bundle bundle;
	
	public boolean isProgressDialog=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取传入过来的参数信息
		MODEL = getIntent().getIntExtra("MODEL", -1);
		isProgressDialog=getIntent().getBooleanExtra("isProgressDialog", true);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.waiting));

		// MODEL 2 sets mIsSan to 1 and MODEL 1 sets it to 0; any other value leaves the default 0.
		if (MODEL == 2) {
			mIsSan = 1;
		} else if (MODEL == 1) {
			mIsSan = 0;
		}
		// 判断是不是需要获取Device,Transport等数据的activity（通过MODEL标识）
		if (MODEL == -1 || MODEL == 2) {
			//获取bundle
			 bundle = getIntent().getExtras();
			// The receiver for responses and errors is registered in onResume.
			device = (Device) bundle.getSerializable("Device");
			transport = (CloudTalkTransport) bundle.getSerializable("transport");
			access = (CloudTalkAccessInterface) bundle.getSerializable("CloudTalkAccessInterface");
			// The registration URI is optional; without the key RUrl stays null.
			if(bundle.containsKey("RegistrationUrl")){
				RUrl= (URI) bundle.getSerializable("RegistrationUrl");
			}
			// isDeviceOnline is true only for a non-null device in the ONLINE state; a missing
			// device leaves it false.
			if (device != null) {
				if (device.getState() == Device.State.ONLINE) {
					isDeviceOnline = true;
				} else {
					isDeviceOnline = false;
				}
			}
		} 
	}

	@Override
	protected void onResume() {
		super.onResume();
		//接收响应或错误的广播
		// 判断是不是需要获取Device,Transport等数据的activity（通过MODEL标识）
		if (MODEL == -1 || MODEL == 2) {
			// Registration uses the same MODEL test as onPause, so each register has a matching
			// unregister; MODEL must not change in between, since unregistering a receiver that
			// was never registered throws.
			IntentFilter intentfilter = new IntentFilter("CTALK_CLOUD_MESSAGE");
			registerReceiver(channel, intentfilter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		//接收响应或错误的广播
		if (MODEL == -1 || MODEL == 2) {
			unregisterReceiver(channel);
		}
	}

	/**
	 * Replaces msg.obj with a parsed object chosen by the op in arg1: 4 uses GroupParser with a
	 * WifiParser, 17 uses AllSettingParser, and every other op uses HeadParser. If parsing fails,
	 * or obj is not a JSONObject, the exception is printed and obj keeps its raw value.
	 */
	public void Parser(Message msg) {
		try {
			switch (msg.arg1) {
			case 4:
				msg.obj = new GroupParser(new WifiParser(),this).parse((JSONObject) msg.obj);
				break;
			case 17:
				msg.obj = new AllSettingParser(this)
						.parse((JSONObject) msg.obj);
				break;
			default:
				msg.obj = new HeadParser(this).parse((JSONObject) msg.obj);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected abstract void doRequestSuccess(Message msg);

	protected abstract void doRequestFailure(Message msg);

	protected abstract void InitSuccess(Message msg);

	protected abstract void InitFailure(Message msg);
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == REQUESTSUCCESS) {//请求成功
				
				// Dismissal is skipped while the activity is finishing.
				if (mProgressDialog.isShowing() && !isFinishing()) {
					mProgressDialog.dismiss();
				}
				
				/***
				 * msg.obj一些json数据可以用过HeadParser来转化，
				 * 其他数据可以用NetBaseActivity里面的mActivity.Parser(msg);来转化
				 * 具体看例子
				 */
				// 需要传进去的activity要有Parser（msg）处理msg的方法
				NetBaseActivity.this.Parser(msg);
				doRequestSuccess(msg);
			} else if (msg.what == REQUESTFAILURE) {//请求失败
				if (mProgressDialog.isShowing() && !isFinishing()) {
					mProgressDialog.dismiss();
				}
				
				doRequestFailure(msg);
			} else if (msg.what == 13107) {
				// For an online device the dialog is left showing and InitSuccess runs; otherwise
				// the dialog is closed before InitFailure.
				if (isDeviceOnline) {
					InitSuccess(msg);
				} else {
					if (mProgressDialog.isShowing() && !isFinishing()) {
						mProgressDialog.dismiss();
					}
					InitFailure(msg);
				}
			} else if (msg.what == 17476) {

				if (mProgressDialog.isShowing() && !isFinishing()) {
					mProgressDialog.dismiss();
				}
				InitFailure(msg);
			}
		};

	};

	class KindroidCloudTalkCallback implements CloudTalkCallback {

		private HeadParser hp = new HeadParser(NetBaseActivity.this);

		@Override
		public void onError(CloudTalkRequest request, Throwable error) {
			// obtainMessage gives a cleared message, so arg1 stays 0 when the request head cannot
			// be parsed.
			Message msg = handler.obtainMessage();
			msg.what = REQUESTFAILURE;
			// A default Head is prepared so msg.obj is never null, even when parsing the request
			// fails.
			Head head = new Head(NetBaseActivity.this);
			if(device!=null)
			{//保存错误信息到文件
				CrashHandler.saveThrowableInfo2File(device.getUid(), request, error);
			}
			
			error.printStackTrace();
			try {
				head = hp.parse(request.getMessage());

				msg.arg1 = head.getOp();
			} catch (Exception e) {
				e.printStackTrace();
			}
			msg.obj = head;
			// The result is posted rather than handled here, so the hooks run on handler's looper.
			handler.sendMessage(msg);

		}

		@Override
		public void onResponse(CloudTalkRequest request,
				CloudTalkResponse response) {
			Message msg = handler.obtainMessage();
			msg.what = REQUESTSUCCESS;
			try {
				Head head = hp.parse(request.getMessage());
				msg.arg1 = head.getOp();
				// The op and cmd come from the request, not the response; Parser later uses arg1
				// to pick how to read the response body in obj.
				msg.arg2 = head.getCmd();
			} catch (Exception e) {
				e.printStackTrace();
			}
			msg.obj = response.getMessage();
			handler.sendMessage(msg);
		}

	}

}
