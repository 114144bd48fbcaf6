package com.VelreRel;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvidex.R;

public class AboutActivity extends BaseActivity{
	private ImageButton ibReturn;
	private TextView    tvAgreement;
	private TextView 	tvVersion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because the framework refuses
		// window feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_about);
		Log.i("TAG", "onCreate");
		initView();
		initEvents();
	}
	/**
	 * A public method taking one View is the signature an android:onClick layout attribute needs.
	 * It closes the screen just as the return button does.
	 */
	public void onBack(View v){
		finish();
	}
	private void initView(){
		ibReturn    = (ImageButton) findViewById(R.id.Ib_return_about);
		tvAgreement = (TextView) findViewById(R.id.Tv_agreement);
		tvVersion   = (TextView) findViewById(R.id.Tv_version);
		Log.i("TAG", "initView");
	}
	private void initEvents(){
		Log.i("TAG", "initEvents");
		tvAgreement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this,AgreementActivity.class);
				startActivity(intent);
			}
		});
		ibReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The label shows versionName from this app's own PackageInfo, fetched with no extra
		// flags.
		tvVersion.setText(getVersionName());
	}
	private String getVersionName() {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(),0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo.versionName; 
    } 
}
