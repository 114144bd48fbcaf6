/*
 * Shows a help screen whose text views for items 2 to 4 can be expanded or collapsed. Each state
 * can be triggered by either of two controls (a Button and an ImageButton). Entering a state hides
 * the controls that lead to it and shows the ones that lead back, so each control only appears
 * when it has an effect. The starting visibility comes from the layout.
 */
package com.VelreRel;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvidex.R;

public class ProblemsActivity extends BaseActivity {
	
	private ImageButton ibReturn,ibTop,ibButton;
	private Button butCheck_button,butCheck_top;
	private TextView question_2,question_2_1,question_3,question_3_1,question_4,question_4_1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_problems);
		initView();
		initEvents();
	}
	
	private void initView()
	{
		ibReturn=(ImageButton) findViewById(R.id.Ib_return);
		ibTop=(ImageButton) findViewById(R.id.Ib_top);
		ibButton=(ImageButton) findViewById(R.id.Ib_button);
		butCheck_button=(Button) findViewById(R.id.But_check_button);
		butCheck_top=(Button) findViewById(R.id.But_check_top);
		question_2=(TextView) findViewById(R.id.Tv_question_2);
		question_2_1=(TextView) findViewById(R.id.Tv_question_2_1);
		question_3=(TextView) findViewById(R.id.Tv_question_3);
		question_3_1=(TextView) findViewById(R.id.Tv_question_3_1);
		question_4=(TextView) findViewById(R.id.Tv_question_4);
		question_4_1=(TextView) findViewById(R.id.Tv_question_4_1);
	}
	
	private void initEvents()
	{
		ibReturn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ProblemsActivity.this.finish();
			}
		});
		
		// butCheck_button and ibButton both expand, so either the text button or the icon works.
		butCheck_button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showControls_Button();
			}
		});
		
		ibButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showControls_Button();
			}
		});
		
		butCheck_top.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showControls_Top();
			}
		});
		
		ibTop.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showControls_Top();
			}
		});
	}
	
	/**
	 * Expands: after this only the top pair (ibTop, butCheck_top) is visible, so the next tap
	 * collapses.
	 */
	private void showControls_Button()
	{
		
		ibTop.setVisibility(View.VISIBLE);
		ibButton.setVisibility(View.GONE);
		butCheck_button.setVisibility(View.GONE);
		butCheck_top.setVisibility(View.VISIBLE);
		question_2.setVisibility(View.VISIBLE);
		question_2_1.setVisibility(View.VISIBLE);
		question_3.setVisibility(View.VISIBLE);
		question_3_1.setVisibility(View.VISIBLE);
		question_4.setVisibility(View.VISIBLE);
		question_4_1.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Exact inverse of showControls_Button: it hides items 2 to 4 and shows the bottom pair again.
	 */
	private void showControls_Top()
	{
		ibTop.setVisibility(View.GONE);
		ibButton.setVisibility(View.VISIBLE);
		butCheck_button.setVisibility(View.VISIBLE);
		butCheck_top.setVisibility(View.GONE);
		question_2.setVisibility(View.GONE);
		question_2_1.setVisibility(View.GONE);
		question_3.setVisibility(View.GONE);
		question_3_1.setVisibility(View.GONE);
		question_4.setVisibility(View.GONE);
		question_4_1.setVisibility(View.GONE);
	}

}
