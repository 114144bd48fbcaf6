/*
 * Switches between three layouts of clue panels and buttons. Initialize2 runs when sending starts.
 * After five seconds, Initialize3 shows the second clue and the next button. A "SEND" broadcast
 * brings back the first layout through Initialize1. Timer work is passed to the main thread
 * through a Handler message because views can only change there. The Wifi from the intent is used
 * for the tones and is handed on unchanged to the next screen.
 */
package com.VelreRel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.data.Wifi;
import com.me.renvidex.utility.BitmapUtils;
import com.renvidex.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Pairing by sound wave, opened by CameraSettingsWifiActivity with the chosen "Wifi": the send
 * button plays QrCodeActivity.pairingText(wifi) as tones (a 200 ms 1000 Hz start and end mark, and
 * 60 ms per hex digit at 1200 + 150 * digit Hz), then the Wifi goes on to AddCameraWaitActivity.
 */
public class SendSoundActivity extends BaseActivity implements View.OnClickListener {
	MyReceiver receiver;

	// 背景
	private ImageView ivPicture;
	// 返回按钮
	private ImageButton ibReturn;
	// 线索区域
	private RelativeLayout rlClues1;
	// 线索区域
	private RelativeLayout rlClues2;
	// 发送按钮
	private ImageButton butSend1;
	// 发送按钮
	private ImageButton butSend;
	// 接受按钮
	private Button butNext;
	// 未接受按钮
	private Button butNotNext;
	// 线索
	private TextView tvClues;
	// 未接受
	private TextView tvNoAccept;

	private SharedPreferences prefs;
	private Wifi wifi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sendsound);

		receiver = new MyReceiver();
		// Registered here and unregistered in onDestroy; the two calls must stay paired or the
		// receiver leaks or unregistering throws.
		registerReceiver(receiver, new IntentFilter("SEND"));
		wifi = (Wifi) getIntent().getSerializableExtra("Wifi");
		initView();
		initListener();
	}

	private void initView() {
		// 背景
		ivPicture = (ImageView) findViewById(R.id.Iv_image);
		ivPicture
				.setImageBitmap(BitmapUtils.loadBitmap(this, 20, 20,
						R.drawable.img_add_background));
		// 返回按钮
		ibReturn = (ImageButton) findViewById(R.id.Ib_return);
		// 线索1
		rlClues1 = (RelativeLayout) findViewById(R.id.Rl_clues1);
		// 线索2
		rlClues2 = (RelativeLayout) findViewById(R.id.Rl_clues2);
		// 发送按钮1
		butSend1 = (ImageButton) findViewById(R.id.But_send1);
		butSend1.setImageBitmap(BitmapUtils.loadBitmap(this, 20, 20,
				R.drawable.img_round1));
		// 发送按钮
		butSend = (ImageButton) findViewById(R.id.But_send);
		butSend.setImageBitmap(BitmapUtils.loadBitmap(this, 20, 20,
				R.drawable.img_round));
		// 接收按钮
		butNext = (Button) findViewById(R.id.But_next);
		// 未接收按钮
		butNotNext = (Button) findViewById(R.id.But_next_not);
		// 线索
		tvClues = (TextView) findViewById(R.id.Tv_clues6);
		// 未接收
		tvNoAccept = (TextView) findViewById(R.id.Tv_no_accept);
		tvNoAccept.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // TextView的下划线
	}

	private void initListener() {
		ibReturn.setOnClickListener(this);
		butSend1.setOnClickListener(this);
		butNext.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Ib_return:
			finish();
			break;
		case R.id.But_send1:
			Initialize2();
			playSoundWave();
			// Each send click starts a new Timer whose single task fires after 5000 ms and asks
			// handler to show the second clue.
			timer = new Timer();
			timer.schedule(new MyTimeTask(), 5000);
			break;
		case R.id.But_next:
			startActivity(new Intent(this, AddCameraWaitActivity.class).putExtra("Wifi", wifi));
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the first clue and the first send image with the not-received button, hiding the hint
	 * text and the next button.
	 */
	private void Initialize1() {

		Log.i("AAAA", "胜多负少");
		// 设置线索2不可见，发出的图片不可见，未接受按钮出现
		rlClues1.setVisibility(View.VISIBLE);
		tvClues.setVisibility(View.GONE);
		rlClues2.setVisibility(View.GONE);
		butSend1.setVisibility(View.VISIBLE);
		butSend.setVisibility(View.GONE);
		butNotNext.setVisibility(View.VISIBLE);
		butNext.setVisibility(View.GONE);
	}

	/**
	 * Shows the hint text and the sending image while tones play; both clue panels are hidden.
	 */
	private void Initialize2() {
		Log.i("AAAA", "东方闪电");
		// 设置线索2不可见，添加二号线索可见，发出的图片可见，未接受按钮出现
		rlClues1.setVisibility(View.GONE);
		tvClues.setVisibility(View.VISIBLE);
		rlClues2.setVisibility(View.GONE);
		butSend1.setVisibility(View.GONE);
		butSend.setVisibility(View.VISIBLE);
		butNotNext.setVisibility(View.VISIBLE);
		butNext.setVisibility(View.GONE);
	}

	/**
	 * Shows the second clue with the next button; the not-received button is hidden.
	 */
	private void Initialize3() {
		Log.i("AAAA", "瑟尔尔");
		// 设置线索1不可见，未接收按钮作废
		rlClues1.setVisibility(View.GONE);
		tvClues.setVisibility(View.GONE);
		rlClues2.setVisibility(View.VISIBLE);
		butSend1.setVisibility(View.VISIBLE);
		butSend.setVisibility(View.GONE);
		butNotNext.setVisibility(View.GONE);
		butNext.setVisibility(View.VISIBLE);

	}

	private AudioTrack soundWave;

	private void playSoundWave() {
		if (wifi == null) {
			return;
		}
		final int rate = 44100;
		byte[] text = QrCodeActivity.pairingText(wifi).getBytes();
		// One tone per hex digit, two per byte, plus a start and end mark: a 10-byte text gives 22
		// frequencies.
		int[] freqs = new int[text.length * 2 + 2];
		freqs[0] = 1000;
		for (int i = 0; i < text.length; i++) {
			// High nibble first, so byte 0x35 gives 1200 + 150 * 3 = 1650 Hz, then 1200 + 150 * 5
			// = 1950 Hz; tones range from 1200 to 3450 Hz.
			freqs[1 + 2 * i] = 1200 + 150 * ((text[i] >> 4) & 0x0f);
			freqs[2 + 2 * i] = 1200 + 150 * (text[i] & 0x0f);
		}
		freqs[freqs.length - 1] = 1000;
		// At 44100 Hz, mark = 8820 samples (200 ms) and digit = 2646 samples (60 ms); a 10-byte
		// text needs 2 * (17640 + 52920) = 141120 bytes.
		int mark = rate / 5, digit = rate * 60 / 1000;
		// 16-bit samples, low byte first, as the byte[] write of a PCM_16BIT track takes them.
		byte[] pcm = new byte[2 * (2 * mark + text.length * 2 * digit)];
		int pos = 0;
		for (int i = 0; i < freqs.length; i++) {
			// Only the first and last entries get the longer mark length; that matches the size
			// worked out for pcm, so pos ends exactly at pcm.length.
			int len = (i == 0 || i == freqs.length - 1) ? mark : digit;
			for (int n = 0; n < len; n++) {
				// Amplitude 16000 stays below the 16-bit limit of 32767, so the cast never wraps;
				// each tone restarts at phase zero.
				short sample = (short) (Math.sin(2 * Math.PI * freqs[i] * n / rate) * 16000);
				pcm[pos++] = (byte) sample;
				pcm[pos++] = (byte) (sample >> 8);
			}
		}
		try {
			// A second click releases the earlier track first, so only one native track is held at
			// a time.
			if (soundWave != null) {
				soundWave.release();
			}
			// MODE_STATIC with a buffer of exactly pcm.length bytes: the whole clip is written
			// once and then played.
			soundWave = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
			soundWave.write(pcm, 0, pcm.length);
			soundWave.play();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.sound_wave_failed), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (soundWave != null) {
			soundWave.release();
		}
		unregisterReceiver(receiver);
	}

	class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Initialize1();

		}
	}

	Timer timer = null;

	private class MyTimeTask extends TimerTask {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			// run() executes on the Timer's own thread, so it only posts message 1; Initialize3
			// then runs on the main thread.
			handler.sendMessage(message);
		}
	}

	private Handler handler = new Handler() {// handle处理
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Initialize3();
				// 关闭
				timer.cancel();
				// Cleared after cancel so the next send click starts with a new Timer.
				timer = null;
				break;
			}
		}
	};

}
