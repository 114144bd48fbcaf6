/*
 * Shows the "more" screen without a title bar; its only behaviour is the return button, which
 * finishes the activity.
 */
package com.VelreRel;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.renvidex.R;

public class MoreActivity extends BaseActivity {
	private ImageButton ibReturn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_more);
		initView();
		initEvents();
	}
	
	private void initView()
	{
		ibReturn =(ImageButton) findViewById(R.id.Ib_return);
	}
	private void initEvents()
	{
		ibReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
	}
}
