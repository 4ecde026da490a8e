/*
 * Lets the user write a reply to one offline answer and send it. The question and answer ids come
 * in as intent extras. The submit button is enabled only while the editor holds text. A click
 * sends the reply through OfflineInterfaces, shows a non-cancelable progress dialog and sets
 * isSending. The request callback closes the dialog. On success it shows a toast whose dismissal
 * finishes the activity. On any other status it shows a warning toast and clears isSending so the
 * user can send again.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.OfflineInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;
import com.twigcodes.ui.supertoasts.SuperToast;
import com.twigcodes.ui.supertoasts.util.OnDismissWrapper;

public class AddCommentsActivity extends BSActivity {
    Context mContext;
    RelativeLayout titleLayout;
    TextView titleText;
    EditText comments_editor;
    Button submit_comments_btn;

    private OfflineInterfaces mOfflineInterfaces;
    String mAnswerId;
    String mOfflineQuestionId;
    /**
     * Blocks duplicate submissions. It is set when a reply is sent, and cleared on failure or once
     * the success toast is dismissed.
     */
    boolean isSending=false;
    private SweetAlertDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comments);

        mContext = this;

        initDialog();
        // Both ids are passed unchanged to replyOfflineAnswer when the user submits.
        mAnswerId = getIntent().getStringExtra("TAG_OFFLINE_ANSWER_ID");
        mOfflineQuestionId = getIntent().getStringExtra("TAG_OFFLINE_QUESTION_ID");
        mOfflineInterfaces = new OfflineInterfaces(this);
        // The callback is registered once here, so every request made through mOfflineInterfaces
        // reports to mAddCommentsCallback.
        mOfflineInterfaces.setOnRequestFinishedListener(mAddCommentsCallback);

        titleLayout = (RelativeLayout)findViewById(R.id.titleLayout);
        ImageView back_icon = (ImageView)titleLayout.findViewById(R.id.left_icon);
        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddCommentsActivity.this.onBackPressed();
            }
        });

        titleText = (TextView)titleLayout.findViewById(R.id.text);
        titleText.setText(getResources().getText(R.string.add_comments_activity_title));

        comments_editor = (EditText)findViewById(R.id.comments_editor);
        TextWatcher commentsTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
               // submit_comments_btn is assigned only further down in onCreate. The watcher runs
               // on later edits, by which time the button exists.
               if(comments_editor.length()>0){
                   submit_comments_btn.setEnabled(true);
               }
               else{
                   submit_comments_btn.setEnabled(false);
               }
            }
        };
        comments_editor.addTextChangedListener(commentsTextWatcher);

        submit_comments_btn = (Button)findViewById(R.id.submit_comments_btn);
        submit_comments_btn.setOnClickListener(mOnSubmitComments);
    }

    private void initDialog() {
        mLoadingDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        mLoadingDialog.getProgressHelper().setBarColor(Color.parseColor(getResources().getString(R.string.app_blue_color)));
        mLoadingDialog.setTitleText(getResources().getString(R.string.dialog_message_getofflinetopiclist));
        // Because the dialog cannot be cancelled, the user cannot back out while the request is in
        // flight. Only the request callback closes it.
        mLoadingDialog.setCancelable(false);
    }

    private void showLoadingDialog(){
        mLoadingDialog.show();
    }

    private void dismissLoadingDialog(){
        mLoadingDialog.dismiss();
    }

    View.OnClickListener mOnSubmitComments = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // While a reply is in flight, further clicks do nothing.
            if(!isSending) {
                String commentsMsg = comments_editor.getText().toString();
                mOfflineInterfaces.replyOfflineAnswer(mOfflineQuestionId, mAnswerId, commentsMsg);
                showLoadingDialog();
                isSending=true;
            }
        }
    };



    private IServerInterfaceCallBack mAddCommentsCallback = new IServerInterfaceCallBack(){

        @Override
        public void onRequestFinished(Object result, String status) {
            dismissLoadingDialog();
            // status is parsed as an integer and compared with RESULT_CODE_OK. Every other code
            // takes the failure branch.
            switch (Integer.valueOf(status)) {
                case CommonUtil.RESULT_CODE_OK:
                    SuperToastUtil.showSuperCardToast(AddCommentsActivity.this, "\u8bc4\u8bba\u6210\u529f", SuperToastUtil.InformationToast,
                            2750, new OnDismissWrapper(null,onDismissListener));
                    break;
                default:
                    SuperToastUtil.showSuperCardToast(AddCommentsActivity.this, R.string.status_message_getofflinetopiclist_fail, SuperToastUtil.WarningToast,
                            2750, null);
                    // Cleared so the user can tap submit again after a failure.
                    isSending=false;
                    break;
            }
        }

    };

    private SuperToast.OnDismissListener onDismissListener = new SuperToast.OnDismissListener(){

        @Override
        public void onDismiss(View view) {
            AddCommentsActivity.this.finish();
            isSending=false;
        }
    };

}
