/*
 * Shows the signed-in user's profile screen: display name, round avatar, links to the password,
 * settings, problems and feedback screens, and a logout confirmation. onCreate registers a
 * receiver for "GET_DATA" name updates, and onDestroy unregisters it. The view first fills the
 * name from SharedPreferences under "UserName"+account and the avatar from a per-account JPEG on
 * external storage. It then asks the server's GetUserInfo endpoint for the nickname and avatar and
 * caches both. Changing the avatar runs through onActivityResult: camera or gallery pick, then a
 * system crop that writes the per-account file, then an upload to ModifyUserInfo.
 */
package com.me.renvidex.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VelreRel.CamAlertDialog;
import com.VelreRel.CamApplication;
import com.VelreRel.FeedbackActivity;
import com.VelreRel.PasswordActivity;
import com.VelreRel.ProblemsActivity;
import com.VelreRel.SetActivity;
import com.VelreRel.UserNameActivity;
import com.VelreRel.sso.SSOLoginActivity;
import com.VelreRel.utils.AccUtil;
import com.lidroid.xutils.http.RequestParams;
import com.me.renvidex.TApplication;
import com.me.renvidex.entity.SelectPicPopupWindow;
import com.me.renvidex.utility.Bitmap2ByteArray;
import com.me.renvidex.utility.BitmapUtils;
import com.me.renvidex.utility.Data2Json;
import com.me.renvidex.utility.ScreenAdapterUtility;
import com.me.renvidex.utility.UriUtils;
import com.me.renvidex.view.CircleImageView;
import com.renvidex.Const;
import com.renvidex.R;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Use the {@link PersonalCenterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PersonalCenterFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so the three
     * values must stay distinct.
     */
    public static final int RESULT_PICK_FROM_PHOTO_NORMAL = 0;
    public static final int RESULT_PICK_FROM_CAMERA_NORMAL = 1;
    public static final int CROP_A_PICTURE = 2;
    /**
     * The per-account avatar path used by getThrumbnail, cropImageUri and getUserProfile adds the
     * account prefix ("<account>_Thrumbnail.jpg"), and methods that declare a local imgurl shadow
     * this field.
     */
    private static final String imgurl=Environment.getExternalStorageDirectory().getAbsolutePath()+"/MiGuThrumb/"+Const.FILE_THRUMBNAIL+"/Thrumbnail.jpg";
    private String mParam1;
    private String mParam2;
    /**
     * onButtonPressed forwards only while this is non-null, and onDetach resets it to null.
     */
    private OnFragmentInteractionListener mListener;
    private TextView etName;
    private ImageButton ibTakingPictures;
    private CircleImageView ib_head;
    private ImageButton ibPencil;
    private Button butLogOut;
    private RelativeLayout rlPassword;
    private RelativeLayout rlSet;
    private RelativeLayout rlProblem;
    private RelativeLayout rlFeedback;
    private RelativeLayout rl_out;
    private ImageView iv_titlt_bg;
    /**
     * Default SharedPreferences, set in onCreate. "pref_app_account" holds the current account,
     * "UserName"+account the cached display name, and "pref_app_token" the token sent to the
     * server.
     */
    private SharedPreferences prefs;
    /**
     * Set near the end of initEvents. getUserProfile's callback uses it as the key suffix when
     * caching the nickname, so initEvents must run before that request returns.
     */
    private String mAccount = "";
    /**
     * Holds the last camera or gallery intent built by itemsOnClick.
     */
    private Intent intent;
    /**
     * Registered with the host activity in onCreate and unregistered in onDestroy, so the two
     * calls must stay paired in those callbacks.
     */
    MyReceiver receiver;
    /**
     * Passes the strings through the arguments Bundle so they survive the system re-creating the
     * fragment through the empty constructor.
     */
    public static PersonalCenterFragment newInstance(String param1, String param2) {
        PersonalCenterFragment fragment = new PersonalCenterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Obtained in onCreate, and used by accountExit to drop the stored user token.
     */
    private AccUtil mAccUtil;
    /**
     * Must stay public and no-argument, because the framework re-instantiates fragments this way
     * when restoring state.
     */
    public PersonalCenterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Set here rather than at field initialisation, because getActivity returns the host only
        // once the fragment is attached, which holds by onCreate.
        mAccUtil = AccUtil.getInstance(getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // 注册接收用户名更新的广播
        receiver = new MyReceiver();
        // Any broadcast with action "GET_DATA" and a "name" extra reaches MyReceiver from now
        // until onDestroy and replaces the displayed name.
        getActivity().registerReceiver(receiver,
                new IntentFilter("GET_DATA"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_personal_center, container, false);
        iv_titlt_bg=(ImageView)view.findViewById(R.id.Iv_background);
        iv_titlt_bg.setImageBitmap(BitmapUtils.loadBitmap(getActivity(), 20, 20, R.drawable.img_theme_background));
        rl_out=(RelativeLayout) view.findViewById(R.id.rl_out);
        etName=(TextView) view.findViewById(R.id.Et_name);

        ibTakingPictures=(ImageButton) view.findViewById(R.id.ImgBut_taking_pictures);
        ibPencil=(ImageButton) view.findViewById(R.id.ImgBut_pencil);
        rlPassword=(RelativeLayout) view.findViewById(R.id.Rl_password);
        rlSet=(RelativeLayout) view.findViewById(R.id.Rl_set);
        rlProblem=(RelativeLayout) view.findViewById(R.id.Rl_problem);
        rlFeedback=(RelativeLayout) view.findViewById(R.id.Rl_feedback);
        butLogOut=(Button) view.findViewById(R.id.But_log_out);
        ib_head=(CircleImageView) view.findViewById(R.id.ImgBut_head);
        // Shows the cached per-account avatar before the network reply arrives. When no file
        // exists, the layout's default image stays.
        Bitmap bitmap=getThrumbnail();
        if(bitmap!=null) {
            ib_head.setImageBitmap(bitmap);
        }
        // The empty default leaves the field blank when no name is cached. initEvents then
        // overwrites this text with its own fallback to the account.
        etName.setText(prefs.getString("UserName"+prefs.getString("pref_app_account",""),""));
        // initEvents must run before getUserProfile because it sets mAccount, which the profile
        // callback needs.
        initEvents();
        getUserProfile();
        return view;
    }
    /**
     * Makes sure the avatar directory exists, so the crop step can later write into it, then
     * decodes "<account>_Thrumbnail.jpg" from it. For account "abc" the file is
     * "abc_Thrumbnail.jpg", and with no stored account it is "_Thrumbnail.jpg". Returns null when
     * the file is absent or BitmapFactory cannot decode it.
     */
    private Bitmap getThrumbnail(){
        Log.i("info","getThrumbnail");
        String path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/MiGuThrumb/"+Const.FILE_THRUMBNAIL;
        Bitmap bmp=null;
        File mFilePath=new File(path);
        if(!mFilePath.exists()) {
            mFilePath.mkdirs();
        }
        String pathfile=Environment.getExternalStorageDirectory().getAbsolutePath()+"/MiGuThrumb/"+Const.FILE_THRUMBNAIL+"/"+prefs.getString("pref_app_account","")+"_Thrumbnail.jpg";
        File file=new File(pathfile);
        if(file.exists())
        {
            Log.i("info","exists");
            bmp=BitmapFactory.decodeFile(pathfile);
        }
        return bmp;
    }
    /**
     * Wires every click and editor listener, then sets the name text, falling back to the account
     * ID when no name is cached.
     */
    private void initEvents() {

        rl_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("CENTER", "rl_out doClick");
                // Tapping the outer layout hides the soft keyboard using that view's window token.
                InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                Log.i("CENTER", "Account:" + etName.getText().toString());

            }
        });
        ibTakingPictures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera button and the head image open the same popup. itemsOnClick calls
                // menuWindow.dismiss, so this field must be assigned before any popup button is
                // tapped.
                menuWindow = new SelectPicPopupWindow(getActivity(), itemsOnClick);
                menuWindow.showAtLocation((View) getActivity().findViewById(R.id.ImgBut_taking_pictures), Gravity.BOTTOM
                        | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        //拍照
        ib_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuWindow = new SelectPicPopupWindow(getActivity(), itemsOnClick);
                menuWindow.showAtLocation((View) getActivity().findViewById(R.id.ImgBut_head), Gravity.BOTTOM
                        | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        //修改密码
        rlPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iPasswor=new Intent(getActivity(),PasswordActivity.class);
                startActivity(iPasswor);
            }
        });
        rlSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iSet=new Intent(getActivity(),SetActivity.class);
                startActivity(iSet);
            }
        });
        rlProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iProblem=new Intent(getActivity(),ProblemsActivity.class);
                startActivity(iProblem);
            }
        });
        rlFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iFeedback=new Intent(getActivity(),FeedbackActivity.class);
                startActivity(iFeedback);
            }
        });
        ibPencil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ImgBut_pencil:
                        // The keyboard is toggled only when the input method manager reports
                        // itself active.
                        InputMethodManager inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager.isActive()) {
                            inputMethodManager.toggleSoftInput(1,InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        String s=etName.getText().toString();
                        etName.setText(s);
                        break;

                    default:
                        break;
                }
            }
        });
        // Opens the name editor with the current text in the "name" extra. This screen picks up a
        // changed name from the GET_DATA receiver, or from preferences in onHiddenChanged.
        etName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("CENTER", "etName.setOnClickListener");
                Intent userNameIntent = new Intent(getActivity(), UserNameActivity.class);
                userNameIntent.putExtra("name", etName.getText().toString());
                startActivity(userNameIntent);
            }
        });
        //监听回车
        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i("CENTER","actionId:"+actionId);
                // On the Done action the cursor is hidden. Returning false in every case lets the
                // default editor handling run as well.
                if(actionId== EditorInfo.IME_ACTION_DONE) {
                    Log.i("CTY","IME_ACTION_DONE");
                    etName.setCursorVisible(false);
                    Log.i("CENTER", "Account:" + etName.getText().toString());

                }
                return false;
            }
        });



        //退出登录
        butLogOut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The logout dialog reuses the dialog_version layout and relabels its views
                // further down.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_version,null);
                // Measuring with UNSPECIFIED specs gives the layout's natural size, which is
                // logged here.
                int w = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                view.measure(w, h);
                int height = view.getMeasuredHeight();
                int width = view.getMeasuredWidth();
                Log.i("shipei", "height:" + height);
                Log.i("shipei", "width:" + width);
                int w_zoom = (int) (width * Const.Zoom);
                int h_zoom = (int) (height * Const.Zoom);

                // show() is called before setContentView so the AlertDialog has installed its own
                // content first. The inflated view then replaces it and the window is resized to
                // 250 by 156 dp.
                final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.show();
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                ScreenAdapterUtility sau = new ScreenAdapterUtility(getActivity());
                //动态改变dialog大小
                params.width = sau.dip2px(250);
                params.height = sau.dip2px(156);
                dialog.getWindow().setAttributes(params);
                tvTitle=(TextView) view.findViewById(R.id.Tv_title);
                tvHint1=(TextView) view.findViewById(R.id.Tv_hint1);
                tvHint2=(TextView) view.findViewById(R.id.Tv_hint2);
                tvUpdate=(TextView) view.findViewById(R.id.Tv_update);
                tvCancle=(TextView) view.findViewById(R.id.Tv_cancel);
                tvConfirm=(TextView) view.findViewById(R.id.Tv_confirm);
                rlLayout1=(RelativeLayout) view.findViewById(R.id.Rl_layout1);
                rlLayout2=(RelativeLayout) view.findViewById(R.id.rl_layout2);
                rlLayout3=(RelativeLayout) view.findViewById(R.id.Rl_layout3);
                ivLine=(ImageView) view.findViewById(R.id.Iv_line2);
                // The third row is hidden. Labels go by position rather than by view name:
                // Tv_update shows the cancel text and Tv_cancel shows the confirm text.
                rlLayout3.setVisibility(View.GONE);
                tvHint1.setText("退出登录将无法使用咪咕监护");
                tvHint2.setGravity(Gravity.CENTER);
                tvHint2.setText("确定退出?");
                tvUpdate.setText("取消");
                tvCancle.setText("确定");
                dialog.setContentView(view);

                // The first row only dismisses the dialog. The second row performs the logout.
                rlLayout1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                rlLayout2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        // Stores "isVerUp" as true before the account is cleared.
                        prefs.edit().putBoolean("isVerUp", true).commit();
                        // accountExit starts the login screen and finishes the host. The loop then
                        // finishes every activity listed in CamApplication.listActivity, and the
                        // list is cleared so it holds no finished entries. TApplication.tag is
                        // reset to 0.
                        accountExit();
                        Log.i("CTY", "length:" + CamApplication.listActivity.size());
                        for(int i=0;i<CamApplication.listActivity.size();i++){
                            CamApplication.listActivity.get(i).finish();
                        }
                        CamApplication.listActivity.clear();
                        TApplication.tag=0;

                    }
                });
            }
        });
        // "defValue" is a sentinel for a missing key, and only then does the account ID stand in.
        // onHiddenChanged uses "" instead, so there an empty stored name also falls back.
        mAccount = prefs.getString("pref_app_account", "");
        String name= prefs.getString("UserName" + mAccount,"defValue");
        if(name.equals("defValue")){
            etName.setText(mAccount);
        }
        else{
            etName.setText(name);
        }

    }
    /**
     * Removes the user token through AccUtil and blanks the stored credentials. It then opens
     * SSOLoginActivity with REORDER_TO_FRONT, which brings an existing instance forward instead of
     * stacking a new one, and finishes the host activity.
     */
    public void accountExit() {
        // 将 token 从缓存中清除
        mAccUtil.removeUserToken();

        // Each line opens its own editor and commits synchronously. The values are set to ""
        // rather than removed, so readers that default to "" see the same result either way.
        prefs.edit().putString("pref_wechat_code", "").commit();
        prefs.edit().putString("pref_app_account", "").commit();
        prefs.edit().putString("pref_app_oauth", "").commit();
        prefs.edit().putString("pref_wechat_code", "").commit();
        prefs.edit().putString("pref_app_sid", "").commit();

        Intent intent = new Intent(getActivity(), SSOLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * 弹出对话框
     */
    public void btnShowDialog() {
        // A second logout confirmation built with CamAlertDialog. Its positive button runs the
        // same teardown as the second dialog row above, except that it does not set "isVerUp".
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(
                getActivity());
        builder.setIsError(true);
        builder.setTitle(R.string.kc_exit_login);
        builder.setMessage(R.string.kc_exit_hint);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accountExit();
                        Log.i("CTY", "length:" + CamApplication.listActivity.size());
                        for(int i=0;i<CamApplication.listActivity.size();i++){
                            CamApplication.listActivity.get(i).finish();
                        }
                        CamApplication.listActivity.clear();
                        TApplication.tag=0;
                    }

                });
        builder.setNegativeButton(getString(R.string.login_dialog_cancel),
                null);
        builder.show();
    }
    /**
     * 隐藏软键盘
     */
    private void closeInput() {
        // Hides the keyboard with HIDE_IMPLICIT_ONLY, and only when the activity has a focused
        // view to take a window token from.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            View view = getActivity().getCurrentFocus();
            if(view != null) {
                imm.hideSoftInputFromInputMethod(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    /**
     * Forwards the URI to the host only while a listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    //添加popupWindow
    SelectPicPopupWindow menuWindow;
    private TextView tvTitle;
    private TextView tvHint1;
    private TextView tvHint2;
    private TextView tvUpdate;
    private TextView tvCancle;
    private TextView tvConfirm;
    private RelativeLayout rlLayout1;
    private RelativeLayout rlLayout2;
    private RelativeLayout rlLayout3;
    private ImageView ivLine;
    /**
     * Shared by both popup triggers. It dismisses the popup first, then picks the source by the id
     * of the tapped button.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuWindow.dismiss();
            switch (v.getId()) {
                //拍照
                case R.id.btn_take_photo:
                    // The camera writes the full-size photo to head.jpg at the external storage
                    // root. The camera branch of onActivityResult rebuilds the same path, so the
                    // two literals must match.
                    intent = new Intent(
                            "android.media.action.IMAGE_CAPTURE");
                    File flie = new File(
                            Environment.getExternalStorageDirectory()
                                    .getAbsolutePath(),
                            "/" + "head.jpg");
                    Log.i("TAG","file:"+flie.getAbsolutePath());
                    intent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(flie));
                    startActivityForResult(intent,
                            RESULT_PICK_FROM_CAMERA_NORMAL);
                    break;
                //从相册选取
                case R.id.btn_pick_photo:
                    if (Build.VERSION.SDK_INT < 19) {
                        intent = new Intent(
                                Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                    } else {
                        intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }

                    startActivityForResult(intent,
                            RESULT_PICK_FROM_PHOTO_NORMAL);
                    Log.i("info","btn_pick_photo");
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Runs the three-step avatar chain. A pick or camera result leads to cropImageUri, and a crop
     * result leads to display and upload. Results other than RESULT_OK are ignored at every step.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("info","onActivityResult");
        switch (requestCode) {
            case RESULT_PICK_FROM_PHOTO_NORMAL: {
                Log.i("info","RESULT_PICK_FROM_PHOTO_NORMAL");
                if (resultCode == getActivity().RESULT_OK) {
                    if (data != null) {
                        Uri originalUri = data.getData();
                        Log.i("info","Uri:"+originalUri);
                        Log.i("info", "222222");
                        // Queries the DATA column to turn the content URI into a file path. When
                        // the resolver returns no cursor, UriUtils.getPath resolves the URI
                        // instead.
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor=getActivity().getContentResolver().query(originalUri, proj, null, null, null);
                        if (cursor!=null) {
                            cursor.moveToFirst();
                            Log.i("info","cursor:"+cursor);
                            String path = cursor.getString(0);
                            Log.i("info","path0:"+path);

                            cursor.close();
                            cropImageUri(path);
                        } else {
                            String path=UriUtils.getPath(getActivity(),originalUri);
                            cropImageUri(path);
                        }
                    }
                }
            }
            break;
            // With EXTRA_OUTPUT set, the camera returns no image in the intent, so the file path
            // is rebuilt rather than read from data.
            case RESULT_PICK_FROM_CAMERA_NORMAL:
                Log.i("info","RESULT_PICK_FROM_CAMERA_NORMAL1");
                if (resultCode == getActivity().RESULT_OK) {
                    Log.i("info","RESULT_PICK_FROM_CAMERA_NORMAL2");
                    String path;
                    path = Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/" + "head.jpg";
                    cropImageUri(path);
                }
                break;
            // The crop has written the per-account file, so the bitmap is read back through
            // getThrumbnail rather than from the intent. It is then uploaded together with the
            // currently displayed name, so the nickname is resent unchanged.
            case CROP_A_PICTURE:
                Log.i("info","CROP_A_PICTURE");
                if (resultCode == getActivity().RESULT_OK) {
                    if (null != data) {
                        Bitmap bitmap=getThrumbnail();
                        if(bitmap!=null) {
                            Log.i("info","SET NEW PICTURE");
                            ib_head.setImageBitmap(bitmap);
                            byte[] avatar=Bitmap2ByteArray.Bitmap2Byte(bitmap);
                            ModifyInformation(prefs.getString("pref_app_token", ""), etName.getText().toString(), avatar);
                        }

                    }
                }
                break;
        }

    }
    /**
     * Writes the bitmap as a JPEG at quality 100 to "Thrumbnail.jpg", without the account prefix,
     * creating the directory first. Any I/O error is only printed.
     */
    private void saveThunmbnail(Bitmap b){
        String path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/MiGuThrumb/"+Const.FILE_THRUMBNAIL;
        File mFilePath=new File(path);
        if(!mFilePath.exists()) {
            mFilePath.mkdirs();
        }
        String pathfile=Environment.getExternalStorageDirectory().getAbsolutePath()+"/MiGuThrumb/"+Const.FILE_THRUMBNAIL+"/Thrumbnail.jpg";
        FileOutputStream fos;
        try{
            fos = new FileOutputStream(pathfile);
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();

        }
    }
    /**
     * Does nothing for a null path. Otherwise it asks the system crop activity for a 1:1, 100×100
     * JPEG. With "return-data" set to false, the result goes to the per-account file named in
     * EXTRA_OUTPUT instead of coming back as a bitmap in the result intent.
     */
    private void cropImageUri(String path) {
        Log.i("info", "cropImageUri");

        Log.i("info", "path1" + path);
        if (path != null) {
            String imgurl=Environment.getExternalStorageDirectory().getAbsolutePath()+"/MiGuThrumb/"+Const.FILE_THRUMBNAIL+"/"+prefs.getString("pref_app_account", "")+"_Thrumbnail.jpg";
            File file=new File(path);
            Intent intent = new Intent("com.android.camera.action.CROP");
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 100);
            intent.putExtra("outputY", 100);
            intent.putExtra("return-data", false);
            intent.putExtra("noFaceDetection", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imgurl)));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(intent, CROP_A_PICTURE);
        }
    }

    /**
     * Takes 20 pixels off each dimension, cuts a square of the smaller side (centred horizontally
     * when wider), and masks it into a circle. For a 120×100 bitmap: width 100 and height 80, clip
     * is 10, src is (10,0,90,80), and the output is an 80×80 circle with radius 40. A source 20
     * pixels or smaller in either dimension gives a non-positive size, which Bitmap.createBitmap
     * rejects.
     */
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth()-20;
        int height =bitmap.getHeight()-20;
        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        if (width <= height) {
            roundPx = width / 2;
            top = 0;
            bottom = width;
            left = 0;
            right = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;
            // Integer division happens before the float conversion, so an odd difference loses
            // half a pixel. For example, (101-80)/2 gives 10.
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // A round rect whose radius is half its side is a circle. SRC_IN then keeps the bitmap's
        // pixels only where that circle was drawn.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    /**
     * Replaces the displayed name with the broadcast's "name" extra. It does not write
     * preferences, so the cached name is not changed here.
     */
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("AAA", "进入MyReceiver-------------1111111111111111111");
            String name = intent.getStringExtra("name");
            etName.setText(name);
        }
    }
    /**
     * Sends "token", "nickname" (the name argument) and "avatar" in the request body.
     */
    public void ModifyInformation(String userToken, String name, byte[] avatar) {
        // The avatar bytes become a String using the platform default charset before going into
        // the JSON map.
        String photo=new String(avatar);
        RequestParams params = new RequestParams();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("token", userToken);
        map.put("nickname", name);
        map.put("avatar", photo);
        org.apache.http.entity.StringEntity entity = Data2Json.DataToJson(map);
        params.setBodyEntity(entity);
        String url = Const.APP_SERVER_DOMAIN + "/v1/app/ModifyUserInfo";
        // The HttpUtils client is created with a 10000 ms timeout.
        com.lidroid.xutils.HttpUtils utils = new com.lidroid.xutils.HttpUtils(10000);
        Log.i("Device2", "ModifyInformation(更新头像) data:" + map);
        Log.i("Device2", "url:" + url);
        utils.send(com.lidroid.xutils.http.client.HttpRequest.HttpMethod.POST, url, params, new com.lidroid.xutils.http.callback.RequestCallBack<String>() {

            @Override
            public void onSuccess(com.lidroid.xutils.http.ResponseInfo<String> responseInfo) {

                Log.i("Device2", "ModifyInformation(更新头像成功):" + responseInfo.result);

                try {
                    JSONObject jsObject = new JSONObject(responseInfo.result);
                    int ret = jsObject.getInt("ret");
                    // getActivity is checked because the fragment may be detached by the time the
                    // reply arrives. A missing or malformed "ret" raises JSONException, which is
                    // printed, and no toast is shown.
                    if( ret==0 && getActivity()!=null ){
                        Toast.makeText(getActivity(), "上传成功", Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(com.lidroid.xutils.exception.HttpException e, String s) {
                // A failed upload is only logged. The new avatar stays shown and saved locally.
                Log.i("Device2", "ModifyInformation fail(更新头像失败):" + s);
            }
        });
    }
    /**
     * Called when a fragment transaction shows or hides this fragment. On show it reloads the name
     * and avatar, since they may have changed elsewhere. An empty or missing cached name falls
     * back to mAccount.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(!hidden){
            String name= prefs.getString("UserName" + prefs.getString("pref_app_account", ""),"");
            if(name.equals("")){
                etName.setText(mAccount);
            }
            else{
                etName.setText(name);
            }
            Bitmap bitmap=getThrumbnail();
            if(bitmap!=null) {
                ib_head.setImageBitmap(bitmap);
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate on the same activity.
        getActivity().unregisterReceiver(receiver);
    }
    /**
     * Posts the stored token to GetUserInfo. On ret 0 it reads "nickname" and "avatar" from the
     * "tasks" object, caches the name under "UserName"+mAccount, shows the decoded avatar and
     * writes it to the per-account file so getThrumbnail finds it next time.
     */
    public void getUserProfile() {
        RequestParams params = new RequestParams();
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("token", prefs.getString("pref_app_token", ""));
        org.apache.http.entity.StringEntity entity = Data2Json.DataToJson(map);
        params.setBodyEntity(entity);
        String url = Const.APP_SERVER_DOMAIN + "/v1/app/GetUserInfo";
        // The file path is fixed here from the account at send time, before the request goes out.
        String imgurl=Environment.getExternalStorageDirectory().getAbsolutePath()+"/MiGuThrumb/"+Const.FILE_THRUMBNAIL+"/"+prefs.getString("pref_app_account", "")+"_Thrumbnail.jpg";
        com.lidroid.xutils.HttpUtils utils = new com.lidroid.xutils.HttpUtils(10000);
        Log.i("Device2", "getPicture data:" + map);
        Log.i("Device2", "url:" + url);

        utils.send(com.lidroid.xutils.http.client.HttpRequest.HttpMethod.POST, url, params, new com.lidroid.xutils.http.callback.RequestCallBack<String>() {

            @Override
            public void onSuccess(com.lidroid.xutils.http.ResponseInfo<String> responseInfo) {

                Log.i("Device2", "getUserProfile(获取用户信息成功):" + responseInfo.result);
                try {
                    JSONObject jsObject= new JSONObject(responseInfo.result);
                    int ret=jsObject.getInt("ret");
                    if(ret==0){
                        // Each getJSONObject and getString call throws JSONException when its key
                        // is missing, which skips the remaining steps. The nickname is set and
                        // cached before the avatar is read, so a reply without an avatar still
                        // updates the name.
                        JSONObject object=jsObject.getJSONObject("tasks");
                        String nickname=object.getString("nickname");
                        etName.setText(nickname);
                        // Caches exactly the text now displayed, which is the server nickname.
                        prefs.edit().putString("UserName"+mAccount,etName.getText().toString()).commit();
                        String photo=object.getString("avatar");
                        byte[] avatar=Bitmap2ByteArray.decode(photo);
                        // BitmapFactory returns null for bytes it cannot decode, and passing null
                        // to setImageBitmap clears the head image.
                        Bitmap bitmap_hand= BitmapFactory.decodeByteArray(avatar,0,avatar.length);
                        ib_head.setImageBitmap(bitmap_hand);
                       saveToImgByStr(photo, imgurl);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(com.lidroid.xutils.exception.HttpException e, String s) {
                Log.i("Device2", "getUserProfile(获取用户信息失败):" + s + "   |||   " + e);
            }
        });
    }
    /**
     * Writes the picture bytes of the Base64 string to imgPath in 1024-byte chunks.
     * Returns 0 only when an exception occurs, and returns 1 both on success and when the string
     * is null or empty, in which case nothing is written.
     */
    private int saveToImgByStr(String imgStr, String imgPath){
        int stateInt = 1;
        if(imgStr != null && imgStr.length() > 0){  // 图像数据不为空
            try {
                byte[] imgByte = Bitmap2ByteArray.decode(imgStr);
                InputStream in = new ByteArrayInputStream(imgByte);
                File file=new File(imgPath);
                FileOutputStream fos=new FileOutputStream(file);
                byte[] b = new byte[1024];
                int nRead;
                // read returns -1 at the end of the buffer, so each pass copies up to 1024 bytes
                // and the last pass copies the remainder.
                while((nRead=in.read(b))!= -1){
                    fos.write(b, 0, nRead);
                }
                fos.flush();
                fos.close();
                in.close();
            } catch (Exception e) {
                stateInt = 0;
                e.printStackTrace();
            }
        }
        return stateInt;
    }
    /**
     * Callback for passing interaction events from this fragment to its host.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Implemented by the host to receive the URI that onButtonPressed forwards.
         */
        public void onFragmentInteraction(Uri uri);
    }

}
