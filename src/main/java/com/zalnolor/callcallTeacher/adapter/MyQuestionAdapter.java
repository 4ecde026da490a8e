/*
 * Binds a list of the user's offline questions to RecyclerView rows. The constructor loads the
 * FontAwesome typeface once, and every holder uses it for its eye and comments icons. Each bind
 * tags the row with its question and shows the topic, summary text, update time and the watch and
 * reply counts. A click reads the tagged question, turns it into JSON with Gson and starts
 * OfflineAnswerListActivity with it. A null list shows no rows.
 */
package com.zalnolor.callcallTeacher.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mikepenz.iconics.typeface.FontAwesome;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.OfflineAnswerListActivity;
import com.zalnolor.callcallTeacher.entity.OfflineQuestion;
import com.zalnolor.callcallTeacher.util.CommonUtil;

import java.util.List;

/**
 * Lists the user's own offline questions: topic, summary text, watch and reply counts and the last
 * update. Tapping a row opens the answer list for that question.
 */
public class MyQuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<OfflineQuestion> mList;
    private Typeface mTypeface;

    public MyQuestionAdapter(Context context, List<OfflineQuestion> list) {
        mContext = context;
        mList = list;
        // The typeface is loaded once and shared by every holder's icon views instead of being
        // loaded per row.
        mTypeface = new FontAwesome().getTypeface(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.my_question_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only ItemViewHolder is ever created by onCreateViewHolder, so this cast holds for all
        // positions.
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        OfflineQuestion offlineQuestion = mList.get(position);
        // The counts come as strings, not numbers, so they are shown as given after the empty
        // check below. For example, null or "" shows "0" and "12" shows "12".
        String watchStr = offlineQuestion.getWatch();
        String replyStr = offlineQuestion.getReply();
        // onClick reads the question back from this tag.
        itemViewHolder.itemView.setTag(offlineQuestion);
        itemViewHolder.topicTextView.setText(offlineQuestion.getTopic());
        itemViewHolder.questionTextView.setText(offlineQuestion.getQuestionSummary().getText());
        // The update time is shown, not the creation time, and CommonUtil formats it.
        itemViewHolder.timeTextView.setText(CommonUtil.TimestampToString(mContext, offlineQuestion.getUpdateTime()));
        // A missing or empty count is shown as "0".
        itemViewHolder.watchCountTextView.setText(watchStr == null || watchStr.isEmpty() ? "0" : watchStr);
        itemViewHolder.replyCountTextView.setText(replyStr == null || replyStr.isEmpty() ? "0" : replyStr);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so binding is never asked to read from it.
        return mList == null ? 0 : mList.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView topicTextView;
        public TextView questionTextView;
        public TextView timeTextView;
        public TextView watchIconTextView;
        public TextView watchCountTextView;
        public TextView replyIconTextView;
        public TextView replyCountTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The holder listens for clicks on the whole row and gets the question from the row's
            // tag, not from a stored position.
            this.itemView.setOnClickListener(this);
            this.topicTextView = (TextView) itemView.findViewById(R.id.topic_textview);
            this.questionTextView = (TextView) itemView.findViewById(R.id.question_text_textview);
            this.timeTextView = (TextView) itemView.findViewById(R.id.time_textview);
            this.watchIconTextView = (TextView) itemView.findViewById(R.id.watch_icon_textview);
            watchIconTextView.setTypeface(mTypeface);
            // The eye and comments glyphs are the same on every row, so they are set once per
            // holder with the shared typeface.
            watchIconTextView.setText(String.valueOf(FontAwesome.Icon.faw_eye.getCharacter()));
            this.watchCountTextView = (TextView) itemView.findViewById(R.id.watch_count_textview);
            this.replyIconTextView = (TextView) itemView.findViewById(R.id.reply_icon_textview);
            replyIconTextView.setTypeface(mTypeface);
            replyIconTextView.setText(String.valueOf(FontAwesome.Icon.faw_comments.getCharacter()));
            this.replyCountTextView = (TextView) itemView.findViewById(R.id.reply_count_textview);
        }

        @Override
        public void onClick(View v) {
            // After recycling, the tag is the question from the latest bind, so the click matches
            // what the row shows.
            OfflineQuestion offlineQuestion = (OfflineQuestion) v.getTag();
            Intent intent = new Intent(mContext, OfflineAnswerListActivity.class);
            // Passed as JSON under the key OfflineAnswerListActivity reads.
            intent.putExtra("TAG_OFFLINE_QUESTION", new Gson().toJson(offlineQuestion));
            mContext.startActivity(intent);
        }
    }
}
