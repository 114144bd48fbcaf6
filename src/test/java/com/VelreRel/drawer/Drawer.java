package com.VelreRel.drawer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.VelreRel.CameraHistoryActivity;
import com.VelreRel.DeviceListActivity;
import com.VelreRel.MainActivity;
import com.VelreRel.android.service.CloudTalkService;
import com.VelreRel.android.service.UpnpService;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.CloudStub;

/**
 * What the drawer tests share: a signed-in account on the cloud stand-in, the phone's Wi-Fi and
 * network as Android reports them (its DHCP info on loopback, so LAN discovery stays on this
 * machine), the services DeviceListActivity binds, and the drawer screen itself.
 */
public final class Drawer {

	private static final AtomicInteger next = new AtomicInteger();

	public final CloudStub cloud = AppRun.cloud();
	public final String account = AppRun.newAccount("secret1");
	/** Camera uids are 11 characters, as LAN discovery carries them. */
	private final String prefix = String.format("DRW%04d", next.incrementAndGet());
	public ServiceController<CloudTalkService> cloudService;
	public DeviceListActivity activity;
	/** The intent the splash opened MainActivity with. */
	private Intent main;

	public String uid(int n) {
		return prefix + String.format("%04d", n);
	}

	/** Signs in, and sets up the phone: Wi-Fi on 127.0.0.1/32, the services bound as Android binds them. */
	public void signIn() {
		main = AppRun.signIn(account, "secret1");
		Application app = RuntimeEnvironment.getApplication();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, in the byte order DhcpInfo keeps
		dhcp.netmask = 0xffffffff;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		cloudService = Robolectric.buildService(CloudTalkService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CloudTalkService.class),
				new ComponentName(app, CloudTalkService.class), cloudService.get().onBind(new Intent()));
		ServiceController<UpnpService> upnp = Robolectric.buildService(UpnpService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UpnpService.class),
				new ComponentName(app, UpnpService.class), upnp.get().onBind(new Intent()));
		assertTrue("the cloud service did not come online",
				AppRun.runUntil(() -> cloudService.get().isOnline(), 15000));
	}

	/** The network as Android announces it when it connects. */
	static Intent connectivity() {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		return intent;
	}

	/** Opens the drawer screen as its own intent does. */
	DeviceListActivity open(Intent intent) {
		if (intent == null)
			intent = new Intent(RuntimeEnvironment.getApplication(), DeviceListActivity.class);
		activity = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
		// The network's state, a sticky broadcast that Android hands each new receiver after it registered.
		// Robolectric hands it over inside registerReceiver, before the first page has read its settings,
		// so it goes out once that page is up (later pages get it on registering).
		AppRun.runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.draw_content) != null, 5000);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(connectivity());
		return activity;
	}

	/** Reaches the drawer as a user does from the start: the camera tab, that camera's History, then Back. */
	public DeviceListActivity openFromStart(String camera) {
		MainActivity tabs = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		CameraHistoryActivity history = AppRun.openFrom(tabs, AppRun.cameraRow(tabs, camera).findViewById(R.id.Ll_back),
				CameraHistoryActivity.class);
		history.onBackPressed();
		return open(AppRun.nextStarted(history, 5000));
	}

	/**
	 * Opens the drawer with the menu button and taps one of its entries; the page changes once the
	 * drawer has closed. Robolectric draws no frames, so each slide the app starts is finished at once.
	 */
	void tapEntry(int id) {
		activity.findViewById(R.id.drawer_menu_button).performClick();
		activity.mDrawerLayout.openDrawer(Gravity.LEFT, false);
		activity.findViewById(id).performClick();
		activity.mDrawerLayout.closeDrawer(Gravity.LEFT, false);
		AppRun.runUntil(() -> false, 300);
	}

	ExpandableListView list() {
		return (ExpandableListView) activity.findViewById(R.id.device_list_expand);
	}

	/** The rows of the camera list as the screen shows them: the texts of each row's visible lines. */
	public List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ExpandableListView list = list();
		if (list == null || list.getExpandableListAdapter() == null)
			return rows;
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			ViewGroup row = (ViewGroup) list.getExpandableListAdapter().getGroupView(i, false, null, list);
			StringBuilder s = new StringBuilder();
			for (int j = 0; j < row.getChildCount(); j++) {
				View v = row.getChildAt(j);
				if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
					s.append(j == 0 ? "" : " | ").append(((TextView) v).getText());
			}
			rows.add(s.toString());
		}
		return rows;
	}

	/** Waits until the list shows these rows (among others), and fails with what it shows if it does not. */
	public void await(String... rows) {
		boolean shown = AppRun.runUntil(() -> rows().containsAll(java.util.Arrays.asList(rows)), 15000);
		assertTrue("the list shows " + rows(), shown);
	}

	/** Taps the camera row of that position. */
	public void tapRow(int position) {
		list().performItemClick(null, position, position);
	}

	/** Expands the camera row of that position with its expand control; returns its action row. */
	public View expand(int position) {
		list().getExpandableListAdapter().getGroupView(position, false, null, list())
				.findViewById(R.id.btn_expand).performClick();
		assertTrue(list().isGroupExpanded(position));
		return list().getExpandableListAdapter().getChildView(position, 0, true, null, list());
	}
}
