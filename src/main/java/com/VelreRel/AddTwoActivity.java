package com.VelreRel;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.me.renvidex.utility.BitmapUtils;
import com.renvidex.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Second pairing step. It plays its own prompt clip and then leads to Wi-Fi setup.
 */
public class AddTwoActivity extends BaseActivity{
	private ImageButton  ibReturn;
	private Button       butSound;
	private ImageView    ivPicture;
	private TextView     tvNoSound;
	AudioTrack audioTrack;
	private final Object trackLock = new Object();
    byte[] source = null;
	/**
	 * Same format as AddOneActivity: 44100 Hz, mono, 16-bit PCM, and the clip has to match it.
	 */
	int WAV_FILE_SAMPLE_RATE = 44100;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_two);
		initView();
		initListener();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Releasing here stops the sound on leaving the screen. Nulling the field makes playWav
		// skip its write.
		if(audioTrack != null){
			audioTrack.stop();
		}
		synchronized (trackLock) {
			if(audioTrack != null){
				audioTrack.release();
				audioTrack=null;
			}
		}
	}

	private void initView(){
		ivPicture = (ImageView) findViewById(R.id.Iv_add_tip);
		ivPicture.setImageBitmap(BitmapUtils.loadBitmap(this, 20, 20, R.drawable.img_camera_reset_2));
		butSound = (Button) findViewById(R.id.But_sound);
		ibReturn = (ImageButton) findViewById(R.id.Ib_return_add);
		tvNoSound = (TextView) findViewById(R.id.Tv_no_sound);
		initSounds();
		Thread t=new Thread(playWav);
		t.start();

	}
	private void initListener(){
		ibReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    finish();
			}
		});
		butSound.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				String type = getIntent().getStringExtra("type");
				// "qr" and "tone" both open CameraSettingsWifiActivity with the same extra. Any
				// other value does nothing.
				if(type.equals("qr")){
					Intent intent = new Intent(AddTwoActivity.this,CameraSettingsWifiActivity.class);
				    intent.putExtra("type", getIntent().getStringExtra("type"));
					startActivity(intent);
				}else if(type.equals("tone")){
					Intent intent = new Intent(AddTwoActivity.this,CameraSettingsWifiActivity.class);
				    intent.putExtra("type", getIntent().getStringExtra("type"));
					startActivity(intent);
				}
			}
		});
	}
	public void initSounds() {
		InputStream mInputStream=null;
        try {
		    mInputStream = getResources().openRawResource(R.raw.peizhi);
            // available() is treated as the full clip length, read in one call.
            source = new byte[mInputStream.available()];
            mInputStream.read(source);
		} catch (IOException e) {
			e.printStackTrace();
		}
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,WAV_FILE_SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,
                4096,AudioTrack.MODE_STREAM);
        // Playback starts empty and waits for the write in playWav.
        audioTrack.play();
	}
	// skips the 44-byte WAV header
	private Runnable playWav=new Runnable(){

        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (trackLock) {
                if(audioTrack != null){
                    // Drops the last 10000 bytes, about 0.11 s at 88200 bytes per second.
                    audioTrack.write(source, 44, source.length-44-10000);
                }
            }

        }
	};
}
