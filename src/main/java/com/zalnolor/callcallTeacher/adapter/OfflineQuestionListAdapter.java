/*
 * Fills a question card for each offline question with its topic, its question picture, the
 * author's avatar and name, an audio icon when the summary has a voice clip, up to five tags, and
 * watch and reply counts. onBindViewHolder reads the question and its summary and writes each
 * value into the views held by ItemViewHolder. A relative image path gets the media server prefix
 * before Picasso loads it. Tapping a card takes the question stored in the card's tag, serializes
 * it with Gson and opens OfflineAnswerListActivity with it as the "TAG_OFFLINE_QUESTION" extra.
 */
package com.zalnolor.callcallTeacher.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mikepenz.iconics.typeface.FontAwesome;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.OfflineAnswerListActivity;
import com.zalnolor.callcallTeacher.entity.OfflineQuestion;
import com.zalnolor.callcallTeacher.entity.OfflineQuestionSummary;
import com.squareup.picasso.Picasso;
import com.twigcodes.ui.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class OfflineQuestionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<OfflineQuestion> mOfflineQuestionList;
    /**
     * Created once per adapter and shared by the icon text views of every holder.
     */
    private Typeface mTypeface;

    public OfflineQuestionListAdapter(Context context, List<OfflineQuestion> offlineQuestionList) {
        super();
        this.mContext = context;
        this.mOfflineQuestionList = offlineQuestionList;
        this.mTypeface = new FontAwesome().getTypeface(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one card layout, so viewType is not used.
        View view = LayoutInflater.from(mContext).inflate(R.layout.card_item_question_layout, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
        OfflineQuestion offlineQuestion = mOfflineQuestionList.get(position);
        // Binding needs a non-null summary, because getImage and the other getters are called on
        // it without a check.
        OfflineQuestionSummary offlineQuestionSummary = offlineQuestion.getQuestionSummary();
        List<String> tagList = offlineQuestion.getTag();
        String grade = offlineQuestion.getGrade();
        String subject = offlineQuestion.getSubject();
        String watchStr = offlineQuestion.getWatch();
        String replyStr = offlineQuestion.getReply();
        String avatarImgPath = offlineQuestion.getAuthorAvatar();
        String topic = offlineQuestion.getTopic();
        String questionImgPath = offlineQuestionSummary.getImage();
        String questionOrientation = offlineQuestionSummary.getOrientation();
        String questionAudioPath = offlineQuestionSummary.getVoice();
        // ItemViewHolder.onClick reads this tag to open the question that this card currently
        // shows.
        itemViewHolder.itemView.setTag(offlineQuestion);
        itemViewHolder.questionTextView.setText(topic);
        // Holders are recycled. Each branch sets the image explicitly so no picture from a
        // previous row remains, and a load the previous row started is cancelled first.
        if (questionImgPath == null || questionImgPath.isEmpty()) {
            Picasso.with(mContext).cancelRequest(itemViewHolder.questionImageView);
            itemViewHolder.questionImageView.setImageResource(R.drawable.default_offline_pic);
        } else {
            if (!questionImgPath.startsWith("http://")) {
                questionImgPath = "http://media.example:8062/" + questionImgPath;
            }
            // Same sizing rule as the detail list: a portrait picture gets the height dimension as
            // its target width and the width dimension as its target height. A null orientation
            // counts as landscape.
            if ("portrait".equals(questionOrientation)) {
                Picasso.with(mContext).load(questionImgPath).resizeDimen(R.dimen.message_image_maxH, R.dimen.message_image_maxW).placeholder(R.drawable.default_offline_pic).error(R.drawable.default_offline_pic).into(itemViewHolder.questionImageView);
            } else {
                Picasso.with(mContext).load(questionImgPath).resizeDimen(R.dimen.message_image_maxW, R.dimen.message_image_maxH).placeholder(R.drawable.default_offline_pic).error(R.drawable.default_offline_pic).into(itemViewHolder.questionImageView);

            }
        }

        if (avatarImgPath == null || avatarImgPath.isEmpty()) {
            Picasso.with(mContext).cancelRequest(itemViewHolder.avatarImageView);
            itemViewHolder.avatarImageView.setImageResource(R.drawable.default_student_avatar);
        } else {
            if (!avatarImgPath.startsWith("http://")) {
                avatarImgPath = "http://media.example:8062/" + avatarImgPath;
            }
            Picasso.with(mContext).load(avatarImgPath).placeholder(R.drawable.default_student_avatar).error(R.drawable.default_student_avatar).into(itemViewHolder.avatarImageView);
        }

        // INVISIBLE hides the audio icon but keeps its space in the card, unlike the tag views,
        // which use GONE.
        if(questionAudioPath == null || questionAudioPath.isEmpty()) {
            itemViewHolder.questionAudioView.setVisibility(View.INVISIBLE);
        } else {
            itemViewHolder.questionAudioView.setVisibility(View.VISIBLE);
        }

        itemViewHolder.authorNameTextView.setText(offlineQuestion.getAuthorName());

        // Tags fill the views in this order: grade, subject, then the custom tags. Only as many as
        // there are views are shown. Example: grade "G7", subject "Math" and tags [a, b, c, d]
        // give six entries; the five views show G7, Math, a, b and c, and d is dropped.
        List<String> tags = new ArrayList<>();
        if (grade != null && !grade.isEmpty()) {
            tags.add(grade);
        }
        if (subject != null && !subject.isEmpty()) {
            tags.add(subject);
        }
        // A question posted without tags has no tag list.
        if (tagList != null) {
            tags.addAll(tagList);
        }
        if (!tags.isEmpty()) {
            for (int i = 0; i < Math.min(tags.size(), itemViewHolder.TagTextViewList.size()); i++) {
                itemViewHolder.TagTextViewList.get(i).setText(tags.get(i));
                itemViewHolder.TagTextViewList.get(i).setVisibility(View.VISIBLE);
            }
            // With fewer tags than views, the leftover views are cleared and removed from the
            // layout. Example: only subject "Math" and tag "a" fill two views, and the other three
            // become GONE.
            if (tags.size() < itemViewHolder.TagTextViewList.size()) {
                for (int i = tags.size(); i < itemViewHolder.TagTextViewList.size(); i++) {
                    itemViewHolder.TagTextViewList.get(i).setText(null);
                    itemViewHolder.TagTextViewList.get(i).setVisibility(View.GONE);
                }
            }
        } else {
            // With no tags at all, every tag view is hidden, but its old text is left in place.
            for (int i = 0; i < itemViewHolder.TagTextViewList.size(); i++) {
                itemViewHolder.TagTextViewList.get(i).setVisibility(View.GONE);
            }
        }
        // A missing or empty count is shown as "0".
        if (watchStr == null || watchStr.isEmpty()) {
            itemViewHolder.watchCountTextView.setText("0");
        } else {
            itemViewHolder.watchCountTextView.setText(watchStr);
        }
        if (replyStr == null || replyStr.isEmpty()) {
            itemViewHolder.replyCountTextView.setText("0");
        } else {
            itemViewHolder.replyCountTextView.setText(replyStr);
        }
    }

    @Override
    public int getItemCount() {
        // A null question list shows as empty.
        return mOfflineQuestionList == null ? 0 : mOfflineQuestionList.size();
    }

    /**
     * The whole card is the click target, and the click handler reads the question from the card's
     * tag.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CircleImageView avatarImageView;
        public ImageView questionAudioView;
        public TextView authorNameTextView;
        public TextView gradeTagTextView;
        public TextView subjectTagTextView;
        public TextView customTag1TextView;
        public TextView customTag2TextView;
        public TextView customTag3TextView;
        public TextView questionTextView;
        public TextView decorationTextView;
        public TextView watchIconTextView;
        public TextView replyIconTextView;
        public TextView watchCountTextView;
        public TextView replyCountTextView;
        public ImageView questionImageView;
        /**
         * The order of this list decides which tag lands in which view: grade view first, subject
         * view second, then the three custom tag views.
         */
        public List<TextView> TagTextViewList = new ArrayList<>();

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView.setOnClickListener(this);
            this.authorNameTextView = (TextView)itemView.findViewById(R.id.name_textview);
            this.gradeTagTextView = (TextView)itemView.findViewById(R.id.grade_tag_textview);
            this.subjectTagTextView = (TextView)itemView.findViewById(R.id.subject_tag_textview);
            this.customTag1TextView = (TextView)itemView.findViewById(R.id.custom_tag1_textview);
            this.customTag2TextView = (TextView)itemView.findViewById(R.id.custom_tag2_textview);
            this.customTag3TextView = (TextView)itemView.findViewById(R.id.custom_tag3_textview);
            this.questionTextView = (TextView)itemView.findViewById(R.id.question_text_textview);
            this.decorationTextView = (TextView)itemView.findViewById(R.id.decoration_textview);
            decorationTextView.setTypeface(mTypeface);
            // The icon glyphs do not change from row to row, so they are set once when the holder
            // is created rather than on each bind.
            decorationTextView.setText(String.valueOf(FontAwesome.Icon.faw_quote_right.getCharacter()));
            this.watchIconTextView = (TextView)itemView.findViewById(R.id.watch_icon_textview);
            watchIconTextView.setTypeface(mTypeface);
            watchIconTextView.setText(String.valueOf(FontAwesome.Icon.faw_eye.getCharacter()));
            this.replyIconTextView = (TextView)itemView.findViewById(R.id.reply_icon_textview);
            replyIconTextView.setTypeface(mTypeface);
            replyIconTextView.setText(String.valueOf(FontAwesome.Icon.faw_comments.getCharacter()));
            this.watchCountTextView = (TextView)itemView.findViewById(R.id.watch_count_textview);
            this.replyCountTextView = (TextView)itemView.findViewById(R.id.reply_count_textview);
            this.questionImageView = (ImageView)itemView.findViewById(R.id.question_image_imageview);
            this.questionAudioView = (ImageView)itemView.findViewById(R.id.question_audio_imageview);
            this.avatarImageView = (CircleImageView)itemView.findViewById(R.id.avatar_imageview);
            this.TagTextViewList.add(gradeTagTextView);
            this.TagTextViewList.add(subjectTagTextView);
            this.TagTextViewList.add(customTag1TextView);
            this.TagTextViewList.add(customTag2TextView);
            this.TagTextViewList.add(customTag3TextView);
        }

        @Override
        public void onClick(View v) {
            OfflineQuestion offlineQuestion = (OfflineQuestion)v.getTag();
            Intent intent = new Intent(mContext, OfflineAnswerListActivity.class);
            // The question is passed as a JSON string under this key rather than as an object.
            intent.putExtra("TAG_OFFLINE_QUESTION", new Gson().toJson(offlineQuestion));
            mContext.startActivity(intent);
        }
    }
}
