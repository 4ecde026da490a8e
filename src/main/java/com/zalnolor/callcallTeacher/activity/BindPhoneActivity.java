/*
 * Binds a phone number to the account using an SMS verification code, with AndroidAnnotations
 * injecting the views and routing clicks. initView runs once the views are injected and wires the
 * back arrow, the code watcher and the keyboard-hiding touch handler. get_code_btn requests a code
 * through UserInterfaces.getSMSCode and starts a countdown that keeps the button unclickable.
 * bind_phone_btn checks both fields before calling bindPhone. The countdown alternates between a
 * background method delayed by one second and a UI-thread method that updates the label, until it
 * reaches zero and re-enables the button.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.entity.SSOInfo;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.UserInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.umeng.socialize.controller.UMSocialService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public class BindPhoneActivity extends BSActivity {
    @ViewById
    RelativeLayout titleLayout;

    //Bind phone
    @ViewById
    EditText bind_phone_number_editor;

    @ViewById
    EditText verification_code;

    @ViewById
    Button get_code_btn;

    @ViewById
    Button bind_phone_btn;

    @ViewById
    LinearLayout bind_phone_layout;

    @ViewById
    View bind_phone_mask;

    InputMethodManager mInputMethodManager;

    UMSocialService mController;
    SSOInfo qqSsoInfo = null;

    Boolean isBinding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindphone);

    }

    /**
     * Runs after setContentView has made the views available and the annotated fields are
     * injected, so the fields are non-null here.
     */
    @AfterViews
    void initView(){
        mInputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);

        setTitle(titleLayout,R.string.bind_phone_title);
        ImageView backButton = (ImageView)titleLayout.findViewById(R.id.left_icon);
        backButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                BindPhoneActivity.this.onBackPressed();
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // The bind button is enabled only while the code field holds text.
                if(verification_code.length()>0) {
                    bind_phone_btn.setEnabled(true);
                }
                else {
                    bind_phone_btn.setEnabled(false);
                }
            }
        };
        verification_code.addTextChangedListener(textWatcher);

        // Touching the form background hides the soft keyboard. Returning true consumes the touch.
        bind_phone_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(mInputMethodManager.isActive())
                    mInputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }
        });
    }

    @Click
    void get_code_btn(){
        String phonenum = bind_phone_number_editor.getEditableText().toString();
        // An empty number only shows a toast, so no request is made and no countdown starts.
        if(phonenum==null||phonenum.equalsIgnoreCase("")){
            Toast.makeText(this,getString(R.string.empty_phonenum),Toast.LENGTH_LONG).show();
        }
        else{
            // The countdown starts before the request and does not depend on its result, so the
            // button stays blocked for the full time even if sending fails.
            disableGetVerifyCode();
            UserInterfaces userInterface = new UserInterfaces(this);
            userInterface.setOnRequestFinishedListener(new IServerInterfaceCallBack() {
                @Override
                public void onRequestFinished(Object result, String status) {
                    // The outcome is only logged: the status when there is one, otherwise the
                    // result.
                    if (status == null)
                        Log.e("getverifycode", result.toString());
                    else
                        Log.e("getverifycode", status);
                }
            });
            userInterface.getSMSCode(phonenum);
        }
    }

    private void disableGetVerifyCode(){
        get_code_btn.setClickable(false);
        // Starts the countdown. With a block time of 3, the label reads 3, then 2 after one
        // second, then 1, and after the third second the original text returns and the button
        // becomes clickable again.
        String text = Integer.toString(CommonUtil.VERIFY_CODE_BLOCK_TIME)+getString(R.string.block_string_end);
        get_code_btn.setText(text);
        updateGetVerifyCodeStatus(CommonUtil.VERIFY_CODE_BLOCK_TIME);
    }

    /**
     * Each call waits 1000 ms on a background thread and then schedules one UI update. The loop
     * comes from updateGetVerifyCodeUI calling back into this method.
     */
    @Background(delay = 1000)
    void updateGetVerifyCodeStatus(int time){
        updateGetVerifyCodeUI(time-1);
    }

    @UiThread
    void updateGetVerifyCodeUI(int time){
        // While time is still positive the label is refreshed and the next one-second step is
        // scheduled. At zero the chain stops.
        if(time>0){
            String text = Integer.toString(time)+getString(R.string.block_string_end);
            get_code_btn.setText(text);
            updateGetVerifyCodeStatus(time);
        }
        else{
            get_code_btn.setText(R.string.getcode);
            get_code_btn.setClickable(true);
        }
    }

    @Click
    public void bind_phone_btn(){
        // The keyboard is hidden first, so validation toasts and results are not covered by it.
        if(mInputMethodManager.isActive())
            mInputMethodManager.hideSoftInputFromWindow(bind_phone_btn.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        String number = bind_phone_number_editor.getText().toString();
        if(number==null||number.equalsIgnoreCase("")){
            Toast.makeText(this,getString(R.string.empty_phonenum),Toast.LENGTH_SHORT).show();
        }
        else{
            String verifycode = verification_code.getText().toString();
            if(verifycode==null||verifycode.equalsIgnoreCase("")){
                Toast.makeText(this,getString(R.string.empty_verifycode),Toast.LENGTH_SHORT).show();
            }
            else{
                UserInterfaces userInterface = new UserInterfaces(this);
                userInterface.setOnRequestFinishedListener(new IServerInterfaceCallBack() {
                    @Override
                    public void onRequestFinished(Object result, String status) {
                        // A null status is treated as success. A non-null status is logged and
                        // shows the generic failure toast.
                        if (status == null){
                            Log.e("bind phone", result.toString());
                            Toast.makeText(BindPhoneActivity.this,"已成功绑定",Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Log.e("bind phone", status);
                            Toast.makeText(BindPhoneActivity.this,R.string.status_message_other,Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The outcome is handled by the callback registered just above.
                userInterface.bindPhone(number, verifycode);
            }
        }
    }


}
