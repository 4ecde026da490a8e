/*
 * Sends a feedback message and an optional QQ number through FeedbackHttpInterfaces and reports
 * the outcome with a toast. The send button checks that the message is not blank, marks the screen
 * as sending and starts the request; the callback either closes the screen once the success toast
 * is dismissed, or shows a warning and allows sending again. The isSending flag is shared by the
 * click handler and the callback, so a second tap cannot start another request while one is
 * pending.
 */
package com.zalnolor.callcallTeacher.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.httpInterface.FeedbackHttpInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.twigcodes.ui.supertoasts.SuperToast;
import com.twigcodes.ui.supertoasts.util.OnDismissWrapper;

/**
 * Sends a feedback message, with an optional QQ number to answer on.
 */
public class FeedbackActivity extends BSActivity {
    RelativeLayout titleLayout;
    EditText feedback_content;
    EditText feedback_qq;
    Button send_feedback_btn;

    private FeedbackHttpInterfaces mFeedbackHttpInterfaces;
    /**
     * Set when a request starts and cleared only on failure, so after a success further taps do
     * nothing while the screen waits for the toast to close.
     */
    boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mFeedbackHttpInterfaces = new FeedbackHttpInterfaces(this);
        // The listener is set once here and serves every send from this screen.
        mFeedbackHttpInterfaces.setOnRequestFinishedListener(mSendFeedbackCallback);

        titleLayout = (RelativeLayout)findViewById(R.id.titleLayout);
        ImageView back_icon = (ImageView)titleLayout.findViewById(R.id.left_icon);
        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackActivity.this.onBackPressed();
            }
        });
        setTitle(titleLayout, R.string.menuitem_feedback);

        feedback_content = (EditText)findViewById(R.id.feedback_content);
        feedback_qq = (EditText)findViewById(R.id.feedback_qq);
        send_feedback_btn = (Button)findViewById(R.id.send_feedback_btn);
        send_feedback_btn.setOnClickListener(mOnSendFeedback);
    }

    View.OnClickListener mOnSendFeedback = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignores taps while a request is pending, and after a successful send.
            if (isSending) {
                return;
            }
            String msg = feedback_content.getText().toString();
            // Blank or whitespace-only text is rejected, but the untrimmed text is what gets sent.
            if (msg.trim().length() == 0) {
                SuperToastUtil.showSuperCardToast(FeedbackActivity.this, R.string.feedback_input_content_hint,
                        SuperToastUtil.WarningToast, 2750, null);
                return;
            }
            isSending = true;
            // The QQ field is sent as typed and may be empty.
            mFeedbackHttpInterfaces.sendFeedbackMessage(msg, feedback_qq.getText().toString());
        }
    };

    private IServerInterfaceCallBack mSendFeedbackCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object result, String errInfo) {
            // sendFeedbackMessage answers (900, null) on success and (null, reason) otherwise.
            if (errInfo == null) {
                // The screen closes when this toast is dismissed.
                SuperToastUtil.showSuperCardToast(FeedbackActivity.this, R.string.status_message_sendfeedback_success,
                        SuperToastUtil.InformationToast, 2750, new OnDismissWrapper(null, onDismissListener));
            } else {
                SuperToastUtil.showSuperCardToast(FeedbackActivity.this, R.string.status_message_sendfeedback_fail,
                        SuperToastUtil.WarningToast, 2750, null);
                // Re-enabled only here, so the user can retry with the text still in the fields.
                isSending = false;
            }
        }
    };

    /**
     * Closes the screen when the success toast goes away.
     */
    private SuperToast.OnDismissListener onDismissListener = new SuperToast.OnDismissListener() {
        @Override
        public void onDismiss(View view) {
            FeedbackActivity.this.finish();
        }
    };
}
