/*
 * Resets a forgotten password from a phone number, an SMS verification code and a new password.
 * The get-code button checks only that the phone field is non-empty, starts a one-second countdown
 * that keeps the button unclickable, and sends the SMS request; its callback maps the server's
 * result code to a warning toast. The reset button checks the password, then the phone number,
 * then the code, and stops at the first failed check with one warning toast; when all pass it
 * sends the reset request and shows a non-cancelable progress dialog until the callback arrives.
 * On success, dismissing the success toast finishes the screen.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.UserInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;
import com.twigcodes.ui.supertoasts.SuperToast;
import com.twigcodes.ui.supertoasts.util.OnDismissWrapper;

public class ResetPasswordActivity extends BSActivity {
    private Context mContext;
    private EditText mResetPasswordEditText;
    private EditText mPhoneNumberEditText;
    private EditText mVerificationCodeEditText;
    private Button mGetVerificationCodeButton;
    private ImageView mShowPasswordImageView;
    private RelativeLayout mResetPasswordLayout;
    private Button mResetPasswordButton;
    private InputMethodManager mInputMethodManager;
    private SweetAlertDialog mLoadingDialog;
    /**
     * Tracks which of the two input modes the password field is in; only the show-password
     * listener reads or changes it, and it starts hidden to match the layout's masked field.
     */
    private boolean mIsPasswordVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        this.setContentView(R.layout.activity_resetpassword);
        initData();
        initView();
    }

    private void initData() {
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void initView() {
        initTitleView();
        // Builds the progress dialog once here, so the reset listener can show it and the reset
        // callback can dismiss the same instance.
        initDialog();
        mResetPasswordLayout = (RelativeLayout)findViewById(R.id.resetpassword_layout);
        // A touch anywhere on the background layout goes to this listener, which closes the
        // keyboard.
        mResetPasswordLayout.setOnTouchListener(mLayoutTouchListener);
        mResetPasswordEditText = (EditText)findViewById(R.id.resetpassword_edittext);
        mPhoneNumberEditText = (EditText)findViewById(R.id.phone_number_edittext);
        mVerificationCodeEditText = (EditText)findViewById(R.id.verify_code_edittext);
        mShowPasswordImageView = (ImageView)findViewById(R.id.show_password_imageview);
        mShowPasswordImageView.setOnClickListener(mShowPasswordListener);
        mGetVerificationCodeButton = (Button)findViewById(R.id.get_verify_code_button);
        mGetVerificationCodeButton.setOnClickListener(mGetVerificationCodeListener);
        mResetPasswordButton = (Button)findViewById(R.id.resetpassword_button);
        mResetPasswordButton.setOnClickListener(mResetPasswordListener);
    }

    private void initTitleView() {
        TextView textView = (TextView) findViewById(R.id.text);
        textView.setText(getResources().getString(R.string.resetpassword_page_title));

        ImageView leftImageView = (ImageView) findViewById(R.id.left_icon);
        leftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initDialog() {
        mLoadingDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        mLoadingDialog.getProgressHelper().setBarColor(Color.parseColor(getResources().getString(R.string.app_blue_color)));
        mLoadingDialog.setTitleText(getResources().getString(R.string.dialog_message_resetpassword));
        mLoadingDialog.setCancelable(false);
    }

    private void showLoadingDialog() {
        mLoadingDialog.show();
    }

    private void dismissLoadingDialog() {
        mLoadingDialog.dismiss();
    }

    private View.OnTouchListener mLayoutTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mInputMethodManager.isActive()) {
                // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with the forced flag; the
                // token comes from the touched view's window.
                mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // Returning true consumes the touch, so the background layout handles no further
            // events from it.
            return true;
        }
    };

    private View.OnClickListener mShowPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The icon swaps with the mode, so a tap on the hide icon masks the text again and a
            // tap on the show icon reveals it.
            if (mIsPasswordVisible) {
                mIsPasswordVisible = false;
                mShowPasswordImageView.setImageResource(R.drawable.password_show);
                mResetPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                mIsPasswordVisible = true;
                mShowPasswordImageView.setImageResource(R.drawable.password_hide);
                mResetPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        }
    };

    private View.OnClickListener mGetVerificationCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the reset path, this text is not trimmed, so a field holding only spaces
            // passes the check below.
            String phoneNumber = mPhoneNumberEditText.getEditableText().toString();
            if (phoneNumber != null && !phoneNumber.equalsIgnoreCase("")) {
                // The countdown starts before the request is sent and runs to the end whatever the
                // server answers, because no callback case stops it.
                disableGetVerifyCode();

                // A fresh request object is made for each tap, so its listener is only the
                // get-code callback.
                UserInterfaces mUserInterfaces = new UserInterfaces(mContext);
                mUserInterfaces.setOnRequestFinishedListener(mGetVerificationCodeCallback);
                mUserInterfaces.getSMSCodeV2(phoneNumber, true);
            } else {
                SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                        R.string.resetpassword_input_phone_number_hint,
                        SuperToastUtil.WarningToast,
                        2750,
                        null);
            }
        }
    };

    private View.OnClickListener mResetPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run password, then phone, then code; for a 5-character password with an empty
            // phone field, only the length warning appears.
            String password = mResetPasswordEditText.getEditableText().toString().trim();
            if (password != null && !password.equalsIgnoreCase("")) {
                // Trimmed, as sign-up and sign-in trim it, so the password set here signs in. The
                // password must be 6 to 12 characters inclusive.
                if ((password.length() >= 6) && (password.length() <= 12)) {
                    String phoneNumber = mPhoneNumberEditText.getText().toString().trim();
                    if (phoneNumber != null && !phoneNumber.equalsIgnoreCase("")) {
                        String verifyCode = mVerificationCodeEditText.getText().toString().trim();
                        if (verifyCode != null && !verifyCode.equalsIgnoreCase("")) {
                            UserInterfaces mUserInterfaces = new UserInterfaces(mContext);
                            mUserInterfaces.setOnRequestFinishedListener(mResetPasswordCodeCallback);
                            mUserInterfaces.resetPasswordV2(phoneNumber, verifyCode, password);
                            // The dialog is non-cancelable, so it stays until the reset callback
                            // dismisses it on any result code.
                            showLoadingDialog();
                        } else {
                            SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                                    R.string.resetpassword_input_verify_code_hint,
                                    SuperToastUtil.WarningToast,
                                    2750,
                                    null);
                        }
                    } else {
                        SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                                R.string.resetpassword_input_phone_number_hint,
                                SuperToastUtil.WarningToast,
                                2750,
                                null);
                    }
                } else {
                    SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                            R.string.resetpassword_password_length_no_match,
                            SuperToastUtil.WarningToast,
                            2750,
                            null);
                }
            } else {
                SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                        R.string.resetpassword_input_password_hint,
                        SuperToastUtil.WarningToast,
                        2750,
                        null);
            }
        }
    };

    /**
     * Only errInfo is read, parsed as an integer result code; the result object is ignored. Known
     * codes get their own message, and any other code gets the generic failure toast.
     */
    private IServerInterfaceCallBack mResetPasswordCodeCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object result, String errInfo) {
            // Dismisses first so the dialog is gone before any toast, on every path through the
            // switch.
            dismissLoadingDialog();

            switch (Integer.valueOf(errInfo)) {
                case CommonUtil.RESULT_CODE_OK:
                    SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                            R.string.resetpassword_setpassword_success,
                            SuperToastUtil.InformationToast,
                            2750,
                            new OnDismissWrapper(null, onDismissListener));
                    break;
                case CommonUtil.RESULT_CODE_SMS_INVALID_VERIFICATION_CODE:
                    SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                            R.string.status_message_603,
                            SuperToastUtil.WarningToast,
                            2750,
                            null);
                    break;
                case CommonUtil.RESULT_CODE_USER_NO_EXIST:
                    SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                            R.string.status_message_902, SuperToastUtil.WarningToast,
                            2750,
                            null);
                    break;
                default:
                    SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                            R.string.status_message_resetpassword_fail,
                            SuperToastUtil.WarningToast,
                            2750,
                            null);
                    break;
            }
        }
    };

    private IServerInterfaceCallBack mGetVerificationCodeCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object result, String errInfo) {
            switch (Integer.valueOf(errInfo)) {
                // Success shows nothing, since the button already shows the countdown as feedback.
                case CommonUtil.RESULT_CODE_OK:
                    break;
                case CommonUtil.RESULT_CODE_SMS_SEND_TOO_FREQUENT:
                    SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                            R.string.status_message_601,
                            SuperToastUtil.WarningToast,
                            2750,
                            null);
                    break;
                case CommonUtil.RESULT_CODE_SMS_SEND_FAIL:
                    SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                            R.string.status_message_602, SuperToastUtil.WarningToast,
                            2750,
                            null);
                    break;
                case CommonUtil.RESULT_CODE_USER_NO_EXIST:
                    SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                            R.string.status_message_902, SuperToastUtil.WarningToast,
                            2750,
                            null);
                    break;
                case CommonUtil.RESULT_CODE_SMS_INVALID_PHONENUMER:
                    SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                            R.string.status_message_127,
                            SuperToastUtil.WarningToast,
                            2750,
                            null);
                    break;
                // Codes not listed above, including a user-not-found from the get-code request,
                // fall through to the generic message.
                default:
                    SuperToastUtil.showSuperCardToast(ResetPasswordActivity.this,
                            R.string.status_message_other,
                            SuperToastUtil.WarningToast,
                            2750,
                            null);
                    break;
            }
        }
    };

    /**
     * Package-private and shared by reference with the success toast; finishing here returns to
     * whatever screen opened this one.
     */
    SuperToast.OnDismissListener onDismissListener = new SuperToast.OnDismissListener() {
        @Override
        public void onDismiss(View view) {
            finish();
        }
    };

    /**
     * Each message's what field holds the seconds still to show; for a block time of 60,
     * disableGetVerifyCode shows 60 and queues 59, then each second shows one less until a 0
     * arrives 60 seconds in and restores the button.
     */
    private Handler mCountDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int timeNumber = msg.what;
            if (timeNumber > 0) {
                String text = Integer.toString(timeNumber) + getString(R.string.block_string_end);
                mGetVerificationCodeButton.setText(text);
                // Decrementing msg.what only computes the next count; sendEmptyMessageDelayed
                // builds a new message carrying that value.
                msg.what -= 1;
                sendEmptyMessageDelayed(msg.what, 1000);
            } else {
                // Reached when the count hits zero, which ends the chain since no further message
                // is queued.
                mGetVerificationCodeButton.setText(R.string.getcode);
                mGetVerificationCodeButton.setClickable(true);
            }
        }
    };

    /**
     * Shows the full block time at once, then queues the next lower count, so the handler never
     * repeats the first number.
     */
    private void disableGetVerifyCode() {
        mGetVerificationCodeButton.setClickable(false);
        String text = Integer.toString(CommonUtil.VERIFY_CODE_BLOCK_TIME) + getString(R.string.block_string_end);
        mGetVerificationCodeButton.setText(text);
        mCountDownHandler.sendEmptyMessageDelayed(CommonUtil.VERIFY_CODE_BLOCK_TIME - 1, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown stops with the screen.
        mCountDownHandler.removeCallbacksAndMessages(null);
    }
}
