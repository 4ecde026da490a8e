/*
 * Collects a new offline question: a topic typed into topic_edittext, plus messages sent from the
 * input bar, which OfflineMessagesActivity passes to addMessage and which are kept as
 * OfflineQuestionMessage objects. The next text checks the topic, serialises the message list to
 * JSON with Gson and starts AddTagsActivity for a result, with both values as extras. Nothing is
 * posted from this screen itself. Any result other than RESULT_OK leaves this screen open, with
 * the topic and messages as they were.
 */
package com.zalnolor.callcallTeacher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.entity.OfflineQuestionMessage;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a new offline question: its topic, and the messages written on the input bar that
 * describe it. The title's right text hands both to AddTagsActivity, which posts the question with
 * its tags; its RESULT_OK closes this screen too.
 */
public class AddOfflineQuestionActivity extends OfflineMessagesActivity {
    /**
     * Request code for AddTagsActivity; it differs from the 1 and 2 the base class uses for camera
     * and album, so onActivityResult can tell the results apart.
     */
    private final int REQUEST_ADD_TAGS = 3;

    private Context mContext;
    private EditText mTopicEditText;

    private List<OfflineQuestionMessage> mOfflineQuestionMessageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        setContentView(R.layout.activity_add_offline_question);
        initView();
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
        titleTextView.setText(getString(R.string.add_offline_question_activity_title));
        TextView nextTextView = (TextView) findViewById(R.id.right_icon_text);
        nextTextView.setText(getString(R.string.add_offline_question_activity_right_btn));
        nextTextView.setVisibility(View.VISIBLE);
        nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a topic of only spaces counts as empty; mTopicEditText is assigned
                // at the end of initView, but this runs only on a click, after initView has
                // finished.
                String topic = mTopicEditText.getText().toString().trim();
                if (topic.isEmpty()) {
                    SuperToastUtil.showSuperCardToast(AddOfflineQuestionActivity.this, R.string.add_offline_question_no_topic_toast, SuperToastUtil.InformationToast, 2750, null);
                } else {
                    Intent intent = new Intent(mContext, AddTagsActivity.class);
                    intent.putExtra("TAG_OFFLINE_QUESTION_TOPIC", topic);
                    // The message list travels as a JSON string; an empty list is allowed and is
                    // sent as an empty JSON array.
                    intent.putExtra("TAG_OFFLINE_QUESTION_LIST", new Gson().toJson(mOfflineQuestionMessageList));
                    startActivityForResult(intent, REQUEST_ADD_TAGS);
                }
            }
        });

        mTopicEditText = (EditText) findViewById(R.id.topic_edittext);
    }

    @Override
    protected void addMessage(String type, String msg, int time, String orientation) {
        OfflineQuestionMessage message = new OfflineQuestionMessage();
        message.setType(type);
        message.setMsg(msg);
        message.setTime(time);
        message.setOrientation(orientation);
        mOfflineQuestionMessageList.add(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes go to the base class, which handles the camera and album
        // images; a cancelled AddTagsActivity is ignored so the draft stays.
        if (requestCode != REQUEST_ADD_TAGS) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
            // AddTagsActivity has posted the question.
            finish();
        }
    }
}
