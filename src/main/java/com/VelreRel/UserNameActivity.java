package com.VelreRel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.VelreRel.utils.AccUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.me.renvidex.utility.Data2Json;
import com.me.renvidex.utility.ToastUtils;
import com.renvidex.Const;
import com.renvidex.R;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.entity.StringEntity;

public class UserNameActivity extends BaseActivity {
	private ImageButton ibReturn;
	private TextView tvSave;
	
	private EditText etName;
	private Button   butSave;
	SharedPreferences prefs;
	public static final String PREF_APP_ACCOUNT = "pref_app_account";
	SharedPreferences.Editor editor;	
	private ImageView ivDelete;
	String mAccount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_name);
		initView();
		initListener();
	}
	private void initView(){
		ibReturn=(ImageButton) findViewById(R.id.Ib_return_add);
		tvSave=(TextView) findViewById(R.id.Tv_save);
		butSave=(Button) findViewById(R.id.But_save);
		ivDelete =(ImageView) findViewById(R.id.Iv_delete);
		etName=(EditText) findViewById(R.id.Et_name);
		etName.setText(getIntent().getStringExtra("name"));
		//光标跳到最后面
		etName.setSelection(etName.getText().toString().length());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		// The account falls back to AccUtil's account when the preference is missing; it keys the
		// stored nickname.
		mAccount = prefs.getString(PREF_APP_ACCOUNT, AccUtil.getInstance(this).getAccount());
		etName.addTextChangedListener(new EditChangedListener());
	}
	private void initListener(){
		butSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns to MainActivity, clearing activities above it in the task, without
				// saving the edit.
				Intent intent = new Intent(UserNameActivity.this, MainActivity.class);     
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		tvSave.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				//保存昵称并广播给其他界面
				ModifyInformation(prefs.getString("pref_app_token", ""), etName.getText().toString());
			}
		});
		
		ivDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etName.setText("");

			}
		});

		ibReturn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * 上传昵称到服务器端
	 * @param userToken
	 * @param nickName
	 */
	public void ModifyInformation(String userToken, String nickName) {
		// The body is the JSON built by Data2Json from token and nickname, posted to
		// APP_SERVER_DOMAIN + "/v1/app/ModifyUserInfo" with a 10000 ms connection timeout.
		RequestParams params = new RequestParams();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("token", userToken);
		map.put("nickname", nickName);
		StringEntity entity = Data2Json.DataToJson(map);
		params.setBodyEntity(entity);
		String url = Const.APP_SERVER_DOMAIN + "/v1/app/ModifyUserInfo";
		HttpUtils httpUtils = new HttpUtils(10000);
		Log.i("Device2", "ModifyInformation(更新昵称) data:"+map);		
		Log.i("Device2", "url:"+url);	
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							Log.i("Device2", "ModifyInformation(更新昵称成功):"+ responseInfo.result);
						    JSONObject JsonResult = new JSONObject(responseInfo.result);
						    int ret = JsonResult.getInt("ret");
						    // Only ret 0 counts as success; any other ret, a JSON error or
						    // onFailure leaves the screen open with nothing stored.
						    if(ret == 0){
								// The text saved and broadcast is read from the field when the
								// reply arrives, not the nickname that was sent.
								editor.putString("UserName"+mAccount, etName.getText().toString());
								editor.commit();
						    	Intent i=new Intent("GET_DATA");  
								i.putExtra("name",etName.getText().toString());
								UserNameActivity.this.sendBroadcast(i); 
								finish();
						    }
					    } catch (JSONException e) {
						     e.printStackTrace();
					    } 
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failed request is only logged; the user gets no message.
						Log.i("Device2", "ModifyInformation fail(更新昵称失败):"+msg);

					}
				});
	}
	
	//获得字符串的长度
	public int getDigit(String str){
		// Sums getType over each UTF-16 unit, so "ab中" weighs 1 + 1 + 2 = 4.
		int length=0;
		for (int i = 0; i < str.length(); i++) {
			String b1 = str.substring(i, i + 1);
			int type = getType(b1);
			length+=type;
		}
		Log.i("Device2", "输入昵称的长度1: "+length);
		return length;
	}
	
	//单个字符所占的长度：数字和字母为1，汉字为2，其他为0
	public int getType(String s) {
		// "[0-9]*" also matches an empty string, but each call here passes one character, so it
		// acts as a single-digit test.
		int r = 0;
		Pattern p = Pattern.compile("[0-9]*");// 数字
		Matcher m = p.matcher(s);
		if (m.matches()) {
			r =  1;
		}
		Pattern p1 = Pattern.compile("[a-zA-Z]");// 字母
		Matcher m1 = p1.matcher(s);
		if(m1.matches()){
			r =  1;
		}
		Pattern p2 = Pattern.compile("[\u4e00-\u9fa5]");// 汉字
		Matcher m2 = p2.matcher(s);
		if(m2.matches()){
			r =  2;
		}

		// Any other character, such as a space or punctuation, weighs 0.
		return r;
	}
	
	/**
	 * 过滤特殊字符
	 * 
	 * @param str
	 * @return
	 * @throws PatternSyntaxException
	 */
	 public static String stringFilter(String str) throws PatternSyntaxException {
	        // 只允许字母、数字和汉字
	        String regEx  =  "[^a-zA-Z0-9\u4e00-\u9fa5]";                   
	        Pattern   p   =   Pattern.compile(regEx);         
	        Matcher   m   =   p.matcher(str);         
	        return   m.replaceAll("").trim();           

		}	
	
	/**
	 * Keeps etName filtered and within charMaxNum weighted units while the user types.
	 */
	class EditChangedListener implements TextWatcher {      
        private CharSequence temp;//监听前的文本      
        private boolean DEBUG = true;    
        /**
         * Measured with getDigit, so 14 allows 14 letters or digits, or 7 characters from the
         * weighted range.
         */
        private final int charMaxNum = 14; 
        private int editStart;      
        private int editEnd;      
         
        @Override      
        public void beforeTextChanged(CharSequence s, int start, int count,      
                int after) {      
            // DEBUG is set true and never changed here, so these branches always run.
            if (DEBUG) {      
                temp = s;      
            }      
        }      
         
        @Override      
        public void onTextChanged(CharSequence s, int start, int before,      
                int count) {      
            //输入时即时过滤特殊字符
            		Editable editable = etName.getText();  
            		String ed = editable.toString();
                    String str = stringFilter(ed.toString());  
                    // Rewriting the field fires this watcher again, but the second pass finds
                    // nothing to strip and stops; typing "!" after "ab" leaves "ab" with the
                    // cursor at the end.
                    if(!ed.equals(str)){  
	                    etName.setText(str);  
	                    //设置光标在最后一个
	                    etName.setSelection(str.length());  
                    }  

        }      
         
        @Override      
        public void afterTextChanged(Editable s) {      
			if(DEBUG){
				String str = etName.getText().toString();
				//得到的是中文占两个字节的总长度
			    int digit = getDigit(str);
			   
			    editStart = etName.getSelectionStart();      
	            editEnd = etName.getSelectionEnd();  
			    //超出了限定的文字
	            if (digit > charMaxNum) {      
	            ToastUtils.showToast(UserNameActivity.this, "你输入的字数已经超过了限制！", 1000L);
	            //参数第一个是开始点，第二个是结束点
	            s.delete(editStart-1, editEnd);      
	            etName.setText(s);
	            etName.setSelection(etName.length());
	            } 
			}

 
        }      
    }

}
