/*
 * Hosts four tab fragments and switches between them by hiding every created fragment and then
 * showing or adding the chosen one in a single transaction. The chosen index is stored in the
 * static TApplication.tag, so it outlives the activity. A tab click first resets all four icons
 * and labels; setSelect then highlights one, and a broadcast announces the title change. A push
 * channel and CloudTalkService are opened in onCreate and closed in onDestroy. The found fragment
 * calls back through SetActivityBottomBar to swap the tab bar for the delete bar, and back needs
 * two presses within two seconds to exit.
 */
package com.VelreRel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.android.service.CloudTalkService;
import com.me.renvidex.TApplication;
import com.me.renvidex.fragment.CameraFragment;
import com.me.renvidex.fragment.FoundFragment;
import com.me.renvidex.fragment.MessageFragment;
import com.me.renvidex.fragment.PersonalCenterFragment;
import com.me.renvidex.inter.SetActivityBottomBar;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements View.OnClickListener,SetActivityBottomBar{
	private LinearLayout Tab_Camera;
	private LinearLayout Tab_Message;
	private LinearLayout Tab_Found;
	private LinearLayout Tab_PersonalCenter;
	
	private ImageButton ImgBut_Camera;
	private ImageButton ImgBut_Message;
	private ImageButton ImgBut_Found;
	private ImageButton ImgBut_PersonalCenter;
	private TextView	Tv_Camera,Tv_Message,Tv_Found,Tv_Center;//可选中的四个Tv
	private ImageButton ib_delete; 
	private LinearLayout ll_bottombar; 
	private RelativeLayout rl_bin;
	private TextView tvChoose;
	private int fragment = 0;
	private Fragment cameraFragment;
	private Fragment messageFragment;
	private Fragment foundFragment;
	private Fragment personalCenterFragment;

	PushServerChannel pushChannel;
    /**
     * Fixed 4096-byte buffer passed to pushChannel.connect; as a field it lives as long as the
     * activity.
     */
    ByteBuffer buffer = ByteBuffer.allocate(4096);
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_migu);
		initView(); 
		initEvents();
		Log.i("CTY", "tag:"+TApplication.tag);        
		// After recreation the FragmentManager has already restored the fragments under their
		// tags. Re-reading them here keeps setSelect from adding a second copy of each on top of
		// the restored one.
		if (savedInstanceState != null) {
			FragmentManager fm = getSupportFragmentManager();
			cameraFragment = fm.findFragmentByTag("camera");
			messageFragment = fm.findFragmentByTag("message");
			foundFragment = fm.findFragmentByTag("found");
			// The restored FoundFragment was built by the framework, not by setSelect, so it has
			// to be given this activity as its bottom-bar listener again.
			if (foundFragment != null) {
				((FoundFragment) foundFragment).setOnChangeBottomBarListener(this);
			}
			personalCenterFragment = fm.findFragmentByTag("center");
		}
		// Opens the tab last recorded in TApplication.tag. After an exit through the double back
		// press the tag is 0, so the camera tab opens.
		setSelect(TApplication.tag);
		pushChannel = new PushServerChannel(this, this);
        try {
            // A failed connect is only logged: the activity keeps running and the service below is
            // still started.
            pushChannel.connect(30000L, 30000L, 2, 10, buffer);
        } catch (CloudTalkException e) {
            e.printStackTrace();
        }
        startService(new Intent(this, CloudTalkService.class));
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Mirrors the connect in onCreate; a failure to close is only logged, and the service
            // is stopped either way.
            pushChannel.close(true);
        } catch (CloudTalkException e) {
            e.printStackTrace();
        }
        stopService(new Intent(this, CloudTalkService.class));
    }

    //初始化控件
	private void initView()
	{// 主界面下方4选项卡
		Tab_Camera = (LinearLayout) findViewById(R.id.Tab_Camera);
		Tab_Message = (LinearLayout) findViewById(R.id.Tab_Message);
		Tab_Found = (LinearLayout) findViewById(R.id.Tab_Found);
		Tab_PersonalCenter = (LinearLayout) findViewById(R.id.Tab_Personal_Center);
		ImgBut_Camera = (ImageButton) findViewById(R.id.ImgBut_Camera);
		ImgBut_Message = (ImageButton) findViewById(R.id.ImgBut_Message);
		ImgBut_Found = (ImageButton) findViewById(R.id.ImgBut_Found);
		ImgBut_PersonalCenter = (ImageButton) findViewById(R.id.ImgBut_Personal_Center);
		
		Tv_Camera =(TextView) findViewById(R.id.Tv_Camera);
		Tv_Message =(TextView) findViewById(R.id.Tv_Message);
		Tv_Found =(TextView) findViewById(R.id.Tv_Found);
		Tv_Center =(TextView) findViewById(R.id.Tv_Center);
		
		ib_delete= (ImageButton) findViewById(R.id.delete);
		
		ll_bottombar=(LinearLayout)findViewById(R.id.bottombar_layout);
		rl_bin=(RelativeLayout)findViewById(R.id.rl_bin);
		tvChoose=(TextView)findViewById(R.id.Tv_choose);
	}
	
	/**
	 * Shows the count of chosen files in the delete bar; for example, num = 3 gives 已选择3个文件.
	 */
	public void uptadeNumerical(int num){
		tvChoose.setText("已选择"+num+"个文件");
	}
	
	private void initEvents()
	{
		Tab_Camera.setOnClickListener(this);
		Tab_Message.setOnClickListener(this);
		Tab_Found.setOnClickListener(this);
		Tab_PersonalCenter.setOnClickListener(this);
		ib_delete.setOnClickListener(this);
	}


	//设置一个index，让该index的fragment显示出来
	public void setSelect(int i) {
		// First selection of a tab creates and adds its fragment under the tag that onCreate looks
		// up; later selections only show it. Any index outside 0 to 3 hides every fragment and
		// commits with nothing shown.
		FragmentManager fm = getSupportFragmentManager();
		Log.i("CTY","111111111");
		FragmentTransaction transaction = fm.beginTransaction();
		// Hiding everything before the add or show leaves exactly one fragment visible.
		hideFragment(transaction);
		switch (i) {
		case 0:
			if (cameraFragment == null) {
				Log.i("CTY","222222222");
				cameraFragment = new CameraFragment();
				transaction.add(R.id.id_framelayout, cameraFragment, "camera");
				Log.i("CTY","33333333");
			} else {
				transaction.show(cameraFragment);
			}
			ImgBut_Camera.setImageResource(R.drawable.img_camera_selected);
			Tv_Camera.setTextColor(getResources().getColor(
					R.color.bottom_Icon_text_bright));
			
			// Recording the index here is what lets onCreate and the back-key exit path know the
			// current tab.
			TApplication.tag=0;
			break;
		case 1:
			if (messageFragment == null) {
				messageFragment = new MessageFragment();
				transaction.add(R.id.id_framelayout, messageFragment, "message");
			} else {
				transaction.show(messageFragment);
			}
			ImgBut_Message
					.setImageResource(R.drawable.img_message_selected);
			Tv_Message.setTextColor(getResources().getColor(
					R.color.bottom_Icon_text_bright));
			
			TApplication.tag=1;
			break;
		case 2:
			if (foundFragment == null) {
				foundFragment = new FoundFragment(this);
				((FoundFragment) foundFragment)
						.setOnChangeBottomBarListener(this);
				transaction.add(R.id.id_framelayout, foundFragment, "found");
			} else {
				Log.i("TAG", "show foundFragment");
				transaction.show(foundFragment);
			}
			ImgBut_Found.setImageResource(R.drawable.img_found_selected);
			Tv_Found.setTextColor(getResources().getColor(
					R.color.bottom_Icon_text_bright));
			TApplication.tag=2;
			// Camera is explicitly shown as unselected so the found tab stands alone even when
			// setSelect is reached without resetImgs, as from onCreate.
			if(TApplication.tag==2)
			{
				ImgBut_Camera.setImageResource(R.drawable.img_camera_not_selected);
				Tv_Camera.setTextColor(getResources().getColor(
						R.color.bottom_Icon_text_dark));
			}
			break;
		case 3:
			if (personalCenterFragment == null) {
				personalCenterFragment = new PersonalCenterFragment();
				transaction.add(R.id.id_framelayout, personalCenterFragment, "center");
			} else {
				transaction.show(personalCenterFragment);
			}
			ImgBut_PersonalCenter
					.setImageResource(R.drawable.img_center_selected);
			Tv_Center.setTextColor(getResources().getColor(
					R.color.bottom_Icon_text_bright));
			
			TApplication.tag=3;
			break;
		default:
			
			break;
		}

		// All hides and the single add or show are committed together, so the switch appears as
		// one step.
		transaction.commit();
		Log.i("CTY","444444444");
	}
	
	//点击相应的键，fragment就隐藏起来，showfragment允许我们在个fragment之间切换
	private void hideFragment(FragmentTransaction transaction) {
		// Only fragments already created are hidden; a null one has never been added to the
		// manager.
		if (cameraFragment != null) {
			transaction.hide(cameraFragment);
		}
		if (messageFragment != null) {
			transaction.hide(messageFragment);
		}
		if (foundFragment != null) {
			transaction.hide(foundFragment);
		}
		if (personalCenterFragment != null) {
			
			transaction.hide(personalCenterFragment);
		}
	}
	

	//将四个图标都设置为未选中状态
	private void resetImgs()
	{
		//四个底部标签中的字，恢复默认颜色
		ImgBut_Camera.setImageResource(R.drawable.img_camera_not_selected);
		Tv_Camera.setTextColor(getResources().getColor(R.color.bottom_Icon_text_dark));
		ImgBut_Message.setImageResource(R.drawable.img_message_not_selected);
		Tv_Message.setTextColor(getResources().getColor(R.color.bottom_Icon_text_dark));
		ImgBut_Found.setImageResource(R.drawable.img_found_not_selected);
		Tv_Found.setTextColor(getResources().getColor(R.color.bottom_Icon_text_dark));
		ImgBut_PersonalCenter.setImageResource(R.drawable.img_center_not_selected);
		Tv_Center.setTextColor(getResources().getColor(R.color.bottom_Icon_text_dark));
	}

	/**
	 * True during the two seconds after a first back press; a second press in that window finishes
	 * the activity.
	 */
	private boolean exit=false;
	@Override
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Timer timer=new Timer();
		
		//返回键处理
		if(keyCode== KeyEvent.KEYCODE_BACK)
		{
			//拍照后，在图库页面收返回键，会提醒更新视图
			if(FoundFragment.is_underedit||FoundFragment.is_allselected)
			{
				//表示此时在图库编辑状态
				Log.i("FOUND","SEND UPDATE_BACK");
				// In gallery edit or select-all mode, back is consumed and turned into an UPDATE
				// broadcast instead of counting toward exit.
				Intent intent = new Intent("UPDATE");
				intent.putExtra("tag", "update");
				sendBroadcast(intent);
				return true;
			}
			if(true == exit)
			{
				// Resets the tab index and the gallery's static edit flags so the next onCreate in
				// this process starts on the camera tab in normal mode.
				TApplication.tag=0;
				FoundFragment.is_underedit=false;
				FoundFragment.is_allselected=false;
				//退出主界面需要将在进行的检测关了
				CamApplication.isCancelAsyn = true;
				finish();
				timer.cancel();
				return true;
			}else {
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				// The task runs on the Timer's thread, so it only posts a message and lets handler
				// clear exit on the thread that created the handler.
				TimerTask task = new TimerTask() {
					
					@Override
					public void run() {
						Message message=new Message();
						message.what=1;
						handler.sendMessage(message);
					}
				};
				exit=true;
				// After 2000 ms exit goes back to false, so a back press later than that shows the
				// toast again.
				timer.schedule(task, 2000);
			}		
		}
		// Reached for every key other than back and for the first back press, leaving those events
		// unconsumed here.
		return false; 
	}
	
	Handler handler=new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1)
			{
				exit=false;
			}
			
		}
	};
	
	@Override
	public void onClick(View v) {
		// Runs before every click, the delete button included, so only the tab chosen below ends
		// up highlighted.
		resetImgs();
		switch (v.getId()) {
		case R.id.delete:
			
			// The delete button only broadcasts FILE_DELETE_NOTIFI with tag "delete"; receivers do
			// the deleting.
			Intent intent=new Intent("FILE_DELETE_NOTIFI");
			intent.putExtra("tag", "delete");
			sendBroadcast(intent);
			break;
		case R.id.Tab_Camera:
			setSelect(0);
	        // Each tab sends its own CHANGE_THE_TITLE action after the fragment switch.
	        intent = new Intent("CHANGE_THE_TITLE1");
			sendBroadcast(intent);
			break;
			
		case R.id.Tab_Message:
			setSelect(1);
			 intent = new Intent("CHANGE_THE_TITLE2");
				sendBroadcast(intent);
			break;
			
		case R.id.Tab_Found:
			setSelect(2);
			 intent = new Intent("CHANGE_THE_TITLE3");
				sendBroadcast(intent);
			break;
			
		case R.id.Tab_Personal_Center:
			setSelect(3);
             intent = new Intent("CHANGE_THE_TITLE4");
			sendBroadcast(intent);
			break;
			
		default:
			break;
		}
	}
	@Override
	public void setBottomBarVisible() {
		// Shows the tab bar; the delete bar becomes INVISIBLE and still keeps its layout space.
		ll_bottombar.setVisibility(LinearLayout.VISIBLE);
		rl_bin.setVisibility(RelativeLayout.INVISIBLE);
	}
	@Override
	public void setBottomBarInVisible() {
		// Edit mode: the tab bar is made INVISIBLE and keeps its space, while the delete bar is
		// shown in its place.
		ll_bottombar.setVisibility(LinearLayout.INVISIBLE);
		rl_bin.setVisibility(RelativeLayout.VISIBLE);
	}
	@Override
	public void setBottomBar() {
		ll_bottombar.setVisibility(LinearLayout.VISIBLE);
		// Unlike setBottomBarVisible, the delete bar is set to GONE, so it takes no layout space.
		rl_bin.setVisibility(RelativeLayout.GONE);	
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
}
