/*
 * Shows a share chooser dialog whose grid items send the ID given to init() to another app. init()
 * must run first, because openDialog() and the share methods read the stored context and ID.
 * Picking the first item sends a WeChat app-data message if that package is installed. Picking the
 * second sends a plain-text intent aimed at com.google.android.gm with a share link. Each path
 * shows a toast instead when its target app is missing, and any pick or the cancel button
 * dismisses the dialog.
 */
package com.VelreRel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.renvidex.Const;
import com.renvidex.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareDialog {
	Context mActivity;
	AlertDialog shareDia = null;
	/**
	 * imageArr and textArr are parallel: index i of each forms grid item i, and onItemClick
	 * switches on that same position, so the two arrays and the switch cases must stay in the same
	 * order.
	 */
	int[] imageArr = { R.drawable.wechat, R.drawable.mail };
	String[] textArr = { "Wechat", "Mail" };
	String shareID = null;

	public ShareDialog() {

	}

	public void init(Context activity, String str) {
		mActivity = activity;
		shareID = str;
	}

	public void openDialog() {
		// A second call while the dialog is visible does nothing; otherwise a fresh dialog
		// replaces shareDia, so the listeners below dismiss the newest one.
		if (shareDia != null) {
			if (shareDia.isShowing()) {
				return;
			}
		}

		AlertDialog.Builder shareBuilder = new AlertDialog.Builder(mActivity);

		View shareView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_share, null);
		shareBuilder.setTitle(mActivity.getString(R.string.share_title));
		shareBuilder.setView(shareView);

		GridView gv = (GridView) shareView.findViewById(R.id.sharegridview);

		gv.setAdapter(null);

		String[] shareApp = textArr;
		int[] shareAppImage = imageArr;

		// 生成动态数组，并且转载数据
		List<Map<String, Object>> sharelist = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < shareApp.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", shareAppImage[i]);
			map.put("text", shareApp[i]);
			sharelist.add(map);
		}

		// The "image" and "text" keys of each map are bound, in that order, to shareImage and
		// shareText in the item layout.
		SimpleAdapter sap = new SimpleAdapter(mActivity, sharelist, R.layout.dialog_share_item, new String[] {
				"image", "text" }, new int[] { R.id.shareImage, R.id.shareText });
		gv.setAdapter(sap);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				switch (arg2) {
				case 0:
					if (isPkgInstalled("com.tencent.mm")) {
						IWXAPI api = WXAPIFactory.createWXAPI(mActivity, "YOUR_WECHAT_APP_ID");
						api.registerApp("YOUR_WECHAT_APP_ID");

						WXAppExtendObject appdata = new WXAppExtendObject();
						appdata.extInfo = (mActivity.getString(R.string.app_name));
						WXMediaMessage msg = new WXMediaMessage();
						msg.title = (mActivity.getString(R.string.app_name));
						msg.description = (shareID);
						msg.mediaObject = appdata;

						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("appdata");
						req.message = msg;
						req.scene = SendMessageToWX.Req.WXSceneSession;

						api.sendReq(req);
					} else {
						Toast.makeText(mActivity, mActivity.getString(R.string.wechat_setup), Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case 1:
					// The mail choice sends a link made of Const.SHARE_URL plus a share_id query
					// parameter, not the bare ID that the WeChat path puts in the description.
					shareByGoogle(Const.SHARE_URL + "?share_id=" + shareID);
					break;
				case 2:
					shareByFB();
					break;
				default:
					break;
				}
				// Dismissed after every pick, including a share that only showed a toast.
				shareDia.dismiss();
			}
		});

		shareBuilder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				shareDia.dismiss();
			}
		});

		shareDia = shareBuilder.show();
		// Taps outside the dialog do not close it.
		shareDia.setCanceledOnTouchOutside(false);
	}

	public void shareByGoogle(String text) {
		Intent shareIntent = new Intent();

		shareIntent.setPackage("com.google.android.gm");
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		// startActivity throws ActivityNotFoundException when no activity in that package accepts
		// the intent, and the catch turns that into a toast.
		try {
			mActivity.startActivity(shareIntent);
		} catch (Exception e) {
			Toast.makeText(mActivity, mActivity.getString(R.string.gmail_setup), Toast.LENGTH_SHORT).show();
		}
	}

	public void shareByFB() {
		Intent shareIntent = new Intent();

		shareIntent.setPackage("com.facebook.katana");
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, Const.SHARE_URL + "?share_id=" + shareID);
		try {
			mActivity.startActivity(shareIntent);
		} catch (Exception e) {
			Toast.makeText(mActivity, mActivity.getString(R.string.facebook_setup), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Builds a per-request transaction tag from the type followed by the current epoch millis,
	 * e.g. "appdata" at 5000 ms gives "appdata5000"; a null type gives the millis alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that isn't installed, which leaves
	 * pi null and the result false.
	 */
	private boolean isPkgInstalled(String pkgName) {
		PackageInfo pi = null;
		try {
			PackageManager pm = mActivity.getPackageManager();
			pi = pm.getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pi == null)
			return false;
		else
			return true;
	}
}
