/*
 * Main screen: a left drawer plus a content area that switches between the camera list, the
 * shared-camera list, an about page and an account page. Once the cloud service attaches, it
 * passes the service to both camera fragments and shows the first fragment, chosen by the ShareID
 * extra. A fragment switch either replaces the content at once or waits until the drawer closes,
 * depending on mWait. While the activity is resumed, a Timer pings the server every 30 seconds and
 * broadcasts when reachability flips.
 */
package com.VelreRel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.android.service.CloudTalkService;
import com.renvidex.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceListActivity extends CloudTalkActivity {
	private TextView mTitleView;
	private ImageView mTitleRefresh;
	ImageView img_add_cam;
	ListView settingList;
	private SharedPreferences prefs;
	/**
	 * Time of the last back press on the camera list. A second press within 2000 ms exits.
	 */
	private long mExitAppTime = 0;
	/**
	 * Holds one of the fragment id constants below. Timer threads and drawer callbacks read it to
	 * decide the title, the buttons and whether to ping.
	 */
	public int mCurrentFragmentId = 0;
	private Fragment mCurrentFragment = null;
	private LeftDrawerFragment mLeftDrawerFragment = null;
	private DeviceListFragment mDeviceListFragment;
	private ShareCameraFragment mShareCameraFragment;
	/**
	 * When true, a fragment switch is deferred to onDrawerClosed. When false, showFragment
	 * replaces the content immediately.
	 */
	private boolean mWait = true;
	public static final int MY_CAMERA_FRAGMENT = 0;
	public static final int ABOUT_FARGMENT = 1;
	public static final int ACCOUNT_MANAGE_FRAGMENT = 4;
	public static final int SHARE_CAMERA_FRAGMENT = 17;
	public DrawerLayout mDrawerLayout;
	
	Timer pingTimer;
	/**
	 * Last known ping result, starting as reachable. It flips only when a ping disagrees with it,
	 * so each broadcast marks one change.
	 */
	boolean isCurrentNetworkEnable=true;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		closePingTimer();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int displayWidth = dm.widthPixels;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_hub);
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText(R.string.kc_my_camera);
		
		mTitleRefresh =(ImageView) findViewById(R.id.title_refresh);
		mTitleRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The refresh icon reloads whichever camera list is showing and does nothing on
				// the other pages.
				if(mCurrentFragmentId==SHARE_CAMERA_FRAGMENT){
					mShareCameraFragment.refreshCamList();
				}
				else if(mCurrentFragmentId==MY_CAMERA_FRAGMENT)mDeviceListFragment.refreshCamList();
			}
		});
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.menu_shaddow, GravityCompat.START);
		View view = this.findViewById(R.id.layout_left_drawer);
		DrawerLayout.LayoutParams parames = (android.support.v4.widget.DrawerLayout.LayoutParams) view.getLayoutParams();
		// The drawer takes two thirds of the screen width, for example 720 px on a 1080 px wide
		// display.
		parames.width = displayWidth * 2/3;
		mLeftDrawerFragment = new LeftDrawerFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.layout_left_drawer, mLeftDrawerFragment);
		fragmentTransaction.commit();
		
		mDeviceListFragment = new DeviceListFragment();
		mShareCameraFragment = new ShareCameraFragment();
		
		img_add_cam=(ImageView)findViewById(R.id.img_add_cam);
		img_add_cam.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mDeviceListFragment!=null)mDeviceListFragment.openAddCamDialog();
			}
		});
		// This only records which fragment is current. The transaction that shows it waits for
		// onServiceAttached, because both camera fragments need the cloud service first.
		try{
			String shareID = getIntent().getStringExtra("ShareID");		    
			if (shareID!=null && !shareID.equals("")){
					mCurrentFragment = mShareCameraFragment;
					mCurrentFragmentId = SHARE_CAMERA_FRAGMENT;
			}
			else {
				mCurrentFragment = mDeviceListFragment;
				mCurrentFragmentId = MY_CAMERA_FRAGMENT;
			}
		}
		catch(Exception e){
			mCurrentFragment = mDeviceListFragment;
			mCurrentFragmentId = MY_CAMERA_FRAGMENT;
		}

		
		mDrawerLayout.setDrawerListener(new DrawerLayoutListener());
		
		setTitleText();
		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		openPingTimer();
	}
	protected void hidSoftKeypad(View v) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	protected void onDestroy() {
		
		// Stops the service before super.onDestroy unbinds it. Both steps are needed for
		// BIND_AUTO_CREATE to let the service end.
		stopService(new Intent(DeviceListActivity.this, CloudTalkService.class));
		setResult(RESULT_OK);
		this.finish();
		super.onDestroy();
	}
	
	@Override
	protected void onServiceAttached(CloudTalkService service) {
		// Repeats the ShareID choice from onCreate. onNewIntent updates the intent, so a later
		// attach reads the newest extra.
		mDeviceListFragment.setCloudService(service);
		mShareCameraFragment.setCloudService(service);
		FragmentTransaction trans = getSupportFragmentManager()
				.beginTransaction();		
				try{
					String shareID = getIntent().getStringExtra("ShareID");		    
					if (shareID!=null && !shareID.equals("")){
							trans.replace(R.id.draw_content, mShareCameraFragment);
					}
					else trans.replace(R.id.draw_content, mDeviceListFragment);
				}
				catch(Exception e){
					trans.replace(R.id.draw_content, mDeviceListFragment);
				}
		
		trans.commit();
	}

	@Override
	protected void onServiceDetached(CloudTalkService service) {
		mDeviceListFragment.setCloudService(null);
		mShareCameraFragment.setCloudService(null);
	}

	
	
	public void showFragment(Bundle data, boolean needSelectItem,
			boolean realSwitch) {
		// realSwitch is stored in mWait and stays in effect for later drawer closes as well.
		mWait = realSwitch;
		showFragment(data, needSelectItem);
	}

	private void showFragment(Bundle data, boolean needSelectItem) {
		img_add_cam.setVisibility(View.GONE);
		Fragment fragment = null;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (null != data) {
			// A request for the fragment already shown is ignored. About and account pages get a
			// new instance on each switch, while the two camera fragments are reused.
			if (data.getInt("fragmentId") != mCurrentFragmentId) {
				switch (data.getInt("fragmentId")) {
				case MY_CAMERA_FRAGMENT:
					img_add_cam.setVisibility(View.VISIBLE);
					fragment = mDeviceListFragment;
					break;
				case SHARE_CAMERA_FRAGMENT:
					fragment = mShareCameraFragment;
					break;
				case ABOUT_FARGMENT:
					fragment = new AboutFragment();
					break;
				case ACCOUNT_MANAGE_FRAGMENT:
					fragment = new AccountManageFragment();
					break;
				default:
					break;
				}
				FragmentTransaction f = getSupportFragmentManager()
						.beginTransaction();
				mCurrentFragmentId = data.getInt("fragmentId");
				// The id and title still change even when the fragment object is the same.
				// commitAllowingStateLoss lets the switch happen after state has been saved.
				if (mCurrentFragment != fragment) {
					mCurrentFragment = fragment;
					mCurrentFragment.setArguments(data);
					if (!mWait)
						f.replace(R.id.draw_content, fragment)
								.commitAllowingStateLoss();
				}
				setTitleText();
				mLeftDrawerFragment.setFocusStateColor();
			}
		}
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see the new ShareID.
		this.setIntent(intent);
	}
	public void onBackPressed() {
		Bundle data = new Bundle();
		// On the camera list (id 0), a press at 10,000 ms followed by one at 11,500 ms gives 1,500
		// < 2000 and finishes. A slower second press restarts the window with a toast. Any other
		// page returns to the camera list immediately.
		if (mCurrentFragmentId == 0) {
			if (System.currentTimeMillis() - mExitAppTime < 2000) {
				finish();

			} else {
				mExitAppTime = System.currentTimeMillis();
				Toast.makeText(this, getString(R.string.kc_press_exit_app),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			data.putInt("fragmentId", MY_CAMERA_FRAGMENT);
			showFragment(data, true, false);
		}

	}

	private void setAddCamImg(){
		if(mCurrentFragmentId == MY_CAMERA_FRAGMENT){
			img_add_cam.setVisibility(View.VISIBLE);
		}else{
			img_add_cam.setVisibility(View.GONE);
		}
	}
	private void setTitleText(){
		setAddCamImg();
		if (mCurrentFragmentId == MY_CAMERA_FRAGMENT) {
			mTitleView.setText(R.string.kc_my_camera);
		} else if (mCurrentFragmentId == ABOUT_FARGMENT) {
			mTitleView.setText(R.string.device_list_more_about);
		} else if (mCurrentFragmentId == ACCOUNT_MANAGE_FRAGMENT) {
			mTitleView.setText(R.string.device_list_more_account);
		}
		else if (mCurrentFragmentId == SHARE_CAMERA_FRAGMENT) {
			mTitleView.setText(R.string.device_list_more_share_camera);
		}
		// INVISIBLE rather than GONE keeps the refresh icon's space in the title bar.
		if(mCurrentFragmentId == MY_CAMERA_FRAGMENT || mCurrentFragmentId == SHARE_CAMERA_FRAGMENT)
			mTitleRefresh.setVisibility(View.VISIBLE);
		else{
			mTitleRefresh.setVisibility(View.INVISIBLE);
		}
	}
	public void openOrClose(View v){
		if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)) mDrawerLayout.closeDrawer(Gravity.LEFT);
	    else mDrawerLayout.openDrawer(Gravity.LEFT);
	}
	private class DrawerLayoutListener implements DrawerLayout.DrawerListener {

		@Override
		public void onDrawerClosed(View v) {
			// Restores the title that onDrawerOpened replaced with the app name. If mWait is set,
			// it shows mCurrentFragment on every close, even when no switch happened.
			setTitleText();
			if(mWait){
				FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
				trans.replace(R.id.draw_content, mCurrentFragment).commitAllowingStateLoss();
			}
		
		}


		@Override
		public void onDrawerOpened(View drawerView) {

			mTitleView.setText(R.string.app_name);
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			
		}

		@Override
		public void onDrawerStateChanged(int state) {
			
		}
		
	}
	
	/**
	 * Creates a Timer only if closePingTimer has discarded the old one. Each task runs on the
	 * Timer's thread, not the UI thread.
	 */
	private void openPingTimer() {
		if (pingTimer == null)
			pingTimer = new Timer();

		TimerTask tTask = new TimerTask() {
			@Override
			public void run() {
				
				if(mCurrentFragmentId != ABOUT_FARGMENT){
					boolean isEnable = ping();
				    if(isEnable != isCurrentNetworkEnable){
				    	// When reachability returns, camera state listeners are told to refresh.
				    	// When it is lost, the offline time in milliseconds is saved as a string
				    	// and an offline broadcast goes out. For example, a stored true and a
				    	// failed ping sends the offline broadcast and stores false, and the next
				    	// failed ping sends nothing.
				    	if(!isCurrentNetworkEnable){
				    		Intent intent = new Intent("CLOUD2ME_CAMERA_STATE_UPDATE");
							intent.putExtra("sendFrom", "ping");
							sendBroadcast(intent);
							
				    	}else{
				    		Intent intent = new Intent("CTALK_CLOUD_OFFLINE");
				    		prefs.edit().putString("pref_app_offline_ts", System.currentTimeMillis()+"").commit();
				    		intent.putExtra("sendFrom", "ping");
							sendBroadcast(intent);
				    	}
				    	isCurrentNetworkEnable = !isCurrentNetworkEnable;
				    }
					
				}
			}
		};

		// First run after 20 ms, then fixed-delay repeats every 30000 ms, so a slow ping pushes
		// the next one back.
		pingTimer.schedule(tTask, 20, 30000);
	}
	private void closePingTimer() {
		if (pingTimer != null)
			pingTimer.cancel();
		// A cancelled Timer cannot schedule again, so the field is cleared and onResume builds a
		// new one.
		pingTimer = null;
	}
	/**
	 * Runs the system ping command against the host of the app server URI and blocks the calling
	 * thread until it exits. Only exit status 0 counts as reachable. The result text is only
	 * logged.
	 */
	public boolean ping() {

	    String result = "";
	    Process p;
	    try {
	        // -c 3 指ping 3次，-w 9 指超时时间为9秒; the host is the app's cloud, as Const names it
	        String ip = java.net.URI.create(com.renvidex.Const.APP_SERVER_DOMAIN).getHost();
	        p = Runtime.getRuntime().exec("ping -c 3 -w 9 " + ip);
	        int status = p.waitFor();
	
	        if (status == 0) {
	            result = "can reach the IP address";
	            return true;
	        } else {
	            result = "cannot reach the IP address";
	        }
	        
	    } catch (IOException e) {
	        result = " IOException :"+e.toString();
	    } catch (InterruptedException e) {
	        result = "InterruptedException : " + e.toString();
	    }
	    catch(Exception e){
	    	result = "Exception : " + e.toString();
	    }finally {
	        Log.i("Ping Result","result = " + result);
	    }
	    return false;
	}
}
