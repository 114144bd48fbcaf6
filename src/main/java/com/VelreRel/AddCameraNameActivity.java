package com.VelreRel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvidex.R;

/**
 * Final naming step of adding a camera. Both dialog choices set the name "001" and return to
 * MainActivity.
 */
public class AddCameraNameActivity extends BaseActivity{
	private ImageButton  ibReturn;
	private Button       butSave;
	private EditText     etName;
	private ImageView    ivDelete;
	private TextView     tvHint1,tvHint2,tvUpdate,tvCancle,tvConfirm,tvTitle;
	private RelativeLayout rlLayout1;
	private RelativeLayout rlLayout2;
	private RelativeLayout rlLayout3;
	private ImageView    ivLine;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_camera_name);
		initView();
		initListener();
	}

	private void initView(){
		ibReturn = (ImageButton) findViewById(R.id.Ib_return_add);
		butSave = (Button) findViewById(R.id.But_save);
		ivDelete = (ImageView) findViewById(R.id.Iv_delete);
		etName   = (EditText) findViewById(R.id.Et_name);
	}

	private void initListener(){
		butSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog reuses the dialog_version layout. Rows this screen does not need, the
				// third row and the second hint, are hidden.
				View view = LayoutInflater.from(AddCameraNameActivity.this).inflate(R.layout.dialog_version, null);
				final Dialog dialog = new AlertDialog.Builder(AddCameraNameActivity.this).create();
				dialog.show();
				tvTitle     = (TextView) view.findViewById(R.id.Tv_title);
				tvHint1     = (TextView) view.findViewById(R.id.Tv_hint1);
				tvHint2     = (TextView) view.findViewById(R.id.Tv_hint2);
				tvUpdate    = (TextView) view.findViewById(R.id.Tv_update);
				tvCancle    = (TextView) view.findViewById(R.id.Tv_cancel);
				tvConfirm   = (TextView) view.findViewById(R.id.Tv_confirm);
				rlLayout1   = (RelativeLayout) view.findViewById(R.id.Rl_layout1);
				rlLayout2   = (RelativeLayout) view.findViewById(R.id.rl_layout2);
				rlLayout3   = (RelativeLayout) view.findViewById(R.id.Rl_layout3);
				ivLine  = (ImageView) view.findViewById(R.id.Iv_line2);
				rlLayout3.setVisibility(View.GONE);
				tvHint2.setVisibility(View.GONE);
				tvHint1.setText("取消命名，将以设备001为名称");
				tvUpdate.setText("取消");
				tvCancle.setText("确定");
				// setContentView comes after show(), since an AlertDialog installs its own content
				// when first shown and would replace a view set earlier.
				dialog.setContentView(view);
				// Both rows act the same way: close the dialog, put "001" in the field, go back to
				// MainActivity and finish this screen.
				rlLayout1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.cancel();
						// The name is only set in the field. The Intent below carries no extras.
						etName.setText("001");
						Intent intent = new Intent(AddCameraNameActivity.this, MainActivity.class);
						// CLEAR_TOP removes the activities stacked above an existing MainActivity,
						// so the add-camera screens leave the back stack.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});
				rlLayout2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.cancel();
						etName.setText("001");
						Intent intent = new Intent(AddCameraNameActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});
			}
		});
		ivDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				etName.setText("");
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
