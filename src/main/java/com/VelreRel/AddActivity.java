package com.VelreRel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.me.renvidex.utility.BitmapUtils;
import com.renvidex.R;

/**
 * Chooser for how a camera is added. Both buttons open AddOneActivity and differ only in the
 * "type" extra.
 */
public class AddActivity extends BaseActivity{
	private ImageButton  ibReturn;
	private Button       butSoundWaves;
	private Button       butQrCode;
	private ImageView    ivPicture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add);
		initView();
		initListener();

	}
	private void initView(){
		ivPicture = (ImageView) findViewById(R.id.Iv_add_picture);
		Bitmap bm = BitmapUtils.loadBitmap(this, 20, 20, R.drawable.img_add_picture);
		Log.i("BM", "bm:"+bm);
     	ivPicture.setImageBitmap(bm);
		ibReturn = (ImageButton) findViewById(R.id.Ib_return_add);
		butSoundWaves = (Button) findViewById(R.id.But_sound_waves);
		butQrCode = (Button) findViewById(R.id.But_qr_code);

	}
	private void initListener(){
		butQrCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddActivity.this, AddOneActivity.class);
			     // "type" is forwarded by AddOneActivity to AddTwoActivity, which matches it
			     // against exactly "qr" and "tone".
			     intent.putExtra("type", "qr");
				startActivity(intent);
			}
		});
		butSoundWaves.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Intent intent = new Intent(AddActivity.this, AddOneActivity.class);
			    // The second accepted value. Later screens compare these strings literally, so a
			    // new value needs handling there too.
			    intent.putExtra("type", "tone");
				startActivity(intent);
			}
		});
		ibReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    finish();
			}
		});
	}

}
