/*
 * Sets a new password for the current account from a single field, with the same trimmed
 * 6-to-12-character rule as the other password screens. A valid password is sent to the server
 * while a non-cancelable progress dialog is shown; the callback dismisses it and reports the
 * result with a toast. On success it broadcasts an app action guarded by a permission and finishes
 * the screen once the success toast is dismissed. The back key and the title's left icon do not
 * close it, so success is the only way out in this code.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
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

public class SetPasswordActivity extends BSActivity {
    private Context mContext;
    private EditText mSetPasswordEditText;
    private ImageView mShowPasswordImageView;
    private RelativeLayout mSetPasswordLayout;
    private Button mSetPasswordButton;
    private InputMethodManager mInputMethodManager;
    private SweetAlertDialog mLoadingDialog;
    private boolean mIsPasswordVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        this.setContentView(R.layout.activity_setpassword);
        initData();
        initView();
    }

    private void initData() {
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void initView() {
        initTitleView();
        initDialog();
        mSetPasswordLayout = (RelativeLayout)findViewById(R.id.setpassword_layout);
        mSetPasswordLayout.setOnTouchListener(mLayoutTouchListener);
        mSetPasswordEditText = (EditText)findViewById(R.id.setpassword_edittext);
        mShowPasswordImageView = (ImageView)findViewById(R.id.show_password_imageview);
        mShowPasswordImageView.setOnClickListener(mShowPasswordListener);
        mSetPasswordButton = (Button)findViewById(R.id.setpassword_button);
        mSetPasswordButton.setOnClickListener(mSetPasswordListener);
    }

    private void initTitleView() {
        TextView textView = (TextView) findViewById(R.id.text);
        textView.setText(getResources().getString(R.string.setpassword_page_title));

        ImageView leftImageView = (ImageView) findViewById(R.id.left_icon);
        // The left title icon gets no click listener here, unlike on the reset screen, so it
        // offers no way back.
        leftImageView.setBackground(null);
    }

    private void initDialog() {
        mLoadingDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        mLoadingDialog.getProgressHelper().setBarColor(Color.parseColor(getResources().getString(R.string.app_blue_color)));
        mLoadingDialog.setTitleText(getResources().getString(R.string.dialog_message_setpassword));
        mLoadingDialog.setCancelable(false);
    }

    private void showLoadingDialog() {
        mLoadingDialog.show();
    }

    private void dismissLoadingDialog() {
        mLoadingDialog.dismiss();
    }

    /**
     * Same keyboard-closing touch handling as on the reset screen; returning true consumes every
     * background touch.
     */
    private View.OnTouchListener mLayoutTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mInputMethodManager.isActive()) {
                mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            return true;
        }
    };

    private View.OnClickListener mShowPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The icon shown describes the next tap's action: the show icon while masked, the hide
            // icon while visible.
            if (mIsPasswordVisible) {
                mIsPasswordVisible = false;
                mShowPasswordImageView.setImageResource(R.drawable.password_show);
                mSetPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                mIsPasswordVisible = true;
                mShowPasswordImageView.setImageResource(R.drawable.password_hide);
                mSetPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        }
    };

    private View.OnClickListener mSetPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty check runs before the length check, so an empty or all-space entry gets the
            // enter-password hint rather than the length warning.
            String password = mSetPasswordEditText.getEditableText().toString().trim();
            if (password != null && !password.equalsIgnoreCase("")) {
                // Trimmed, as sign-up and sign-in trim it, so the password set here signs in. The
                // password must be 6 to 12 characters inclusive.
                if ((password.length() >= 6) && (password.length() <= 12)) {
                    // A new request object per valid tap, with this screen's callback as its only
                    // listener.
                    UserInterfaces mUserInterfaces = new UserInterfaces(mContext);
                    mUserInterfaces.setOnRequestFinishedListener(mSetPasswordCodeCallback);
                    mUserInterfaces.setPasswordV2(password);
                    // The dialog cannot be cancelled, so it stays until the set-password callback
                    // dismisses it.
                    showLoadingDialog();
                } else {
                    SuperToastUtil.showSuperCardToast(SetPasswordActivity.this,
                            R.string.setpassword_password_length_no_match,
                            SuperToastUtil.WarningToast,
                            2750,
                            null);
                }
            } else {
                SuperToastUtil.showSuperCardToast(SetPasswordActivity.this,
                        R.string.setpassword_input_password_hint,
                        SuperToastUtil.WarningToast,
                        2750,
                        null);
            }
        }
    };

    private IServerInterfaceCallBack mSetPasswordCodeCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object result, String errInfo) {
            // Dismissed on every result code, before any toast or broadcast.
            dismissLoadingDialog();

            // Only success is told apart; every other code shows the same failure message, and the
            // result object is unused.
            switch (Integer.valueOf(errInfo)) {
                case CommonUtil.RESULT_CODE_OK:
                    // Sent before the toast, so any of the app's receivers registered for this
                    // exact action string hears of success while this screen is still open.
                    Intent intent = new Intent("SET_PASSWORD_SUCCESS_ACTION");
                    // Receivers are reached only if they hold CommonUtil.BROADCAST_PERMISSION.
                    sendBroadcast(intent, CommonUtil.BROADCAST_PERMISSION);

                    SuperToastUtil.showSuperCardToast(SetPasswordActivity.this,
                            R.string.setpassword_setpassword_success,
                            SuperToastUtil.InformationToast,
                            2750,
                            new OnDismissWrapper(null, onDismissListener));
                    break;
                default:
                    SuperToastUtil.showSuperCardToast(SetPasswordActivity.this,
                            R.string.status_message_setpassword_fail,
                            SuperToastUtil.WarningToast,
                            2750,
                            null);
                    break;
            }
        }
    };

    /**
     * Package-private dismiss hook for the success toast; this is the only place the screen
     * finishes itself.
     */
    SuperToast.OnDismissListener onDismissListener = new SuperToast.OnDismissListener() {
        @Override
        public void onDismiss(View view) {
            finish();
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // Back is handled on key-up by default, so consuming the up event here stops the
                // screen from closing, and a hint toast shows instead.
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    SuperToastUtil.showSuperCardToast(SetPasswordActivity.this,
                            R.string.setpassword_setpassword_hint,
                            SuperToastUtil.WarningToast,
                            2750,
                            null);
                } else {
                    // Key-down events still go to the default dispatch, which only tracks the
                    // press and does not close the screen.
                    return super.dispatchKeyEvent(event);
                }
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        // Reached only for the back key-up, and marks it as handled.
        return true;
    }
}
