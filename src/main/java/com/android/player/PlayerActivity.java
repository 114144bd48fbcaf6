/*
 * Plays a recorded file through a native decoder from the SonixLive library. onCreate opens the
 * decoder with decodeinit, allocates an RGB_565 bitmap of the video size and a streaming mono
 * 16-bit AudioTrack, then starts playback. The decoder pushes frames and PCM into the static
 * onReceiveVideoData and onReceiveAudioData, which is why the bitmap, image view and track are
 * static. A Timer drives playback: each tick reads currentTime and calls stepFrame, and a 0 result
 * ends the activity. getVideoTimer and closeVideoTimer start and stop it, sharing t, isRunning and
 * isplay, and the exit reason goes to FullScreenBrowserActivity.Ret_stat (1 for return or end, 3
 * for delete).
 */
package com.android.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.VelreRel.FullScreenBrowserActivity;
import com.me.renvidex.view.MySeekBar;
import com.renvidex.R;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity {

	public static native int decodeinit(String path);

	public static native int decodeClose();

	public static native int currentTime();

	public static native double duration();

	public static native void seekTime(int second);

	public static native int stepFrame();

	public static native int getWidth();

	public static native int getHeigth();

	ImageView title_icon;
	ImageView title_refresh;
	TextView title_text;
	ImageView img_add_cam;
	/**
	 * Static, so its value is shared by every instance; init reads it to choose the play button
	 * icon, and timer ticks do nothing while it is false.
	 */
	private static boolean isRunning = false;
	private ImageButton rr_bt_rtn;
	private ImageButton delete;
	private Timer t;
	private TextView total_time;
	private TextView now_time;
	private TextView tv_date;
	private String date;
	private ImageView play_btn;
	private final int MODE_PORTRAIT = 0;
	private final int MODE_LANDSPACE = 1;
	private int view_mode = MODE_PORTRAIT;
	private MySeekBar seekBar;
	private RelativeLayout mMainLayout;
	private int mDisplayWidth;
	private int mDisplayHeight;
	private RelativeLayout bot_layout;
	private boolean isplay = false;
	private String thrumb;
	private ImageButton bt_rtn;
	/**
	 * Last progress reported by the seek bar, in seconds, used as the seek target when the drag
	 * ends.
	 */
	private int sbProgress = 0;
	/**
	 * Written on the Timer thread on each tick and read by the play button to decide whether to
	 * rewind.
	 */
	private int gl_currTime;
	private int gl_getFrameresult = 0;
	private int gl_videoSizeInSecond = 0;
	private int gl_videoSizeInFrame = 0;
	private String path = "";
	/**
	 * Message 100 is sent one second after a seek and turns touch on the seek bar back on.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				seekBar.setTouchStatus(true);
				break;
			}
		}
	};
	/**
	 * Cleared while the user drags, so ticks do not move the thumb under the finger.
	 */
	private boolean isupdateSeekBar = true;
	/**
	 * Cleared during a seek so a tick that still runs skips decoding.
	 */
	private boolean isrequestStream = true;
	/**
	 * Set once stepFrame returns 0, after which the play button is ignored.
	 */
	private boolean isexit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		if (dm.heightPixels > dm.widthPixels)// 高度大于宽度
		{
			view_mode = MODE_PORTRAIT;
		} else {
			view_mode = MODE_LANDSPACE;
		}
		// doOnceinit must run before init so the decoder is open when init calls duration() and
		// bmp exists when init puts it on the image view.
		doOnceinit();
		init();
		Log.i("CTY", "---------------------onCreate----------------------------");
	}

	private void doOnceinit() {
		// 11025 Hz mono 16-bit PCM with a 4096-byte stream buffer; the minimum-size query result
		// is not used.
		int samp_rate = 11025;
		AudioTrack.getMinBufferSize(samp_rate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samp_rate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				4 * 1024, AudioTrack.MODE_STREAM);

		// Any exception while reading the extras or deriving the title is swallowed, so decodeinit
		// still runs with whatever path holds.
		try {
			thrumb = getIntent().getStringExtra("thrumb");
			path = getIntent().getStringExtra("playFile");
			Log.d("Player", "paht = " + path);

			String[] name = path.split("/");
			if (title_text != null)
				title_text.setText(name[name.length - 1].replace(".avi", ""));

		} catch (Exception e) {

		}

		int result = decodeinit(path);
		Log.i("CTY", "111111111111111111111111111---------path----------444444444445555555555"
				+ path);
		// -1 means the decoder failed to open; then no bitmap is made and neither audio nor the
		// timer starts.
		if (result != -1) {
			Log.i("CTY", "111111111111111111111111111-------------------5555555555555555555");
			bmp = Bitmap.createBitmap(getWidth(), getHeigth(),
					Bitmap.Config.RGB_565);
			audioTrack.play();
			getVideoTimer();
		}
	}

	/**
	 * Rebuilds the whole view from the layout and rewires every listener; it runs on create and
	 * again on each configuration change, replacing all view references.
	 */
	private void init() {
		if (view_mode == MODE_PORTRAIT) {// 进来是竖屏 取消全屏
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {// 全屏模式
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.activity_player);

		Log.i("CTY", "111111111111111111111111111-------------------111111111111111111111111");
		mImageView = (ImageView) this.findViewById(R.id.Iv_play);
		Log.i("CTY", "111111111111111111111111111-------------------222222222222222222");

		img_add_cam = (ImageView) findViewById(R.id.img_add_cam);
		img_add_cam.setVisibility(View.INVISIBLE);

		title_refresh = (ImageView) findViewById(R.id.title_refresh);
		title_refresh.setVisibility(View.GONE);


		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.record_file));
		title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);

		title_icon.setImageResource(R.drawable.btn_title_back);

		title_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closeVideoTimer();
				PlayerActivity.this.finish();
			}
		});

		Log.i("CTY", "111111111111111111111111111-------------------333333333333333333333");
		bot_layout = (RelativeLayout) findViewById(R.id.bot_layout);

		total_time = (TextView) findViewById(R.id.total_time);
		now_time = (TextView) findViewById(R.id.now_time);
		play_btn = (ImageView) findViewById(R.id.play_btn);
		seekBar = (MySeekBar) findViewById(R.id.seek);

		play_btn.setBackgroundResource(R.drawable.ic_stop);
		if (isRunning) {// 播放状态
			play_btn.setBackgroundResource(R.drawable.ic_stop);
		} else {
			play_btn.setBackgroundResource(R.drawable.ic_play);
		}

		rr_bt_rtn = (ImageButton) findViewById(R.id.Ib_return_add);
		tv_date = (TextView) findViewById(R.id.textView1);
		delete = (ImageButton) findViewById(R.id.b_bin);
		date = getIntent().getStringExtra("date");
		tv_date.setText(date);
		Log.i("CTY", "111111111111111111111111111-------------------444444444444444444");


		rr_bt_rtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Log.i("rr_bt_rtn", "rr_bt_rtn");
				FullScreenBrowserActivity.Ret_stat = 1;



				closeVideoTimer();

				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				finish();
			}
		});
		
		delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				FullScreenBrowserActivity.Ret_stat = 3;
				closeVideoTimer();
				PlayerActivity.this.finish();
				
				
			}
		});

		play_btn.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				Log.i("exit", "isexit:" + isexit);
				// Resumes or pauses by toggling the timer; isplay mirrors whether the timer is
				// running.
				if(!isexit){
					if (isplay) {
						closeVideoTimer();
					} else {
						// When the last step returned 0 and the current time equals the duration,
						// playback is at the end, so it rewinds to 0 before restarting.
						if(gl_getFrameresult == 0 && gl_currTime == gl_videoSizeInSecond)
							seekTime(0);
						getVideoTimer();
					}
				}
				
			}
		});

		// Duration is truncated to whole seconds and the seek bar max is set to it, so progress
		// values are seconds; 3725.8 becomes 3725, shown as 01:02:05.
		gl_videoSizeInSecond = (int) duration();

		total_time.setText(intToDate(gl_videoSizeInSecond));
		// Counts frames at 15 per second, so a 60-second file gives 900.
		gl_videoSizeInFrame = gl_videoSizeInSecond * 15;
		seekBar.setMax(gl_videoSizeInSecond);

		renewCurrentTime(gl_currTime);

		
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			// Locks touch, pauses decoding and stops the timer, waits 500 ms, seeks to sbProgress
			// seconds, restarts the timer and re-enables touch one second later through the
			// handler.
			public void onStopTrackingTouch(SeekBar seekBar) {
				PlayerActivity.this.seekBar.setTouchStatus(false);
				isrequestStream = false;
				closeVideoTimer();

				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				seekTime(sbProgress);// 定位到seekbar到的位置

				handler.sendEmptyMessageDelayed(100, 1000);
				
				isrequestStream = true;
				getVideoTimer();

				isupdateSeekBar = true;
				Log.i("seekBar", "seekBar stop");
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				sbProgress = progress;
				if (fromUser) {
					isupdateSeekBar = false;
				}
			}
		});

		
		Log.i("CTY", "111111111111111111111111111-------------------66666666666666666666666");
		mMainLayout = (RelativeLayout) findViewById(R.id.layout);

		Log.i("CTY", "333333333333333333");
		if (bmp != null) {
			mImageView.setImageBitmap(bmp);
		}
		
	}

	public void openOrClose(View v) {

	}

	@Override
	public void onBackPressed() {

		
		// In landscape, Back only rotates to portrait; in portrait it stops playback, sets
		// Ret_stat to 1 and leaves.
		if (view_mode == MODE_LANDSPACE) {// 横屏时

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		} else {
			closeVideoTimer();

			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			FullScreenBrowserActivity.Ret_stat = 1;

			super.onBackPressed();
		}
		
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		Log.d("Player", "activity ondestroy11111");
		
		// Closes the decoder before releasing the AudioTrack that its callbacks write into.
		decodeClose();
		if (audioTrack != null)
			audioTrack.release();
			Log.d("Player", "activity ondestroy2222222222222");
		
		System.gc();
 
		Log.d("Player", "activity ondestroy3333333333");
		super.onDestroy();

		
		
	}

	/**
	 * Stops playback whenever the activity is hidden; onResume does not restart it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		isRunning = false;
		closeVideoTimer();
	}

	/**
	 * 横竖屏切换事件
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("CTY", "111111111111111111111111111");
		// view_mode is set from the new orientation so init picks the fullscreen flags, then
		// recomputed from the display metrics afterward.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏

			view_mode = MODE_LANDSPACE;

		} else {// 竖屏
			view_mode = MODE_PORTRAIT;
		}

		init();

		Drawable progressDrawable = this.getResources().getDrawable(  R.drawable.img_seekbar_style );   

		seekBar.setProgressDrawable( progressDrawable  );

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;

		if (dm.heightPixels > dm.widthPixels)// 高度大于宽度
		{
			view_mode = MODE_PORTRAIT;
		} else {
			view_mode = MODE_LANDSPACE;
		}
		Log.i("CTY", "2222222222222");
	}

	/**
	 * Polls every 50 ms and returns true once the thread has ended; after 201 checks, about 10
	 * seconds, it calls stop() on the thread and returns false.
	 */
	private boolean WaitForThreadStop(Thread mThread) {
		int WaitCount = 0;

		while (true) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mThread.isAlive() == false)
				return true;
			if (WaitCount++ >= 200) {
				mThread.stop();
				return false;
			}
		}
	}

	private void renewCurrentTime(final int currTime) {
		// Posted to the UI thread because it is called from the Timer thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (seekBar != null)
					seekBar.setProgress(currTime);
				if (now_time != null)
					now_time.setText(intToDate(currTime));

			}
		});

	}

	/**
	 * Formats seconds as HH:MM:SS with each field zero-padded; for example 3725 gives hours 1,
	 * leaves 125, gives minutes 2, leaves 5, so "01:02:05".
	 */
	private String intToDate(int sec) {
		int sec0 = sec;

		String hours = "00";
		String minute = "00";

		if (sec0 >= 3600) {
			int temp = sec0 / 3600;
			hours = String.format("%02d", temp);
			sec0 = sec0 % 3600;
		}

		if (sec0 >= 60) {
			int temp = sec0 / 60;
			minute = String.format("%02d", temp);
			sec0 = sec0 % 60;
		}
		String time = hours + ":" + minute + ":"
				+ String.format("%02d", sec0);
		return time;
	}

	private void setPlayPic() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (play_btn != null)
					play_btn.setBackgroundResource(R.drawable.ic_play);
			}
		});
	}

	private void setStopPic() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (play_btn != null)
					play_btn.setBackgroundResource(R.drawable.ic_stop);
			}
		});
	}
	
	/**
	 * Bitmap updates are posted through this handler because frames arrive from native code, off
	 * the UI thread.
	 */
	static Handler h = new Handler();


	private static ImageView mImageView;

	private static Bitmap bmp;

	/**
	 * The byte array is copied straight into bmp as RGB_565 pixels, so it must hold at least width
	 * × height × 2 bytes of the size from getWidth and getHeigth.
	 */
	public static void onReceiveVideoData(byte[] video) 
	{
		Log.d("Player", "onReceiveVideoData video length =" + video.length);
		
		
		ByteBuffer buffer =  ByteBuffer.wrap(video);
		buffer.rewind();
		bmp.copyPixelsFromBuffer(buffer );
		
	
		h.postDelayed(new Runnable()
		 {
		 
		 @Override
		 public void run()
		 {
			 if(bmp != null)
				 mImageView.setImageBitmap(bmp);
		 
		 }
		 }, 0);
	
 	

	}
	
	private static AudioTrack audioTrack;
	/**
	 * Writes PCM into the streaming track, blocking until it has been queued.
	 */
	public static void onReceiveAudioData(byte[] audio) 
	{
		Log.d("Player", "onReceiveAudioData");
		audioTrack.write(audio, 0,  audio.length);		
	}
	
	
	/**
	 * Any existing timer is cancelled first, so only one ticks at a time. Ticks start after 10 ms
	 * and repeat every 66 ms, about 15 per second, each stepping one frame.
	 */
	private void getVideoTimer() {
		if(t != null)
		{
			t.cancel();
			t = null;
		}
		
		if(t == null)
			t = new Timer();
		isRunning = true;
		TimerTask tTask = new TimerTask() {
			@Override
			public void run() {
				if(isrequestStream)
				{
					if (isRunning) {
						gl_currTime = currentTime();		
						gl_getFrameresult = stepFrame();
	
						Log.i("playercrash", "gl_getFrameresult2:" + gl_getFrameresult);
	
						if (isupdateSeekBar)
							renewCurrentTime(gl_currTime);
	
						// 异常退出时, 播放完时显示
						if (gl_getFrameresult == 0) {// 播放完成或播放异常
							seekBar.setTouchStatus(false);
									isexit = true;
							closeVideoTimer();
							try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
	
							PlayerActivity.this.runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
									FullScreenBrowserActivity.Ret_stat = 1;
	
									finish();
									overridePendingTransition(
											android.R.anim.fade_in,
											android.R.anim.fade_out);
	
								}
							});
	
						}
	
					}
				}
			}
		};
		
			setStopPic();
			t.scheduleAtFixedRate(tTask, 10, 66);
			isplay = true;
	}


	/**
	 * Safe to call when no timer exists; it always clears both flags and shows the play icon.
	 */
	private void closeVideoTimer() {
		if (t != null) {
			t.cancel();
			t = null;
		}
		isRunning = false;
		isplay = false;
		setPlayPic();
	}

	/**
	 * Toggles the requested orientation; the resulting configuration change runs
	 * onConfigurationChanged, which rebuilds the views.
	 */
	public void PbFull(View v) {

		if (view_mode == MODE_LANDSPACE) {// 横屏时变为竖屏

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		} else {// 竖屏时变为横屏
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		}
		Log.i("CTY", "--------------------切换全屏---------------------");
	}

	// 竖屏返回 普通模式

	public void onBackNormal(View v) {

		if (view_mode == MODE_LANDSPACE) {// 横屏的时候 点击退回 切换为竖屏

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Log.i("CTY", "--------------------切换半屏---------------------");
	}

	static {
		// A load failure is only printed, so the native methods then throw UnsatisfiedLinkError
		// when called.
		try {
			System.loadLibrary("SonixLive");
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary(SonixLive)," + ule.getMessage());

		}

	}

}
