/*
 * Runs the waiting screen shown while a newly configured camera is claimed for the user's account.
 * onResume starts PollClaimTask, which posts getClaim() results to the main-thread handler as
 * message 1 every 10 s. A 200 ms Timer posts message 3 to drain a 600-step progress bar. Delayed
 * messages drive the rest: 10 starts the spinner, 100 asks whether to keep waiting, and 101
 * finishes with the success UI and tone. The shared flags isRun and isSucceed, together with
 * mTimer, decide whether polling continues, whether a timeout shows the failure dialog and whether
 * onResume restarts the work.
 */
package com.VelreRel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.VelreRel.data.Wifi;
import com.VelreRel.sys.TaskExecutor;
import com.me.renvidex.utility.BitmapUtils;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.renvidex.Const;
import com.renvidex.R;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AddCameraWaitActivity extends Activity implements
		OnClickListener {
	private View Help2;
	private ProgressBar mProgressBar;
	/**
	 * Number of 200 ms progress ticks, so 600 ticks drain the bar in 120 s, matching the 120000 ms
	 * MyCountDownTimer.
	 */
	public int Max = 600;
	private TextView mTitleText;
	private SharedPreferences prefs;
	private Wifi wifi;
	/**
	 * Counts null claim results over the activity's life and is never reset, so from the third
	 * failure on every further one shows the network dialog again.
	 */
	private int COUNT = 0;

	private TextView txt_add_cam_success;
	private Animation myAnimation_Rotate;
	private ImageView ivPicture;
	private TextView tvcountDown;
	private Button login_btn2;

	private ImageView ivConnection1;
	private ImageView ivConnection2;
	private ImageView ivConnection3;

	private TextView tvText1;
	private TextView tvText2;
	private MyCountDownTimer mc;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	private RatingBar mratingBar;
	/**
	 * Keeps PollClaimTask's loop alive and gates the timeout failure dialog; a loop already
	 * sleeping only sees false after its current 10 s sleep ends.
	 */
	private boolean isRun = false;
	/**
	 * Set only when message 101 is handled, so onResume never restarts polling after success.
	 */
	private boolean isSucceed = false;
	/**
	 * Repeating timer that posts message 3 every 200 ms; a new one is created on each (re)start
	 * because a cancelled Timer cannot be rescheduled.
	 */
	private Timer mTimer;
	/**
	 * Counts down from Max on each message 3; at 0 or below the wait has timed out.
	 */
	private int progress = Max;
	/**
	 * One-shot timer that fires MyTimeTask after 500 ms; MyCountDownTimer.onFinish cancels it and
	 * sets it to null.
	 */
	Timer timer = null;

	/**
	 * Shared slot for the custom dialogs, so each show method can cancel the one already showing
	 * before opening its own.
	 */
	private Dialog dialog;
	private TextView tvTitle;
	private TextView tvHint1;
	private TextView tvHint2;
	private TextView tvConfirm;
	private TextView tvUpdate;
	private TextView tvCancle;
	private ImageView ivLine;
	private RelativeLayout rlLayout1;
	private RelativeLayout rlLayout2;
	private RelativeLayout rlLayout3;
	private WindowManager wm;
	private Button btn_commit;
	/**
	 * Created on the main thread, so every message runs on the UI thread; the background poll and
	 * the timers touch views only through it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Message 10 comes from MyTimeTask 500 ms after onCreate and starts the linear,
			// endless-looking spin of the connection image.
			if (msg.what == 10) {
				myAnimation_Rotate = AnimationUtils.loadAnimation(
						AddCameraWaitActivity.this, R.anim.my_rotate_action);
				LinearInterpolator lir = new LinearInterpolator();
				myAnimation_Rotate.setInterpolator(lir);
				ivPicture.startAnimation(myAnimation_Rotate); // 开始动画
			}
			// Message 101 arrives 3 s after dosucess; it stops the drain and polling, marks
			// success, and plays the tone on a new thread because playWav sleeps and a stream-mode
			// write can block.
			if (msg.what == 101) {
				mTimer.cancel();
				isRun = false;
				isSucceed = true;
				
				showSuccessfulDialog();
				showAddSuccess();
				
				Thread t=new Thread(playWav);
				t.start();

			}
			// Message 1 carries one getClaim() result; a null object means the request threw.
			if (msg.what == 1) {
				if (msg.obj != null) {
					JSONObject obj = (JSONObject) msg.obj;
					// If "code" is missing or not an int, res stays 0 and takes the same path as
					// code 0.
					int res = 0;
					try {
						res = obj.getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					switch (res) {
					// Codes 0 and 200 both remove the pending keep-waiting prompt (message 100)
					// and schedule the success message.
					case 0:
						handler.removeMessages(100);
						dosucess();
						break;
					case 200:
						handler.removeMessages(100);
						dosucess();
						break;
					// Stops the drain and polling without showing any dialog.
					case 409:
						mTimer.cancel();
						isRun = false;
						break;
					// Stops the drain and polling, then shows the failure dialog with its return
					// button.
					case 404:
						mTimer.cancel();
						isRun = false;
						showFailureDialog();
						break;
					// Shows the failure dialog whether or not extra_data is present; polling and
					// the drain keep running here.
					case 304110:
						try {
							if (obj.has("extra_data")) {
								showFailureDialog();
							} else {
								showFailureDialog();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
					}
				} else {
					COUNT++;
					if (COUNT >= 3) {
						showNetworkSettingDialog(AddCameraWaitActivity.this,
								"检测到您的手机多次请求失败，您的手机可能已经失去网络连接，请检查您的网络？");
					}
				}
			} else if (msg.what == 3) {
				// Only shows the failure dialog if nothing else has stopped polling, so a late
				// tick after success or an exit stays silent.
				if (progress <= 0) {
					mTimer.cancel();
					if (isRun) {
						showFailureDialog();
					}
					isRun = false;
				}
				if (progress % 5 == 0) {
				}
				// Cycles the rating bar 0 to 5 as the ticks pass, e.g. progress 593 gives (600 -
				// 593) % 6 = 1 star.
				mratingBar.setRating((Max - progress) % 6);
				mProgressBar.setProgress(progress);

				// Decrements after the checks, so the tick that sees 0 is the one that ends the
				// wait.
				progress--;

			} else if (msg.what == 4) {

				// Message 4 plays the SoundPool clip loaded under key 1 once.
				playSound(1, 0);

			}
			else if (100 == msg.what) {
				showNoResAddDialog();

			}

		};

	};

	/**
	 * Coordinates sent with each claim; they stay 0.0 unless setLocations finds a last known
	 * location.
	 */
	private Double gl_longitude = 0.0;
	private Double gl_latitude = 0.0;
	/**
	 * Replaced in locationServiceInitial by the best enabled provider.
	 */
	private String bestProvider = LocationManager.GPS_PROVIDER;

	AudioTrack audioTrack;// 录放音频类
	/**
	 * Guards release and nulling of audioTrack in onStop against the null check and write in
	 * playWav.
	 */
	private final Object trackLock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the display on for the whole wait, which can last up to 120 s.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_add_progressbar_new1);

		mTitleText = (TextView) findViewById(R.id.textView1);
		mTitleText.setText(getString(R.string.add_camera_wait));
		ivPicture = (ImageView) findViewById(R.id.Iv_image);
		ivPicture.setImageBitmap(BitmapUtils.loadBitmap(this, 20, 20,
				R.drawable.img_connect_2x));

		ivConnection1 = (ImageView) findViewById(R.id.Iv_connection_status_1);

		ivConnection2 = (ImageView) findViewById(R.id.Iv_connection_status_2);

		ivConnection3 = (ImageView) findViewById(R.id.Iv_connection_status_3);

		tvcountDown = (TextView) findViewById(R.id.Tv_countdown_connect);
		tvText1 = (TextView) findViewById(R.id.Tv_connected);
		tvText2 = (TextView) findViewById(R.id.Tv_time_countdown);

		timer = new Timer();
		// Starts the spinner after 500 ms through message 10 rather than directly.
		timer.schedule(new MyTimeTask(), 500);
		// Visible 120 s countdown that ticks once per second; it runs on its own, separately from
		// the 200 ms progress drain.
		mc = new MyCountDownTimer(120000, 1000);// 构造CountDownTimer对象
		mc.start();
		initToneSounds();
		// After 60 s the handler asks whether to keep waiting, unless a success response removed
		// the message first.
		handler.sendEmptyMessageDelayed(100, (60 * 1000));

		txt_add_cam_success = (TextView) findViewById(R.id.txt_add_cam_success);
		login_btn2 = (Button) findViewById(R.id.login_btn2);
		login_btn2.setText(R.string.next);
		// Leaves for MainActivity with CLEAR_TOP, so activities above it on the back stack are
		// also closed.
		login_btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddCameraWaitActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		findViewById(R.id.Ib_return).setVisibility(View.VISIBLE);
		// The return arrow asks for confirmation instead of finishing at once.
		findViewById(R.id.Ib_return).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showCancelAddDialog();
					}
				});
		initSounds();
		wm = (WindowManager) getWindowManager();
		
		btn_commit= (Button) findViewById(R.id.btn_right); 

		mratingBar = (RatingBar) findViewById(R.id.ratingBar);
		mProgressBar = (ProgressBar) this.findViewById(R.id.pb_add);
		// The bar starts full and drains as message 3 lowers progress.
		mProgressBar.setMax(Max);
		mProgressBar.setProgress(Max);

		// The Wifi extra must be present; getClaim reads its SSID, password and bind ID on every
		// poll.
		wifi = (Wifi) this.getIntent().getSerializableExtra("Wifi");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Location is read once here, before onResume starts polling, so every claim carries the
		// same coordinates.
		setLocations();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume creates the task and timer; later resumes restart them only if polling
		// had stopped without success and with the wait already begun.
		if (mPollClaimTask == null) {
			isRun = true;
			mPollClaimTask = new PollClaimTask();
			TaskExecutor.Execute(mPollClaimTask);
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(3);
				}
			}, 0, 200);
		} else if (!isRun && !isSucceed && progress < Max) {
			// Reuses the same PollClaimTask instance; isRun must be true before it runs or its
			// loop exits immediately.
			isRun = true;
			TaskExecutor.Execute(mPollClaimTask);

			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(3);
				}
			}, 0, 200);
		}

	}

	/**
	 * Waits 3 s before the success message 101, giving the spinner and countdown time before the
	 * result UI appears.
	 */
	private void dosucess() {

		handler.sendEmptyMessageDelayed(101, (3 * 1000));

	}

	/**
	 * Stops the drain and polling, then shows an error dialog whose text has the account appended
	 * when it is not empty; its button and the back key both return to MainActivity.
	 */
	private void showFailureDialog(String account) {
		mTimer.cancel();
		isRun = false;
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		View failure = LayoutInflater.from(this).inflate(
				R.layout.dialog_add_cam_failure, null);
		TextView tv_failure_title = (TextView) failure
				.findViewById(R.id.tv_failure_title);
		TextView tv_failure = (TextView) failure.findViewById(R.id.tv_failure);
		if (account.equals("")) {
			tv_failure_title.setText(getString(R.string.error_response_bind_failure));
			tv_failure.setText(getString(R.string.bind_error_304110));
		} else {
			tv_failure_title.setText(getString(R.string.error_response_bind_failure));
			tv_failure
					.setText(getString(R.string.bind_error_304110) + ": "
							+ account);
		}
		dialog.setCancelable(true);

		dialog.setView(failure);
		dialog.setIsError(true);
		dialog.setPositiveButton(
				getString(R.string.device_list_dialog_bind_fail),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(AddCameraWaitActivity.this,
								MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});
		CamAlertDialog d = dialog.show();
		// Reacts to the back key on both key-down and key-up, and returns false so default key
		// handling still runs.
		d.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					Intent intent = new Intent(AddCameraWaitActivity.this,
							MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();

				}
				return false;
			}
		});
	}

	private PollClaimTask mPollClaimTask;

	/**
	 * Plain AlertDialog whose OK button returns to MainActivity and clears the stack above it.
	 */
	private void showAddFailureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.kc_bind_camera_fail));
		builder.setMessage(getString(R.string.add_camera_help4));
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(AddCameraWaitActivity.this,MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});
		builder.show().setCanceledOnTouchOutside(false);// 后面这句话表示：点对话框的其他部分，不会关掉对话框
	}

	private View Help4;

	@Override
	public void onClick(View arg0) {
		if (arg0.getId() == R.id.tv_failure) {
			showFailureHelp();
		}
	}

	/**
	 * Adds a phone-type overlay window straight through WindowManager; not focusable and not
	 * touch-modal, so touches outside it reach the windows behind.
	 */
	public void showFailureHelp() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		wmParams.type = LayoutParams.TYPE_PHONE; // 设置window type
		wmParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_NOT_TOUCH_MODAL;

		Help4 = LayoutInflater.from(this).inflate(
				R.layout.dialog_add_cam_failure_help, null);
		wm.addView(Help4, wmParams);
		Help4.findViewById(R.id.btn_closed).setOnClickListener(this);

	}

	/**
	 * Ends the wait with a fixed 250 x 156 dip dialog that the user cannot dismiss with back, only
	 * through its single button to MainActivity.
	 */
	private void showFailureDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_dep,
				null);
		// Cancels any dialog held in the shared field so two custom dialogs never stack.
		if (dialog != null && dialog.isShowing()) {

			dialog.cancel();
		}
		dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.show();

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

		ScreenAdapterUtility sau = new ScreenAdapterUtility(this);
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		int height = view.getMeasuredHeight();
		int width = view.getMeasuredWidth();
		int i1 = (int) (width * Const.Zoom);
		int i2 = (int) (height * Const.Zoom);
		// The dialog window gets a fixed size converted from dip to pixels by
		// ScreenAdapterUtility.
		params.width = sau.dip2px(250);
		params.height = sau.dip2px(156);
		dialog.getWindow().setAttributes(params);

		dialog.setContentView(view);

		tvTitle = (TextView) view.findViewById(R.id.Tv_title);

		tvHint1 = (TextView) view.findViewById(R.id.Tv_hint1);
		tvHint2 = (TextView) view.findViewById(R.id.Tv_hint2);

		rlLayout3 = (RelativeLayout) view.findViewById(R.id.Rl_layout3);
		tvConfirm = (TextView) view.findViewById(R.id.Tv_confirm);

		rlLayout3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddCameraWaitActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Same fixed-size dialog as the failure case, with the success text in the first hint and the
	 * second hint hidden; its button returns to MainActivity.
	 */
	private void showAddSucceedDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_dep,
				null);
		if (dialog != null && dialog.isShowing()) {

			dialog.cancel();
		}
		dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.show();

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

		ScreenAdapterUtility sau = new ScreenAdapterUtility(this);
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		int height = view.getMeasuredHeight();
		int width = view.getMeasuredWidth();
		int i1 = (int) (width * Const.Zoom);
		int i2 = (int) (height * Const.Zoom);
		params.width = sau.dip2px(250);
		params.height = sau.dip2px(156);
		dialog.getWindow().setAttributes(params);

		dialog.setContentView(view);

		tvTitle = (TextView) view.findViewById(R.id.Tv_title);

		tvHint1 = (TextView) view.findViewById(R.id.Tv_hint1);
		tvHint2 = (TextView) view.findViewById(R.id.Tv_hint2);
		tvHint1.setText("摄像头添加成功");
		tvHint2.setVisibility(View.INVISIBLE);

		rlLayout3 = (RelativeLayout) view.findViewById(R.id.Rl_layout3);
		tvConfirm = (TextView) view.findViewById(R.id.Tv_confirm);

		rlLayout3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				Intent intent = new Intent(AddCameraWaitActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Uses a local dialog, so the shared field is not replaced and later show methods will not
	 * cancel this one; it also stays cancelable.
	 */
	private void showSuccessfulDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_dep,
				null);
		Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();

		dialog.setContentView(view);

		tvTitle = (TextView) view.findViewById(R.id.Tv_title);

		tvHint1 = (TextView) view.findViewById(R.id.Tv_hint1);
		tvHint2 = (TextView) view.findViewById(R.id.Tv_hint2);

		tvConfirm = (TextView) view.findViewById(R.id.Tv_confirm);

		tvHint1.setText("您已经成功添加设备，请为新添加的");

		tvHint2.setText("设备命名");

		// Opens AddCameraNameActivity without finishing this activity or clearing the stack.
		tvConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				Intent intent = new Intent(AddCameraWaitActivity.this,
						AddCameraNameActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Replaces any shared dialog with a CamAlertDialog holding msg in a 20 sp TextView; the exit
	 * button and a released back key both return to MainActivity.
	 */
	protected void showCamDialog(String title, String msg, String ok,
			boolean isError) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		TextView tv = new TextView(this);
		tv.setText(msg);
		tv.setTextSize(20);
		dialog.setView(tv);
		dialog.setIsError(isError);
		dialog.setPositiveButton(getString(R.string.exit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(AddCameraWaitActivity.this,
								MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});
		CamAlertDialog d = dialog.show();
		d.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Acts only on ACTION_UP so a single back press triggers the return once.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					dialog.dismiss();
					Intent intent = new Intent(AddCameraWaitActivity.this,
							MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				return false;
			}
		});
	}

	/**
	 * Switches the screen to its finished state: success label and title shown, connection
	 * indicators and countdown hidden.
	 */
	private void showAddSuccess() {

		txt_add_cam_success.setVisibility(View.VISIBLE);
		mTitleText.setText(getString(R.string.connection_successful));

		cycle4();

		tvcountDown.setVisibility(View.INVISIBLE);

	}

	/**
	 * Makes one claim request and returns the server's JSON, or null if the URI is invalid or
	 * CloudTalkUserClient throws.
	 */
	public JSONObject getClaim() {

		// Timeout comes from preferences in seconds, default 15, giving 15000 ms.
		int timeout = prefs.getInt("pref_http_timeout", 15) * 1000;

		try {
			CloudTalkUserClient userClient = new CloudTalkUserClient(new URI(
					Const.APP_SERVER_DOMAIN), "/v1", timeout);
			// The token is the 32-character bind key, seven '0' characters, then the bind ID
			// again.
			String keyToken = getBindKey(wifi.getSSID(), wifi.getPASSWORD(),
					wifi.getStrBindID()) + "0000000" + wifi.getStrBindID();
			// Missing preference values are sent as empty strings.
			return userClient.claim2(prefs.getString("pref_app_token", ""),
					prefs.getString("pref_app_device_uid", ""),
					prefs.getString("pref_app_sid", ""),
					keyToken,
					gl_longitude, gl_latitude,getTimeZone());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (CloudTalkException e) {

			e.printStackTrace();
		}
		// The null return is what the handler counts toward the network dialog.
		return null;
	}


	/**
	 * Polling loop: one claim request, then a 10 s sleep, repeated while isRun is true; an
	 * interrupt is only logged, so the loop continues.
	 */
	class PollClaimTask implements Runnable {
		@Override
		public void run() {

			while (isRun) {
				try {

					Message message = handler.obtainMessage();
					message.what = 1;
					message.obj = getClaim();
					handler.sendMessage(message);
					// Sleeps after posting, so the first request goes out as soon as the task
					// runs.
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

	}

	class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Runs after 120 s whatever the claim state: shows the timeout text, hides the indicators
		 * and stops the spinner's timer.
		 */
		@Override
		public void onFinish() {

			tvcountDown.setText("连接超时");
			cycle4();

			// The field is nulled after cancelling, so any later use of timer must check for null.
			timer.cancel();
			timer = null;

		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Shows whole seconds left, e.g. 119500 ms gives 119.
			tvcountDown.setText((millisUntilFinished / 1000) + "秒连接倒计时");

		}

	}

	/**
	 * While polling, asks for confirmation first; otherwise finishes directly.
	 */
	public void OnCommit(View v) {
		if (isRun) {
			showCancelAddDialog();
		} else {
			onBack(null);
		}
	}

	/**
	 * Finishes without opening MainActivity, unlike the dialog buttons.
	 */
	public void onBack(View view) {
		this.finish();
	}

	// 任性等待
	private void showNoResAddDialog() {
		// Keep-waiting prompt raised by message 100 and not dismissable by back: exit stops the
		// drain and polling and returns to MainActivity, keep-waiting only closes the dialog and
		// lets everything continue.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_version,
				null);
		if (dialog != null && dialog.isShowing()) {

			dialog.cancel();
		}
		dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.show();

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

		ScreenAdapterUtility sau = new ScreenAdapterUtility(
				AddCameraWaitActivity.this);
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		int height = view.getMeasuredHeight();
		int width = view.getMeasuredWidth();
		int i1 = (int) (width * Const.Zoom);
		int i2 = (int) (height * Const.Zoom);
		params.width = sau.dip2px(250);
		params.height = sau.dip2px(156);
		dialog.getWindow().setAttributes(params);

		tvTitle = (TextView) view.findViewById(R.id.Tv_title);

		tvHint1 = (TextView) view.findViewById(R.id.Tv_hint1);
		tvHint2 = (TextView) view.findViewById(R.id.Tv_hint2);

		tvUpdate = (TextView) view.findViewById(R.id.Tv_update);
		tvCancle = (TextView) view.findViewById(R.id.Tv_cancel);

		tvConfirm = (TextView) view.findViewById(R.id.Tv_confirm);

		rlLayout1 = (RelativeLayout) view.findViewById(R.id.Rl_layout1);
		rlLayout2 = (RelativeLayout) view.findViewById(R.id.rl_layout2);

		rlLayout3 = (RelativeLayout) view.findViewById(R.id.Rl_layout3);

		ivLine = (ImageView) view.findViewById(R.id.Iv_line2);

		rlLayout3.setVisibility(View.GONE);

		tvHint1.setText("摄像头暂时无法响应");
		tvHint2.setGravity(Gravity.CENTER);
		tvHint2.setText("是否继续等待？");
		tvUpdate.setText("退出");
		tvCancle.setText("继续等待");

		dialog.setContentView(view);
		rlLayout1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				mTimer.cancel();
				isRun = false;

				Intent intent = new Intent(AddCameraWaitActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();

			}
		});

		rlLayout2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Confirmation shown by the return arrow, the back key and OnCommit while polling; unlike the
	 * keep-waiting prompt it is cancelable.
	 */
	private void showCancelAddDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_version,
				null);
		if (dialog != null && dialog.isShowing()) {

			dialog.cancel();
		}
		dialog = new AlertDialog.Builder(this).create();
		dialog.show();

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

		ScreenAdapterUtility sau = new ScreenAdapterUtility(
				AddCameraWaitActivity.this);
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		int height = view.getMeasuredHeight();
		int width = view.getMeasuredWidth();
		int i1 = (int) (width * Const.Zoom);
		int i2 = (int) (height * Const.Zoom);
		params.width = sau.dip2px(250);
		params.height = sau.dip2px(156);
		dialog.getWindow().setAttributes(params);

		tvTitle = (TextView) view.findViewById(R.id.Tv_title);

		tvHint1 = (TextView) view.findViewById(R.id.Tv_hint1);
		tvHint2 = (TextView) view.findViewById(R.id.Tv_hint2);

		tvUpdate = (TextView) view.findViewById(R.id.Tv_update);
		tvCancle = (TextView) view.findViewById(R.id.Tv_cancel);

		tvConfirm = (TextView) view.findViewById(R.id.Tv_confirm);

		rlLayout1 = (RelativeLayout) view.findViewById(R.id.Rl_layout1);
		rlLayout2 = (RelativeLayout) view.findViewById(R.id.rl_layout2);

		rlLayout3 = (RelativeLayout) view.findViewById(R.id.Rl_layout3);

		ivLine = (ImageView) view.findViewById(R.id.Iv_line2);

		rlLayout3.setVisibility(View.GONE);

		tvHint1.setText("您确定要退出添加摄像头吗?");
		tvHint2.setText("");
		tvUpdate.setText("退出");
		tvCancle.setText("继续等待");

		dialog.setContentView(view);
		// Exit stops the drain and polling before leaving so no tick or poll result arrives for a
		// finished activity.
		rlLayout1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				mTimer.cancel();
				isRun = false;

				Intent intent = new Intent(AddCameraWaitActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();

			}
		});

		// Keep waiting only closes the dialog; timers and polling were never paused.
		rlLayout2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Adds the dialog_no_red layout as an overlay with the same window settings as
	 * showFailureHelp; Help2 keeps the reference so onBackPressed can remove it.
	 */
	public void showHelp() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		wmParams.type = LayoutParams.TYPE_PHONE; // 设置window type
		wmParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_NOT_TOUCH_MODAL;

		Help2 = LayoutInflater.from(this)
				.inflate(R.layout.dialog_no_red, null);
		Help2.findViewById(R.id.btn_closed).setOnClickListener(this);
		wm.addView(Help2, wmParams);

	}

	/**
	 * While polling, back only opens the confirmation; otherwise it first removes a visible Help2
	 * overlay before finishing.
	 */
	@Override
	public void onBackPressed() {
		if (isRun) {
			showCancelAddDialog();

		} else {
			if (Help2 != null && Help2.isShown()) {
				wm.removeView(Help2);
			} else {
				onBack(null);
			}
		}
	}

	@SuppressLint("UseSparseArrays")
	public void initSounds() {
		// One stream is enough because only a single clip is loaded.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(1, soundPool.load(this, R.raw.reset, 1));

	}

	/**
	 * Plays the SoundPool clip under key sound at the music stream's current relative volume; loop
	 * 0 plays it once.
	 */
	public void playSound(int sound, int loop) {
		AudioManager mgr = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// E.g. current 7 of max 15 gives about 0.47 on both channels.
		float volume = streamVolumeCurrent / streamVolumeMax;

		soundPool.play(soundPoolMap.get(sound), volume, volume, 1, loop, 1.0f);

	}

	/**
	 * 网络设置提示
	 */
	public void showNetworkSettingDialog(final Context context, String message) {
		// The dialog content depends on SIM state: with no SIM only Wi-Fi settings are offered,
		// otherwise a radio group chooses between Wi-Fi and mobile-data settings.
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int stateSim = telephony.getSimState();
		if (TelephonyManager.SIM_STATE_ABSENT == stateSim) {
			CamAlertDialog.Builder builder = new CamAlertDialog.Builder(context);
			builder.setTitle(R.string.no_network_title);
			// A null message falls back to the open_network string.
			if (message == null) {
				builder.setMessage(context.getString(R.string.open_network));
			} else {
				builder.setMessage(message);
			}
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent();
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction(Settings.ACTION_WIFI_SETTINGS);
					context.startActivity(i);
					// Leaving for settings also stops the drain and polling, so the wait does not
					// time out in the background.
					mTimer.cancel();
					isRun = false;
				}
			});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dialog = (builder.show());
		} else {
			CamAlertDialog.Builder builder = new CamAlertDialog.Builder(context);
			final View optionsView = LayoutInflater.from(context).inflate(
					R.layout.item_network_setting_options, null);
			final RadioGroup rg = (RadioGroup) optionsView
					.findViewById(R.id.network_setting_group);
			builder.setView(optionsView);
			builder.setTitle(R.string.no_network_title);
			builder.setMessage(message);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent();
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The checked radio button chooses which settings screen the intent opens.
					int id = rg.getCheckedRadioButtonId();
					if (id == R.id.set_wifi_entry) {
						i.setAction(Settings.ACTION_WIFI_SETTINGS);
					} else if (id == R.id.set_mobile_entry) {
						i.setAction("android.settings.DATA_ROAMING_SETTINGS");
					}
					context.startActivity(i);
					mTimer.cancel();
					isRun = false;
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			// Stored in the shared field so later custom dialogs cancel it.
			dialog = (builder.show());
		}
	}

	/**
	 * Only looks up a location when GPS or network positioning is enabled; otherwise the
	 * coordinates stay 0.0.
	 */
	public void setLocations() {

		LocationManager status = (LocationManager) (this
				.getSystemService(Context.LOCATION_SERVICE));

		if (status.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| status.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationServiceInitial();
		}
	}

	/**
	 * Takes the last known fix from the best enabled provider, falls back to the network provider,
	 * and uses 0.0, 0.0 if neither has one.
	 */
	private void locationServiceInitial() {
		LocationManager lms = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// Requiring speed steers getBestProvider toward providers that report it; the true
		// argument limits the choice to enabled providers.
		criteria.setSpeedRequired(true);
		bestProvider = lms.getBestProvider(criteria, true);

		Location location = lms.getLastKnownLocation(bestProvider);
		if (location == null) {
			location = lms
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null) {
				gl_longitude = 0.0;
				gl_latitude = 0.0;
			} else {
				Double longitude = location.getLongitude();
				Double latitude = location.getLatitude();
				gl_longitude = longitude;
				gl_latitude = latitude;
			}
		} else {
			Double longitude = location.getLongitude();
			Double latitude = location.getLatitude();
			gl_longitude = longitude;
			gl_latitude = latitude;
		}
	}

	/**
	 * Builds a 32-byte key by XOR-ing ts, ssid and password byte by byte, each truncated or
	 * zero-padded to 32 bytes.
	 */
	private String getBindKey(String ssid, String password, String ts) {

		int i = 0;
		byte key[] = new byte[32];
		byte tmpTS[] = new byte[32];
		byte tmpSSID[] = new byte[32];
		byte tmpPWD[] = new byte[32];

		for (i = 0; i < 32; i++) {
			tmpTS[i] = 0;
			tmpSSID[i] = 0;
			tmpPWD[i] = 0;
		}

		// Bytes use the platform default charset; input past 32 bytes is dropped.
		System.arraycopy(ts.getBytes(), 0, tmpTS, 0, Math.min(ts.getBytes().length, 32));
		System.arraycopy(ssid.getBytes(), 0, tmpSSID, 0, Math.min(ssid.getBytes().length, 32));
		System.arraycopy(password.getBytes(), 0, tmpPWD, 0,
				Math.min(password.getBytes().length, 32));

		// With an empty password the XOR is not filtered, so positions past both ts and ssid stay
		// 0 and become NUL characters in the result.
		if (password.equals("")) {
			for (i = 0; i < 32; i++) {
				key[i] = (byte) (tmpTS[i] ^ tmpSSID[i]);
			}
		} else {
			for (i = 0; i < 32; i++) {
				key[i] = (byte) (tmpTS[i] ^ tmpSSID[i] ^ tmpPWD[i]);
				// Any byte outside 0-9, A-Z and a-z is replaced; e.g. ts 'A' (65) XOR ssid 'a'
				// (97) with no password byte gives 32 and becomes '0'.
				if ((key[i] >= 48 && key[i] <= 57)
						|| (key[i] >= 65 && key[i] <= 90)
						|| (key[i] >= 97 && key[i] <= 122)) {

				} else {
					key[i] = 0x30; // ascii '0'
				}

			}
		}

		// Decoded with the default charset; in the password branch every byte is ASCII
		// alphanumeric, so the result has 32 characters.
		return new String(key);
	}

	/**
	 * Formats the device's current UTC offset as GMT+hh:mm, e.g. "+0800" becomes "GMT+08:00".
	 */
	private String getTimeZone() {
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		String str = new SimpleDateFormat("Z").format(cal.getTime());
		// Relies on the "Z" pattern giving five characters: sign, two hour digits, two minute
		// digits.
		return "GMT" + str.substring(0, 3) + ":" + str.substring(3, 5);
	}

	/**
	 * cycle1 to cycle3 each show exactly one of the three connection indicators.
	 */
	public void cycle1() {

		ivConnection1.setVisibility(View.GONE);

		ivConnection2.setVisibility(View.VISIBLE);

		ivConnection3.setVisibility(View.GONE);
	}

	public void cycle2() {

		ivConnection1.setVisibility(View.GONE);

		ivConnection2.setVisibility(View.GONE);

		ivConnection3.setVisibility(View.VISIBLE);
	}

	public void cycle3() {

		ivConnection1.setVisibility(View.VISIBLE);

		ivConnection2.setVisibility(View.GONE);

		ivConnection3.setVisibility(View.GONE);
	}

	/**
	 * Hides all indicators and both status texts; used on success and on countdown finish.
	 */
	public void cycle4() {

		ivConnection1.setVisibility(View.GONE);

		ivConnection2.setVisibility(View.GONE);

		ivConnection3.setVisibility(View.GONE);

		tvText1.setVisibility(View.GONE);

		tvText2.setVisibility(View.GONE);
	}

	// 录放
	byte[] source = null;

	/**
	 * Must match the sample rate of the success clip, because the raw bytes are written without
	 * parsing a header.
	 */
	int WAV_FILE_SAMPLE_RATE = 44100;// 采样频率(CD音质)

	/**
	 * Loads the whole success resource into source and starts a mono 16-bit 44100 Hz streaming
	 * AudioTrack, so a later write plays at once.
	 */
	public void initToneSounds() {// 打开放音

		try {
			InputStream mInputStream;
			mInputStream = getResources().openRawResource(R.raw.success);
			// Sizes the buffer with available() and fills it with one read, which assumes the raw
			// resource reports its full length.
			source = new byte[mInputStream.available()];
			mInputStream.read(source);
		} catch (IOException e) {
			Log.i("playWav", "initToneSounds:error");
			e.printStackTrace();
		}

		// 4096-byte buffer in stream mode: write() feeds data and blocks while the buffer is full.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				WAV_FILE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				4096, AudioTrack.MODE_STREAM);
		
		// Started before any data is written; playWav's write produces sound right away.
		audioTrack.play();
	}

	/**
	 * Stops and releases the tone track; the shared lock keeps playWav from writing to a released
	 * track.
	 */
	@Override
	protected void onStop() {// 关闭声音
		super.onStop();
		if (audioTrack != null) {
			audioTrack.stop();
			// Nulling inside the lock is what playWav's null check relies on.
			synchronized (trackLock) {
				audioTrack.release();
				audioTrack = null;
			}
		}
		// Stops the keep-waiting prompt from appearing while the activity is not visible.
		handler.removeMessages(100);
	}

	/**
	 * Fires once after 500 ms and asks the handler to start the spinner, since the timer thread
	 * cannot touch views.
	 */
	private class MyTimeTask extends TimerTask {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 10;
			handler.sendMessage(message);
		}

	}
	
	/**
	 * Plays the success clip on a worker thread: waits 500 ms, then writes the PCM bytes under
	 * trackLock.
	 */
	private Runnable playWav=new Runnable() {
		
		@Override
		public void run() {
			Log.i("playWav", "audioTrack:" +audioTrack);
			Log.i("playWav", "source:" +source);
			try {
				// The delay gives the success dialog and screen changes time to show before the
				// tone starts.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized (trackLock) {
				// Skips the first 44 bytes, the size of a canonical WAV header, and leaves out the
				// last 30000 bytes, about 0.34 s at 88200 bytes per second.
				if (audioTrack != null && source != null)
					audioTrack.write(source, 44, source.length - 44-30000);
			}
		}
	};
}
