/*
 * Signs a user in with a phone number and an SMS verification code. The get-code button checks
 * that the phone field is not blank, locks itself for a countdown and requests a code. The sign-in
 * button checks both fields, sends the login request and shows a progress dialog that the user
 * cannot cancel. The login callback closes the dialog and branches on the returned code. On
 * success it stores the session fields through CommonUtil, broadcasts the result and closes the
 * screen; other codes show a toast. The countdown is a Handler that posts itself once a second,
 * with msg.what holding the seconds left.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.entity.LoginRes;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.UserInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;

/**
 * 短信验证码登录
 */
public class SignInActivity extends BSActivity {
	private Context mContext;
	private EditText mPhoneNumberEditText;
	private EditText mVerificationCodeEditText;
	private Button mGetVerificationCodeButton;
	private Button mSignInButton;
	private SweetAlertDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// initView runs next and builds the dialog and the listeners' context from mContext, so it
		// must be set first.
		mContext=this;
		setContentView(R.layout.activity_signin);
		initView();
	}

	private void initView(){
		initTitleView();
		initDialog();
		mPhoneNumberEditText=(EditText)findViewById(R.id.phone_number_edittext);
		mVerificationCodeEditText=(EditText)findViewById(R.id.verify_code_edittext);
		mGetVerificationCodeButton=(Button)findViewById(R.id.get_verify_code_button);
		mGetVerificationCodeButton.setOnClickListener(mGetVerificationCodeListener);
		mSignInButton=(Button)findViewById(R.id.sign_in_button);
		mSignInButton.setOnClickListener(mSignInListener);
	}

	private void initTitleView(){
		TextView textView=(TextView)findViewById(R.id.text);
		textView.setText(getResources().getString(R.string.sms_sign_in));

		ImageView leftImageView=(ImageView)findViewById(R.id.left_icon);
		leftImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 获取验证码
	 */
	private OnClickListener mGetVerificationCodeListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Because of trim, a phone field that holds only spaces counts as empty and shows the
			// hint.
			String phoneNumber=mPhoneNumberEditText.getText().toString().trim();
			if(phoneNumber==null||phoneNumber.equalsIgnoreCase("")){
				Toast.makeText(mContext,getString(R.string.signin_input_phone_number_hint), Toast.LENGTH_LONG).show();
			}else{
				// The button is locked before the request goes out. The callback never unlocks it,
				// so the lock lasts the whole countdown even when sending fails.
				disableGetVerifyCode();
				UserInterfaces userInterfaces=new UserInterfaces(mContext);
				userInterfaces.setOnRequestFinishedListener(mGetVerificationCodeCallback);
				userInterfaces.getSMSCodeV2(phoneNumber, true);
			}
		}
	};
	/**
	 * 验证码方式用户登录
	 */
	private OnClickListener mSignInListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			String phoneNumber=mPhoneNumberEditText.getText().toString().trim();
			if(phoneNumber==null||phoneNumber.equalsIgnoreCase("")){
				Toast.makeText(mContext,getString(R.string.signin_input_phone_number_hint), Toast.LENGTH_LONG).show();
			}else{
				String verifyCode=mVerificationCodeEditText.getText().toString().trim();
				if(verifyCode==null||verifyCode.equalsIgnoreCase("")){
					Toast.makeText(mContext,getString(R.string.signin_input_verify_code_hint), Toast.LENGTH_LONG).show();
				}else{
					UserInterfaces userInterfaces=new UserInterfaces(mContext);
					userInterfaces.setOnRequestFinishedListener(mSignInCallback);
					userInterfaces.loginV2(phoneNumber, verifyCode, null);
					// The dialog is shown after the request is sent and is dismissed only by
					// mSignInCallback.
					showLoadingDialog();
				}
			}
		}
	};
	private IServerInterfaceCallBack mSignInCallback=new IServerInterfaceCallBack() {
		@Override
		public void onRequestFinished(Object object, String errorCode) {
			dismissLoadingDialog();
			// errorCode is parsed as a decimal integer to pick the branch. object is cast to
			// LoginRes only in the OK branch.
			switch (Integer.valueOf(errorCode)) {
				case CommonUtil.RESULT_CODE_OK:
					LoginRes loginRes = (LoginRes) object;
					CommonUtil.setPhone(mContext, loginRes.getPhone());
					CommonUtil.setUserId(mContext, loginRes.getUserID());
					CommonUtil.setAuthSign(mContext, loginRes.getAuthSign());
					CommonUtil.setNick(mContext, loginRes.getNick());
					CommonUtil.saveUserInfo(mContext, loginRes.getUserInfo());
					// 发送短信登录成功的广播
					Intent intent = new Intent("SIGN_IN_SMS_SUCCESS_ACTION");
					intent.putExtra("TAG_HAS_PASSWORD", loginRes.getHasPassword());
					// Only receivers that hold CommonUtil.BROADCAST_PERMISSION get this intent.
					// The extra tells them whether the account already has a password.
					sendBroadcast(intent, CommonUtil.BROADCAST_PERMISSION);
					finish();
					break;
				case CommonUtil.RESULT_CODE_SMS_INVALID_VERIFICATION_CODE:
					Toast.makeText(mContext, R.string.status_message_603, Toast.LENGTH_LONG).show();
					break;
				case CommonUtil.RESULT_CODE_USER_NO_EXIST:
					Toast.makeText(mContext, R.string.status_message_902, Toast.LENGTH_LONG).show();
					break;
				default:
					Toast.makeText(mContext, R.string.status_message_other, Toast.LENGTH_LONG).show();
					break;
			}
		}
	};
	private IServerInterfaceCallBack mGetVerificationCodeCallback=new IServerInterfaceCallBack() {
		@Override
		public void onRequestFinished(Object object, String errorCode) {
			switch (Integer.valueOf(errorCode)) {
				case CommonUtil.RESULT_CODE_OK:
					// Nothing is done on success, because the countdown was already started when
					// the button was pressed.
					break;
				case CommonUtil.RESULT_CODE_SMS_SEND_TOO_FREQUENT:
					Toast.makeText(mContext, R.string.status_message_601, Toast.LENGTH_LONG).show();
					break;
				case CommonUtil.RESULT_CODE_SMS_SEND_FAIL:
					Toast.makeText(mContext, R.string.status_message_602, Toast.LENGTH_LONG).show();
					break;
				case CommonUtil.RESULT_CODE_USER_NO_EXIST:
					Toast.makeText(mContext, R.string.status_message_902, Toast.LENGTH_LONG).show();
					break;
				case CommonUtil.RESULT_CODE_SMS_INVALID_PHONENUMER:
					Toast.makeText(mContext, R.string.status_message_127, Toast.LENGTH_LONG).show();
					break;
				default:
					Toast.makeText(mContext, R.string.status_message_other, Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	private void initDialog() {
		mLoadingDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
		mLoadingDialog.getProgressHelper().setBarColor(
				Color.parseColor(this.getResources().getString(R.string.app_blue_color)));
		mLoadingDialog.setTitleText(this.getResources().getString(R.string.dialog_message_signin));
		// Back cannot close the dialog, so it stays up until the login callback dismisses it.
		mLoadingDialog.setCancelable(false);
	}
	private void showLoadingDialog() {
		mLoadingDialog.show();
	}
	private void dismissLoadingDialog() {
		mLoadingDialog.dismiss();
	}

	/**
	 * 倒计时,msg.what为剩余秒数
	 */
	private Handler mCountDownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message re-posts itself one second later with one less. For example, with a
			// block time of 60 the button reads 60, then 59 and so on. Message 0 restores the
			// label and makes the button clickable again.
			int timeNumber = msg.what;
			if (timeNumber > 0) {
				String text = Integer.toString(timeNumber) + getString(R.string.block_string_end);
				mGetVerificationCodeButton.setText(text);
				sendEmptyMessageDelayed(timeNumber - 1, 1000);
			} else {
				mGetVerificationCodeButton.setText(R.string.getcode);
				mGetVerificationCodeButton.setClickable(true);
			}
		}
	};

	private void disableGetVerifyCode() {
		mGetVerificationCodeButton.setClickable(false);
		// The first value is shown at once, and the first message is posted for one second later
		// with one less, so the Handler takes over the following ticks.
		String text = Integer.toString(CommonUtil.VERIFY_CODE_BLOCK_TIME) + getString(R.string.block_string_end);
		mGetVerificationCodeButton.setText(text);
		mCountDownHandler.sendEmptyMessageDelayed(CommonUtil.VERIFY_CODE_BLOCK_TIME - 1, 1000);
	}
}
