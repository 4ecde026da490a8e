/*
 * Collects a teacher's answer to one offline question as a list of messages and posts it in one
 * request. OfflineMessagesActivity turns each item sent from the input bar into a call to
 * addMessage, which appends an OfflineAnswerMessage to mOfflineAnswerMessageList in the order the
 * calls arrive. The title's send text hands that whole list, with the question ID read from the
 * launching intent, to OfflineInterfaces.replyOfflineTopic behind a progress dialog that cannot be
 * cancelled. A result of RESULT_CODE_OK closes the screen; any other result leaves it open with a
 * warning toast, so the same answer can be sent again.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.twigcodes.ui.SweetAlert.SweetAlertDialog;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.entity.OfflineAnswerMessage;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.OfflineInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the offline question in the TAG_OFFLINE_QUESTION_ID extra with the messages written on
 * the input bar; the title's right text posts them all as one answer.
 */
public class AddOfflineAnswerActivity extends OfflineMessagesActivity {
    private Context mContext;
    private SweetAlertDialog mLoadingDialog;

    /**
     * Question being answered; read from the intent once in onCreate and passed unchanged to the
     * reply request.
     */
    private String mOffID;
    /**
     * Only grows, so a retry after a failed post sends the same messages again, plus any added
     * since.
     */
    private List<OfflineAnswerMessage> mOfflineAnswerMessageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        setContentView(R.layout.activity_add_offline_answer);
        mOffID = getIntent().getStringExtra("TAG_OFFLINE_QUESTION_ID");
        initView();
        // Needs the layout set above, since the base class looks up message_layout and
        // input_layout in it.
        initMessageView();
    }

    private void initView() {
        ImageView backButton = (ImageView) findViewById(R.id.left_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextView = (TextView) findViewById(R.id.text);
        titleTextView.setText(getString(R.string.add_offline_answer_activity_title));
        TextView sendTextView = (TextView) findViewById(R.id.right_icon_text);
        sendTextView.setText(getString(R.string.add_offline_answer_activity_right_btn));
        sendTextView.setVisibility(View.VISIBLE);
        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploads that failed never reach addMessage, so an empty list means nothing
                // usable was sent yet and no request is made.
                if (mOfflineAnswerMessageList.isEmpty()) {
                    SuperToastUtil.showSuperCardToast(AddOfflineAnswerActivity.this, R.string.add_offline_answer_no_message_toast, SuperToastUtil.InformationToast, 2750, null);
                } else {
                    replyOfflineTopic();
                }
            }
        });

        // Built once and reused for every send; setCancelable(false) keeps the back key from
        // hiding it while the request runs.
        mLoadingDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        mLoadingDialog.getProgressHelper().setBarColor(Color.parseColor(getResources().getString(R.string.app_blue_color)));
        mLoadingDialog.setTitleText(getResources().getString(R.string.dialog_message_replyofflinetopic));
        mLoadingDialog.setCancelable(false);
    }

    @Override
    protected void addMessage(String type, String msg, int time, String orientation) {
        OfflineAnswerMessage message = new OfflineAnswerMessage();
        message.setType(type);
        message.setMsg(msg);
        message.setTime(time);
        message.setOrientation(orientation);
        mOfflineAnswerMessageList.add(message);
    }

    /**
     * Shows the dialog, then posts; the callback dismisses the dialog before looking at the
     * result, so it closes on success and on failure.
     */
    private void replyOfflineTopic() {
        mLoadingDialog.show();
        OfflineInterfaces interfaces = new OfflineInterfaces(mContext);
        interfaces.setOnRequestFinishedListener(new IServerInterfaceCallBack() {
            @Override
            public void onRequestFinished(Object result, String status) {
                mLoadingDialog.dismiss();
                // The status string is parsed as an integer, and only RESULT_CODE_OK counts as
                // success.
                switch (Integer.valueOf(status)) {
                    case CommonUtil.RESULT_CODE_OK:
                        finish();
                        break;
                    default:
                        SuperToastUtil.showSuperCardToast(AddOfflineAnswerActivity.this, R.string.status_message_replyofflinetopic_fail, SuperToastUtil.WarningToast, 2750, null);
                        break;
                }
            }
        });
        interfaces.replyOfflineTopic(mOffID, mOfflineAnswerMessageList, null);
    }
}
