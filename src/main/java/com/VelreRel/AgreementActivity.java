package com.VelreRel;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.renvidex.R;

/**
 * Agreement text opened from AboutActivity. The return button and onBack both just finish.
 */
public class AgreementActivity extends BaseActivity{
	private ImageButton butReturn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_agreement);
		initView();
		initListener();
	}
	/**
	 * The public (View) signature lets a layout onClick attribute call it.
	 */
	public void onBack(View v){
		finish();
	}
	private void initView(){
		butReturn = (ImageButton) findViewById(R.id.But_return_agreement);
	}
	private void initListener(){
		butReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

}
