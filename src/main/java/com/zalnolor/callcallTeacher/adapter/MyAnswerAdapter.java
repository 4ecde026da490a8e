/*
 * Binds a list of the user's offline answers to RecyclerView rows. The constructor loads the
 * FontAwesome typeface once, and every row holder uses it for its star and comments icons. Each
 * bind stores the row's answer in the item view's tag. The holder, which is the row's click
 * listener, reads that answer back and opens OfflineAnswerDetailActivity with the question's
 * offline id and the answer id. A null list shows no rows.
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

import com.mikepenz.iconics.typeface.FontAwesome;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.OfflineAnswerDetailActivity;
import com.zalnolor.callcallTeacher.entity.MyOfflineAnswer;
import com.zalnolor.callcallTeacher.util.CommonUtil;

import java.util.List;

/**
 * Lists the user's own offline answers: the question's topic, the answer's summary text, its up
 * votes and comments and when it was written. Tapping a row opens the answer.
 */
public class MyAnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<MyOfflineAnswer> mList;
    private Typeface mTypeface;

    public MyAnswerAdapter(Context context, List<MyOfflineAnswer> list) {
        mContext = context;
        mList = list;
        // The typeface is loaded once here rather than per row, and every ItemViewHolder's icon
        // views reuse it.
        mTypeface = new FontAwesome().getTypeface(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.my_answer_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever returns ItemViewHolder, so this cast holds for every row.
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        MyOfflineAnswer answer = mList.get(position);
        // onClick reads the answer back from this tag.
        itemViewHolder.itemView.setTag(answer);
        itemViewHolder.topicTextView.setText(answer.getTopic());
        itemViewHolder.answerTextView.setText(answer.getSummary().getText());
        // The creation timestamp is turned into display text by CommonUtil with the adapter's
        // context.
        itemViewHolder.timeTextView.setText(CommonUtil.TimestampToString(mContext, answer.getCreateTime()));
        // The up and reply counts are numbers here and are turned into text, so setText gets a
        // string rather than a resource id.
        itemViewHolder.upsCountTextView.setText(String.valueOf(answer.getUps()));
        itemViewHolder.replyCountTextView.setText(String.valueOf(answer.getReply()));
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero items, so RecyclerView never calls onBindViewHolder on
        // it.
        return mList == null ? 0 : mList.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView topicTextView;
        public TextView answerTextView;
        public TextView timeTextView;
        public TextView upsIconTextView;
        public TextView upsCountTextView;
        public TextView replyIconTextView;
        public TextView replyCountTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The holder handles clicks for the whole row, and the row's data comes from the tag
            // set in onBindViewHolder.
            this.itemView.setOnClickListener(this);
            this.topicTextView = (TextView) itemView.findViewById(R.id.topic_textview);
            this.answerTextView = (TextView) itemView.findViewById(R.id.answer_message_textview);
            this.timeTextView = (TextView) itemView.findViewById(R.id.time_textview);
            this.upsIconTextView = (TextView) itemView.findViewById(R.id.ups_icon_textview);
            upsIconTextView.setTypeface(mTypeface);
            // The icons are glyph characters shown in the FontAwesome typeface. They are the same
            // for every row, so they are set once when the holder is created, not on each bind.
            upsIconTextView.setText(String.valueOf(FontAwesome.Icon.faw_star.getCharacter()));
            this.upsCountTextView = (TextView) itemView.findViewById(R.id.ups_count_textview);
            this.replyIconTextView = (TextView) itemView.findViewById(R.id.reply_icon_textview);
            replyIconTextView.setTypeface(mTypeface);
            replyIconTextView.setText(String.valueOf(FontAwesome.Icon.faw_comments.getCharacter()));
            this.replyCountTextView = (TextView) itemView.findViewById(R.id.reply_count_textview);
        }

        @Override
        public void onClick(View v) {
            // The tag holds the answer from the latest bind, so a recycled row opens the answer it
            // is showing now.
            MyOfflineAnswer answer = (MyOfflineAnswer) v.getTag();
            Intent intent = new Intent(mContext, OfflineAnswerDetailActivity.class);
            intent.putExtra("TAG_OFFLINE_QUESTION_ID", answer.getOffID());
            intent.putExtra("TAG_OFFLINE_ANSWER_ID", answer.getAnswerID());
            mContext.startActivity(intent);
        }
    }
}
