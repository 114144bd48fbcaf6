/*
 * Runs the pairing screen around one shared Wifi object taken from the launching intent. onCreate
 * copies its SSID and password into the step 1 fields, renders its QR image and shows step 2.
 * onClick then moves between steps, writes edited fields back into the same object, redraws the QR
 * and finally hands that object to AddCameraWaitActivity. Initialize1, Initialize2 and Initialize3
 * each set the visibility of the same set of views, so any step can follow any other.
 */
package com.VelreRel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.VelreRel.data.Wifi;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.me.renvidex.utility.BitmapUtils;
import com.renvidex.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * Pairing by QR code, opened by CameraSettingsWifiActivity with the chosen "Wifi" (SSID, password
 * and the bind ID from the server): it starts at step 2 with the QR of pairingText(wifi) for the
 * camera to read; step 1 lets the SSID and password be edited and redraws the QR.
 * A three-step screen in one layout. Each step is shown by toggling view visibility, not by
 * starting new activities.
 */
public class QrCodeActivity extends BaseActivity implements OnClickListener {

	private ImageView ivPicture, ivLine1, ivLine2, ivCamera;
	private TextView tvTitle1, tvTitle2, tvTitle3, tvUse, tvSavePassword, tvSwitch, tvHint3;
	private ImageButton ibReturn1, ibReturn2, ibReturn3, ibRemember, imgEyes;
	private RelativeLayout rlAccount, rlSwitch, rlPas, rlQrCode;
	private EditText etAccount, etInputPassword;
	private Button butBelow1, butBelow2, butBelow3;
	private ImageView ivQrCode;
	/**
	 * Null when no Wifi extra was passed; the uses that dereference it sit behind null checks.
	 */
	private Wifi wifi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_qr_code);
		initView();
		initListener();
		wifi = (Wifi) getIntent().getSerializableExtra("Wifi");
		// Without the extra nothing is filled or drawn and no step method runs, so the layout's
		// own initial visibility is what shows.
		if (wifi != null) {
			etAccount.setText(wifi.getSSID());
			etInputPassword.setText(wifi.getPASSWORD());
			// The QR is drawn before step 2 is shown, because step 2 is the step that displays
			// rlQrCode.
			showQrCode();
			Initialize2();
		}
	}

	/**
	 * What the camera reads from the QR code or hears as the sound wave: the Wi-Fi it must join
	 * and the bind ID it reports back to the server, as JSON.
	 */
	static String pairingText(Wifi wifi) {
		// A failed put is only logged; the string is still built from the keys added before it.
		JSONObject json = new JSONObject();
		try {
			json.put("ssid", wifi.getSSID());
			json.put("password", wifi.getPASSWORD());
			json.put("auth", wifi.getAUTHTYPE());
			json.put("bind_id", wifi.getStrBindID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	private void showQrCode() {
		// Side length in pixels of both the encoded matrix and the bitmap; the loops below rely on
		// the two matching.
		int size = 480;
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			// UTF-8 lets SSIDs and passwords with non-ASCII characters be encoded.
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix matrix = new QRCodeWriter().encode(pairingText(wifi), BarcodeFormat.QR_CODE, size, size, hints);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// Row-major fill: for example x = 5, y = 2 lands at index 2 * 480 + 5 = 965.
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			// The stride equals size because each row in pixels is exactly one bitmap row wide.
			bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
			ivQrCode.setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		
		ivPicture = (ImageView) findViewById(R.id.Iv_image);
		ivPicture.setImageBitmap(BitmapUtils.loadBitmap(this, 20, 20, R.drawable.img_add_background));
		
		tvTitle1 = (TextView) findViewById(R.id.Tv_title1);
		tvTitle2 = (TextView) findViewById(R.id.Tv_title2);
		tvTitle3 = (TextView) findViewById(R.id.Tv_title3);

		ibReturn1 = (ImageButton) findViewById(R.id.Ib_return1);
		ibReturn2 = (ImageButton) findViewById(R.id.Ib_return2);
		ibReturn3 = (ImageButton) findViewById(R.id.Ib_return3);

		rlAccount = (RelativeLayout) findViewById(R.id.Rl_WiFi_No);
		rlSwitch = (RelativeLayout) findViewById(R.id.Rl_switch);
		rlPas = (RelativeLayout) findViewById(R.id.Rl_WiFi_password);
		rlQrCode = (RelativeLayout) findViewById(R.id.Rl_qr_code);

		ivLine1 = (ImageView) findViewById(R.id.Iv_line1);
		ivLine2 = (ImageView) findViewById(R.id.Iv_line2);
		ivCamera = (ImageView) findViewById(R.id.Iv_camera);

		ibRemember = (ImageButton) findViewById(R.id.Ib_remember);
		tvSavePassword = (TextView) findViewById(R.id.Tv_save_the_password);
		tvUse = (TextView) findViewById(R.id.Tv_use);
		tvSwitch = (TextView) findViewById(R.id.Tv_switch);
		// setFlags replaces all paint flags with the underline flag alone, so flags set earlier on
		// this paint are cleared.
		tvSwitch.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		tvHint3 = (TextView) findViewById(R.id.Tv_hint3);
		tvHint3.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		imgEyes = (ImageButton) findViewById(R.id.Img_eyes);
		etAccount = (EditText) findViewById(R.id.Et_input_WiFi_No);
		etInputPassword = (EditText) findViewById(R.id.Et_input_password);

		butBelow1 = (Button) findViewById(R.id.But_next1);
		butBelow2 = (Button) findViewById(R.id.But_next2);
		butBelow3 = (Button) findViewById(R.id.But_next3);
		ivQrCode = (ImageView) findViewById(R.id.Iv_qr_code);
		
	}

	private void initListener() {
		
		ibReturn1.setOnClickListener(this);
		ibReturn2.setOnClickListener(this);
		ibReturn3.setOnClickListener(this);

		imgEyes.setOnClickListener(this);

		ibRemember.setOnClickListener(this);
		
		butBelow1.setOnClickListener(this);
		butBelow2.setOnClickListener(this);
		butBelow3.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back buttons step backwards: return 2 goes to step 1, return 3 goes to step 2, and
		// return 1 closes the screen.
		case R.id.Ib_return1:
			finish();
			break;
		case R.id.Ib_return2:
			Initialize1();
			break;
		case R.id.Ib_return3:
			Initialize2();
			break;
		case R.id.Img_eyes:
			// The button's selected state tracks whether the password is shown: selected means
			// plain text, unselected means masked.
			if(imgEyes.isSelected()){  
				imgEyes.setSelected(false);  
				etInputPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }  
            else{  
            	imgEyes.setSelected(true);  
            	etInputPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }  
			break;
		case R.id.Ib_remember:
			if(ibRemember.isSelected()){  
				ibRemember.setSelected(false);  
            }  
            else{  
            	ibRemember.setSelected(true);  
            }  
			break;
		case R.id.But_next2:
			Initialize3();
			break;
		case R.id.But_next1:
			if (wifi != null) {
				// Edits are trimmed before saving, so leading or trailing spaces in the SSID or
				// password are dropped; the QR is then redrawn from the updated object.
				wifi.setSSID(etAccount.getText().toString().trim());
				wifi.setPASSWORD(etInputPassword.getText().toString().trim());
				showQrCode();
			}
			// Step 2 is shown even without a Wifi object, in which case the QR area holds no
			// generated image.
			Initialize2();
			break;
		case R.id.But_next3:
			// Passes the same, possibly edited, Wifi object on and leaves this screen at step 3
			// underneath.
			Intent intent = new Intent(QrCodeActivity.this, AddCameraWaitActivity.class);
			intent.putExtra("Wifi", wifi);
			startActivity(intent);
			Initialize3();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Step 1 shows title 1, the SSID and password rows, the separator lines and the
	 * remember-password control; back from here finishes the activity.
	 */
	private void Initialize1(){
		tvTitle1.setVisibility(View.VISIBLE);
		tvTitle2.setVisibility(View.GONE);
		tvTitle3.setVisibility(View.GONE);

		ibReturn1.setVisibility(View.VISIBLE);
		ibReturn2.setVisibility(View.GONE);
		ibReturn3.setVisibility(View.GONE);

		rlAccount.setVisibility(View.VISIBLE);
		rlSwitch.setVisibility(View.VISIBLE);
		rlPas.setVisibility(View.VISIBLE);
		rlQrCode.setVisibility(View.GONE);

		ivLine1.setVisibility(View.VISIBLE);
		ivLine2.setVisibility(View.VISIBLE);
		ivCamera.setVisibility(View.GONE);

		ibRemember.setVisibility(View.VISIBLE);
		tvUse.setVisibility(View.GONE);
		tvSavePassword.setVisibility(View.VISIBLE);

		butBelow1.setVisibility(View.VISIBLE);
		butBelow2.setVisibility(View.GONE);
		butBelow3.setVisibility(View.GONE);
		
	}
	
	/**
	 * Step 2 shows only the QR code area with its title and its back and next buttons; back
	 * returns to step 1.
	 */
	private void Initialize2(){
		tvTitle1.setVisibility(View.GONE);
		tvTitle2.setVisibility(View.VISIBLE);
		tvTitle3.setVisibility(View.GONE);

		ibReturn1.setVisibility(View.GONE);
		ibReturn2.setVisibility(View.VISIBLE);
		ibReturn3.setVisibility(View.GONE);

		rlAccount.setVisibility(View.GONE);
		rlSwitch.setVisibility(View.GONE);
		rlPas.setVisibility(View.GONE);
		rlQrCode.setVisibility(View.VISIBLE);

		ivLine1.setVisibility(View.GONE);
		ivLine2.setVisibility(View.GONE);
		ivCamera.setVisibility(View.GONE);

		ibRemember.setVisibility(View.GONE);
		tvUse.setVisibility(View.GONE);
		tvSavePassword.setVisibility(View.GONE);

		butBelow1.setVisibility(View.GONE);
		butBelow2.setVisibility(View.VISIBLE);
		butBelow3.setVisibility(View.GONE);
	}
	
	/**
	 * Step 3 shows the camera image and its text; next opens the wait screen and back returns to
	 * step 2.
	 */
	private void Initialize3(){
		tvTitle1.setVisibility(View.GONE);
		tvTitle2.setVisibility(View.GONE);
		tvTitle3.setVisibility(View.VISIBLE);

		ibReturn1.setVisibility(View.GONE);
		ibReturn2.setVisibility(View.GONE);
		ibReturn3.setVisibility(View.VISIBLE);

		rlAccount.setVisibility(View.GONE);
		rlSwitch.setVisibility(View.GONE);
		rlPas.setVisibility(View.GONE);
		rlQrCode.setVisibility(View.GONE);

		ivLine1.setVisibility(View.GONE);
		ivLine2.setVisibility(View.GONE);
		ivCamera.setVisibility(View.VISIBLE);

		ibRemember.setVisibility(View.GONE);
		tvUse.setVisibility(View.VISIBLE);
		tvSavePassword.setVisibility(View.GONE);

		butBelow1.setVisibility(View.GONE);
		butBelow2.setVisibility(View.GONE);
		butBelow3.setVisibility(View.VISIBLE);
	}

}
