/*
 * Lets the user pick up to five tags for a new offline question and then creates that question on
 * the server. The topic and a JSON list of messages arrive as intent extras and are parsed in
 * initData. initView then loads popular tags from the server into one TagGroup, and tapping one
 * copies it into the selected group. Both the hot-tag click handler and the append listener cap
 * the selected group at five tags, and the append listener also rejects tags longer than five
 * characters. The title's right-hand text sends topic, tags and messages with genOfflineTopic, and
 * on success returns RESULT_OK and finishes.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.entity.OfflineQuestionMessage;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.OfflineInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

public class AddTagsActivity extends BSActivity {
    Context mContext;
    ImageView mBackIcon;

    TagGroup mHotTagGroup;
    TagGroup mSelectedTagGroup;

    private SweetAlertDialog mLoadingDialog;

    private OfflineInterfaces mOfflineInterfaces;

    private String mOfflineQuestionTopic;
    /**
     * Parsed from JSON in initData and sent unchanged with the topic in addOfflineQuestion.
     */
    private List<OfflineQuestionMessage> mOfflineQuestionMessageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tag_editor_layout);
        mContext = this;

        initData();
        initView();
    }

    private void initData() {
        mOfflineQuestionTopic = getIntent().getStringExtra("TAG_OFFLINE_QUESTION_TOPIC");
        String messageListJson = getIntent().getStringExtra("TAG_OFFLINE_QUESTION_LIST");
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic type List<OfflineQuestionMessage>, so
        // Gson builds typed message objects for the list.
        Type type = new TypeToken<List<OfflineQuestionMessage>>(){}.getType();
        mOfflineQuestionMessageList = gson.fromJson(messageListJson, type);
    }

    private void initView() {
        initTitleView();
        initDialog();

        mHotTagGroup = (TagGroup)findViewById(R.id.hot_tag_group);
        mHotTagGroup.setOnTagClickListener(mOnHotTagsClickListener);
        mSelectedTagGroup = (TagGroup)findViewById(R.id.selected_tag_group);
        mSelectedTagGroup.setOnTagChangeListener(mOnSelectedTagsChangeListener);

        mOfflineInterfaces = new OfflineInterfaces(this);
        mOfflineInterfaces.setOnRequestFinishedListener(mGetOfflineTagsCallback);
        // The request is asynchronous. The hot tags appear only when mGetOfflineTagsCallback
        // receives an OK status.
        mOfflineInterfaces.getOfflineTags();
    }

    private void initTitleView(){
        mBackIcon = (ImageView)findViewById(R.id.left_icon);
        mBackIcon.setBackgroundResource(R.drawable.back_btn);
        mBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView titleText = (TextView)findViewById(R.id.text);
        titleText.setText(getResources().getString(R.string.add_tags_activity_title));

        TextView sendTextView = (TextView)findViewById(R.id.right_icon_text);
        sendTextView.setText(getResources().getString(R.string.add_tags_activity_right_btn));
        sendTextView.setVisibility(View.VISIBLE);
        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At least one selected tag is required. With none, a toast is shown and nothing
                // is sent.
                if(mSelectedTagGroup.getTags().length > 0) {
                    addOfflineQuestion();
                } else {
                    SuperToastUtil.showSuperCardToast(AddTagsActivity.this, R.string.add_tags_min_tags_toast, SuperToastUtil.InformationToast,
                            2750, null);
                }
            }
        });
    }

    private void initDialog() {
        mLoadingDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        mLoadingDialog.getProgressHelper().setBarColor(Color.parseColor(getResources().getString(R.string.app_blue_color)));
        mLoadingDialog.setTitleText(getResources().getString(R.string.dialog_message_genofflinetopic));
        mLoadingDialog.setCancelable(false);
    }

    private void addOfflineQuestion() {
        showLoadingDialog();
        // A separate OfflineInterfaces instance gets its own callback, so registering it does not
        // replace mGetOfflineTagsCallback on the shared mOfflineInterfaces.
        OfflineInterfaces interfaces = new OfflineInterfaces(mContext);
        interfaces.setOnRequestFinishedListener(new IServerInterfaceCallBack() {
            @Override
            public void onRequestFinished(Object result, String status) {
                dismissLoadingDialog();
                switch (Integer.valueOf(status)) {
                    case CommonUtil.RESULT_CODE_OK:
                        // RESULT_OK tells the launching activity that the topic was created. A
                        // failure keeps this screen open with a warning toast.
                        setResult(RESULT_OK);
                        AddTagsActivity.this.finish();
                        break;
                    default:
                        SuperToastUtil.showSuperCardToast(AddTagsActivity.this, R.string.status_message_genofflinetopic_fail, SuperToastUtil.WarningToast,
                                2750, null);
                        break;
                }
            }
        });
        // Arrays.asList wraps the current tag array as a fixed-size list, giving a snapshot of the
        // selection at the moment of sending.
        interfaces.genOfflineTopic(mOfflineQuestionTopic, null, null, Arrays.asList(mSelectedTagGroup.getTags()), mOfflineQuestionMessageList);
    }

    private void showLoadingDialog(){
        mLoadingDialog.show();
    }

    private void dismissLoadingDialog(){
        mLoadingDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the back icon's drawables when the screen is destroyed.
        releaseImageView(mBackIcon);
    }

    private void releaseImageView(ImageView image)
    {
        // Clearing the callback detaches the drawable from the view. Resetting the background to 0
        // drops the back_btn background set in initTitleView.
        Drawable d = image.getDrawable();
        if (d != null)
            d.setCallback(null);

        image.setImageDrawable(null);
        image.setBackgroundResource(0);
    }

    private IServerInterfaceCallBack mGetOfflineTagsCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object result, String status) {
            switch (Integer.valueOf(status)) {
                case CommonUtil.RESULT_CODE_OK:
                    // The result is cast to a list of strings only on the OK branch. On any other
                    // status the hot tag group and its label are left untouched.
                    List<String> tagList = (List<String>) result;
                    mHotTagGroup.setTags(tagList);
                    findViewById(R.id.hot_tag_label).setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    TagGroup.OnTagChangeListener mOnSelectedTagsChangeListener = new TagGroup.OnTagChangeListener() {
        @Override
        public void onAppend(TagGroup tagGroup, String s) {
            // The count already includes the tag s that was just appended, which is why the last
            // view is the one removed.
            int selectedTagsLength = tagGroup.getTags().length;
            // Length check on the new tag: for example "abcdef" (six characters) is removed again
            // with a toast, while "abcde" stays.
            if(!s.isEmpty() && s.length() > 5) {
                tagGroup.removeViewAt(selectedTagsLength - 1);
                SuperToastUtil.showSuperCardToast(AddTagsActivity.this, R.string.add_tags_max_content_length_toast, SuperToastUtil.InformationToast,
                        2750, null);
            }

            // A sixth tag is removed again, keeping the group at five. A long sixth tag is gone
            // already.
            else if(selectedTagsLength > 5) {
                tagGroup.removeViewAt(selectedTagsLength - 1);
                SuperToastUtil.showSuperCardToast(AddTagsActivity.this, R.string.add_tags_max_tags_toast, SuperToastUtil.InformationToast,
                        2750, null);
            }
        }

        @Override
        public void onDelete(TagGroup tagGroup, String s) {

        }
    };

    TagGroup.OnTagClickListener mOnHotTagsClickListener = new TagGroup.OnTagClickListener() {
        @Override
        public void onTagClick(String s) {
            // Builds the prospective selection, which is the current tags plus the tapped one. For
            // example, four selected plus a tap gives five and is applied, while five selected
            // plus a tap gives six, so the group is left as it was and a warning toast is shown.
            String[] selectedTags = mSelectedTagGroup.getTags();
            List<String> selectedTagList = new ArrayList<String>();
            for (String tag : selectedTags) {
                selectedTagList.add(tag);
            }
            selectedTagList.add(s);
            if(selectedTagList.size() <= 5) {
                mSelectedTagGroup.setTags(selectedTagList);
            } else {
                SuperToastUtil.showSuperCardToast(AddTagsActivity.this, R.string.add_tags_max_tags_toast, SuperToastUtil.WarningToast,
                        2750, null);
            }
        }
    };

}
