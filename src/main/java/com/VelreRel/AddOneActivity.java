package com.VelreRel;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.me.renvidex.utility.BitmapUtils;
import com.renvidex.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * First pairing step. It shows a blinking lamp image and plays a prompt clip on a background
 * thread.
 */
public class AddOneActivity extends BaseActivity {
	private ImageButton ibReturn;
	private Button butClues;
	private ImageView ivPicture;
	private ImageView ivLamp;
	private TextView tvNoCluse;
	private Animation myAnimation_Alpha;
	AudioTrack audioTrack;
	private final Object trackLock = new Object();
	byte[] source = null;
	/**
	 * The track is set up for 44100 Hz, mono, 16-bit PCM. The raw clip must match this format to
	 * play at the right speed.
	 */
	int WAV_FILE_SAMPLE_RATE = 44100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_one);
		initView();
		initListener();
	}

	private void initView() {
		ivPicture = (ImageView) findViewById(R.id.Iv_add_tip);
		ivPicture.setImageBitmap(BitmapUtils.loadBitmap(this, 20, 20, R.drawable.img_camera_2));
		ivLamp = (ImageView) findViewById(R.id.Iv_lamp_flash);
		ivLamp.setImageBitmap(BitmapUtils.loadBitmap(this, 20, 20, R.drawable.img_light_2));
		myAnimation_Alpha = AnimationUtils.loadAnimation(this, R.anim.my_alpha_action);
		ivLamp.startAnimation(myAnimation_Alpha);
		butClues = (Button) findViewById(R.id.But_clues);
		ibReturn = (ImageButton) findViewById(R.id.Ib_return_add);
		tvNoCluse = (TextView) findViewById(R.id.Tv_no_clues);
		initSounds();
		Thread t = new Thread(playWav);
		t.start();

	}

	private void initListener() {
		ibReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		butClues.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("TAG", "SSSSSS");
				Intent intent = new Intent(AddOneActivity.this, AddTwoActivity.class);
				// Passes on the "type" chosen in AddActivity so AddTwoActivity can branch on it.
				intent.putExtra("type", getIntent().getStringExtra("type"));
				startActivity(intent);

			}
		});

	}

	public void initSounds() {
		InputStream mInputStream = null;
		try {
			mInputStream = getResources().openRawResource(R.raw.lushan);
			// available() is taken as the whole resource length, and a single read() fills the
			// buffer.
			source = new byte[mInputStream.available()];
			mInputStream.read(source);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Stream mode with a 4096-byte buffer. play() starts before any data, so output begins
		// when playWav writes.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, WAV_FILE_SAMPLE_RATE,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096,
				AudioTrack.MODE_STREAM);
		audioTrack.play();
	}

	// skips the 44-byte WAV header
	private Runnable playWav = new Runnable() {

		@Override
		public void run() {
			try {
				// The 500 ms pause delays the prompt after the screen opens.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized (trackLock) {
				if (audioTrack != null) {
					// Leaves off the last 40000 bytes. At 44100 Hz, 16-bit mono that is 88200 bytes
					// per second, so about 0.45 s is cut.
					audioTrack.write(source, 44, source.length - 44 - 40000);
				}
			}

		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Releasing in onStop ends playback when the screen is hidden. Nulling the field makes a
		// pending playWav skip its write.
		if (audioTrack != null) {
			// Stopping ends a write in progress, so the release below does not wait for the clip.
			audioTrack.stop();
			synchronized (trackLock) {
				audioTrack.release();
				audioTrack = null;
			}
		}
	}
}
