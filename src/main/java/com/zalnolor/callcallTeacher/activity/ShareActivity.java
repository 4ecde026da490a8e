/*
 * Shows the teacher's invitation codes and lets them be shared. onCreate wires the title bar and
 * share button, creates the Umeng social service and then sends the shared-code request. The
 * callback joins the returned codes, shows them, writes them into the share text and enables the
 * share button; on failure it shows a warning toast for 2750 ms instead. The share button opens
 * Umeng's share panel with whatever content the callback last set.
 */
package com.zalnolor.callcallTeacher.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.entity.GetSharedCodeRes;
import com.zalnolor.callcallTeacher.httpInterface.GetSharedCode;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/**
 * Shows the teacher's invitation code and shares it through Umeng social.
 */
public class ShareActivity extends BSActivity {
    RelativeLayout titleLayout;
    TextView share_code;
    Button share_btn;

    UMSocialService mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        titleLayout = (RelativeLayout)findViewById(R.id.titleLayout);
        ImageView back_icon = (ImageView)titleLayout.findViewById(R.id.left_icon);
        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareActivity.this.onBackPressed();
            }
        });
        setTitle(titleLayout, R.string.menuitem_invent_friends);

        share_code = (TextView)findViewById(R.id.share_code);
        share_btn = (Button)findViewById(R.id.share_btn);
        share_btn.setOnClickListener(mOnShareClickListener);

        // The controller is created before the request is sent, so it already exists when the
        // callback writes the share content into it.
        mController = UMServiceFactory.getUMSocialService("com.umeng.share");

        GetSharedCode getSharedCode = new GetSharedCode(this);
        getSharedCode.setOnRequestFinishedListener(mGetSharedCodeCallback);
        getSharedCode.sendRequest();
    }

    private IServerInterfaceCallBack mGetSharedCodeCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object result, String errInfo) {
            GetSharedCodeRes res = (GetSharedCodeRes) result;
            // A null result, a non-OK status, or a missing or empty code list all fall through to
            // the failure toast.
            if (res != null && res.getStatusCode() == CommonUtil.RESULT_CODE_OK && res.getInvitationCode() != null
                    && !res.getInvitationCode().isEmpty()) {
                // All codes go on one line, for example ["A1", "B2"] becomes "A1, B2", and the
                // same string fills the share text template.
                String codes = TextUtils.join(", ", res.getInvitationCode());
                share_code.setText(codes);
                mController.setShareContent(getString(R.string.share_content, codes));
                // Sharing is offered only once there is a code to share.
                share_btn.setEnabled(true);
            } else {
                SuperToastUtil.showSuperCardToast(ShareActivity.this, R.string.status_message_getsharecode_fail,
                        SuperToastUtil.WarningToast, 2750, null);
            }
        }
    };

    View.OnClickListener mOnShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // No share content is set until a successful callback, so the panel uses the text
            // built from the codes.
            mController.openShare(ShareActivity.this, false);
        }
    };
}
