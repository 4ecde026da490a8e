/*
 * Password sign-in screen: it checks the phone and password fields, sends them to the server
 * through UserInterfaces, and on success stores the returned identity through CommonUtil,
 * broadcasts a success action and closes itself. A receiver registered in initData and
 * unregistered in onDestroy also closes the screen when SMS sign-in or sign-up succeeds on another
 * screen. A progress dialog that the user cannot cancel is shown while the request is pending, and
 * the request callback dismisses it. Back must be pressed twice within two seconds to leave, and
 * leaving that way broadcasts a destroy action.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.entity.LoginRes;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.UserInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;

public class SignInNewActivity extends BSActivity {
	private Context mContext;
	private InputMethodManager mInputMethodManager;
	private IntentFilter mIntentFilter;
	private LinearLayout mSignInLayout;
	private EditText mPhoneNumberEditText;
	private EditText mPasswordEditText;
	private TextView mForgetPasswordTextView;
	private TextView mSmsSignInTextView;
	private ImageView mShowPasswordImageView;
	private Button mSignInButton;
	private Button mSignUpButton;
	/**
	 * Time of the last back-press prompt in milliseconds; starting at zero means the first press
	 * always prompts, because the current time minus zero is far above 2000.
	 */
	private long mExitTime = 0;
	/**
	 * Mirrors the password field's current input type; only mShowPasswordListener changes it, so
	 * both must be kept in step.
	 */
	private boolean mIsPasswordVisible=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, otherwise Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext=this;
		setContentView(R.layout.activity_signin_new);
        // initData registers mReceiver, so onDestroy's unregisterReceiver depends on this call
        // having run.
        initData();
        initView();
	}
	
	private void initData(){
		mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mIntentFilter=new IntentFilter();
		mIntentFilter.addAction("SIGN_IN_SMS_SUCCESS_ACTION");
		mIntentFilter.addAction("SING_UP_SUCCESS_ACTION");
		// Only senders holding CommonUtil.BROADCAST_PERMISSION can reach mReceiver; the same
		// permission guards the broadcasts this screen sends.
		registerReceiver(mReceiver, mIntentFilter, CommonUtil.BROADCAST_PERMISSION, null);
	}
	
	private void initView(){
		// The dialog is built first so mLoadingDialog exists before any sign-in click can call
		// showLoadingDialog.
		initDialog();
		mSignInLayout=(LinearLayout)findViewById(R.id.signin_layout);
		mSignInLayout.setOnTouchListener(mLayoutTouchListener);
		mPhoneNumberEditText=(EditText)findViewById(R.id.phone_number_edittext);
		mPasswordEditText=(EditText)findViewById(R.id.password_edittext);
		
		mShowPasswordImageView=(ImageView)findViewById(R.id.show_password_imageview);
		mShowPasswordImageView.setOnClickListener(mShowPasswordListener);
		
		mForgetPasswordTextView=(TextView)findViewById(R.id.forget_password_textview);
		mForgetPasswordTextView.setOnClickListener(mForgetPasswordListener);
		mSmsSignInTextView=(TextView)findViewById(R.id.sms_signup_textview);
		mSmsSignInTextView.setOnClickListener(mSmsSignInListener);
		
		mSignInButton=(Button)findViewById(R.id.sign_in_button);
		mSignInButton.setOnClickListener(mSignInListener);
		mSignUpButton=(Button)findViewById(R.id.sign_up_button);
		mSignUpButton.setOnClickListener(mSignUpListener);
	}
	
	private OnTouchListener mLayoutTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touching the background hides the keyboard; returning true consumes the touch.
			if (mInputMethodManager.isActive()) {
				mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			return true;
		}
	};
	/**
	 * 显示或隐藏密码
	 */
	private OnClickListener mShowPasswordListener= new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mIsPasswordVisible){
				mIsPasswordVisible=false;
				mShowPasswordImageView.setImageResource(R.drawable.password_show);
				// Going back to the text class with the password variation masks the characters
				// again.
				mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
			}else{
				mIsPasswordVisible=true;
				mShowPasswordImageView.setImageResource(R.drawable.password_hide);
				// The visible-password variation shows the typed characters in plain text.
				mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}
	};
	/**
	 * 进入找回密码界面
	 */
	private OnClickListener mForgetPasswordListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(mContext, ResetPasswordActivity.class);
			startActivity(intent);
		}
	};
	/**
	 * 进入短信验证登录界面
	 */
	private OnClickListener mSmsSignInListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(mContext, SignInActivity.class);
			startActivity(intent);
		}
	};
	/**
	 * 密码方式用户登录
	 */
	private OnClickListener mSignInListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The keyboard is hidden before validation so toasts and the dialog are not covered.
			mInputMethodManager.hideSoftInputFromWindow(SignInNewActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			String phoneNumber=mPhoneNumberEditText.getText().toString().trim();
			// The text is trimmed, so whitespace only counts as empty: "   " becomes "" and shows
			// the phone hint without sending a request. The phone is checked before the password,
			// so at most one hint appears.
			if(phoneNumber==null||phoneNumber.equalsIgnoreCase("")){
				Toast.makeText(mContext,getString(R.string.signin_input_phone_number_hint), Toast.LENGTH_LONG).show();
			}else{
				String password=mPasswordEditText.getText().toString().trim();
				if(password==null||password.equalsIgnoreCase("")){
					Toast.makeText(mContext,getString(R.string.signin_input_password_hint), Toast.LENGTH_LONG).show();
				}else{
					UserInterfaces userInterfaces=new UserInterfaces(mContext);
					userInterfaces.setOnRequestFinishedListener(mSignInCallback);
					// The call reports back through mSignInCallback, and the dialog is shown
					// straight after the request starts.
					userInterfaces.loginV2(phoneNumber, null, password);
					showLoadingDialog();
				}
			}
		}
	};
	/**
	 * 注册新手机号码
	 */
	private OnClickListener mSignUpListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(mContext, SignUpActivity.class);
			startActivity(intent);
		}
	};
	private IServerInterfaceCallBack mSignInCallback=new IServerInterfaceCallBack() {
		@Override
		public void onRequestFinished(Object object, String errorCode) {
			// The dialog is dismissed first so every outcome, success or error, closes it.
			dismissLoadingDialog();
			// errorCode is parsed as an int, so a non-numeric code throws NumberFormatException;
			// each known code gets its own toast and any other code falls to default.
			switch (Integer.valueOf(errorCode)) {
				case CommonUtil.RESULT_CODE_OK:
					// The result object is cast only on the success path.
					LoginRes loginRes = (LoginRes) object;
					CommonUtil.setPhone(mContext, loginRes.getPhone());
					CommonUtil.setUserId(mContext, loginRes.getUserID());
					CommonUtil.setAuthSign(mContext, loginRes.getAuthSign());
					CommonUtil.setNick(mContext, loginRes.getNick());
					CommonUtil.saveUserInfo(mContext, loginRes.getUserInfo());
					// 发送密码登录成功的广播
					Intent intent = new Intent("SING_IN_PASSWORD_SUCCESS_ACTION");
					sendBroadcast(intent, CommonUtil.BROADCAST_PERMISSION);
					// finish comes after the broadcast, so listeners learn of the sign-in before
					// this screen closes.
					finish();
					break;
				case CommonUtil.RESULT_CODE_USER_NO_EXIST:
					Toast.makeText(mContext, R.string.status_message_902, Toast.LENGTH_LONG).show();
					break;
				case CommonUtil.RESULT_CODE_WRONG_PASSWORD:
					Toast.makeText(mContext, R.string.status_message_923, Toast.LENGTH_LONG).show();
					break;
				case CommonUtil.RESULT_CODE_NEED_SET_PASSWORD:
					Toast.makeText(mContext, R.string.status_message_924, Toast.LENGTH_LONG).show();
					break;
				default:
					Toast.makeText(mContext, R.string.status_message_other, Toast.LENGTH_LONG).show();
					break;
			}
		}
	};
	/**
	 * 通过该监听,关闭该界面
	 */
	private BroadcastReceiver mReceiver =new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// Either action closes this screen; the match ignores case.
			if("SIGN_IN_SMS_SUCCESS_ACTION".equalsIgnoreCase(action)){
				finish();
			}else if("SING_UP_SUCCESS_ACTION".equalsIgnoreCase(action)){
				finish();
			}
		}
	};
	private SweetAlertDialog mLoadingDialog;
	private void initDialog() {
		mLoadingDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
		mLoadingDialog.getProgressHelper().setBarColor(
				Color.parseColor(this.getResources().getString(R.string.app_blue_color)));
		mLoadingDialog.setTitleText(this.getResources().getString(R.string.dialog_message_signin));
		// Not cancelable, so the user cannot close it while a request is pending; only
		// dismissLoadingDialog does.
		mLoadingDialog.setCancelable(false);
	}
	private void showLoadingDialog() {
		mLoadingDialog.show();
	}
	private void dismissLoadingDialog() {
		mLoadingDialog.dismiss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Images are released before the receiver is removed and the superclass tears the activity
		// down.
		releaseAllImageViews();
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	/**
	 * 样式相关的控件,在此释放
	 */
	private void releaseAllImageViews() {
		mShowPasswordImageView=(ImageView)findViewById(R.id.show_password_imageview);
		releaseImageView(mShowPasswordImageView);
		releaseImageView((ImageView)findViewById(R.id.signin_icon_logo));
		releaseImageView((ImageView)findViewById(R.id.signin_text_logo));
		releaseImageView((ImageView)findViewById(R.id.phone_icon));
		releaseImageView((ImageView)findViewById(R.id.password_icon));
	}

	private void releaseImageView(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if (drawable != null) {
			// Clearing the callback stops the drawable from keeping a reference to the view; the
			// image and background are then removed as well.
			drawable.setCallback(null);
		}
		imageView.setImageDrawable(null);
		imageView.setBackgroundResource(0);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		// Only the back key-up is consumed here; the back key-down and every other key still go to
		// the superclass, so the default back handling does not finish the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// Example: mExitTime 0 and a press at 10000 gives 10000 > 2000, so a toast shows and
			// mExitTime becomes 10000; a press at 11500 gives 1500, so the screen broadcasts and
			// finishes; a press at 12500 would prompt again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, this.getResources().getString(R.string.signout_prompt), Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				// 发送密码登录界面销毁的广播
				Intent intent = new Intent("SING_IN_PASSWORD_DESTROY_ACTION");
				sendBroadcast(intent, CommonUtil.BROADCAST_PERMISSION);
				finish();
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
}
