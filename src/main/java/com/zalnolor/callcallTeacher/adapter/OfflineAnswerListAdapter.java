/*
 * Feeds a RecyclerView with one question card followed by one card per offline answer. Position 0
 * maps to the question view type, and each later position maps to the answer at position minus
 * one, so getItemCount, getItemViewType and bindAnswerViewHolder must stay in step. Binding fills
 * each holder from the question or answer entities. Remote images load through Picasso, with
 * relative paths given a fixed media base prefix, and placeholder drawables are shown when a path
 * is absent. The two inner holders share the adapter's context, FontAwesome typeface and question
 * fields, and their click handlers open the question or answer detail activity.
 */
package com.zalnolor.callcallTeacher.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.zalnolor.callcallTeacher.activity.OfflineAnswerDetailActivity;
import com.zalnolor.callcallTeacher.activity.OfflineQuestionDetailActivity;
import com.zalnolor.callcallTeacher.entity.OfflineAnswer;
import com.zalnolor.callcallTeacher.entity.OfflineAnswerSummary;
import com.zalnolor.callcallTeacher.entity.OfflineQuestion;
import com.zalnolor.callcallTeacher.entity.OfflineQuestionSummary;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.squareup.picasso.Picasso;
import com.twigcodes.ui.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class OfflineAnswerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The two view-type values only need to differ; getItemViewType returns one of them and both
     * switch statements branch on them.
     */
    private final int ITEM_VIEW_TYPE_QUESTION = 0;
    private final int ITEM_VIEW_TYPE_ANSWER = 1;

    private Context mContext;
    private OfflineQuestion mOfflineQuestion;
    /**
     * Held apart from mOfflineQuestion and read only by the question card's click handler; it
     * stays null until setOfflineQuestionDetail is called, and while null, taps on the question
     * card do nothing.
     */
    private OfflineQuestion mOfflineQuestionDetail;
    /**
     * May be null, in which case getItemCount reports only the question card and no answer rows
     * are bound.
     */
    private List<OfflineAnswer> mOfflineAnswerList;
    private Typeface mTypeface;

    public OfflineAnswerListAdapter(Context context, OfflineQuestion question, List<OfflineAnswer> answerList) {
        mContext = context;
        mOfflineQuestion = question;
        mOfflineAnswerList = answerList;
        // Built once and shared by every holder to draw icon glyphs; the holder constructors read
        // it, so it must be set before the first onCreateViewHolder.
        mTypeface = new FontAwesome().getTypeface(mContext);
    }

    /**
     * Needs no notify call, because the value is only read at click time, not while binding.
     */
    public void setOfflineQuestionDetail(OfflineQuestion question) {
        mOfflineQuestionDetail = question;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than the two constants, which getItemViewType
        // never returns.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ITEM_VIEW_TYPE_QUESTION:
                View questionView = LayoutInflater.from(mContext).inflate(R.layout.card_item_question_layout, parent, false);
                holder = new QuestionViewHolder(questionView);
                break;
            case ITEM_VIEW_TYPE_ANSWER:
                View answerView = LayoutInflater.from(mContext).inflate(R.layout.card_item_answer_layout, parent, false);
                holder = new AnswerViewHolder(answerView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts hold because onCreateViewHolder built the holder for the same view type that
        // getItemViewType gives this position.
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_QUESTION:
                bindQuestionViewHolder((QuestionViewHolder) holder);
                break;
            case ITEM_VIEW_TYPE_ANSWER:
                bindAnswerViewHolder((AnswerViewHolder) holder, position);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With three answers, getItemCount is 4: position 0 is the question and positions 1 to 3
        // are answers 0 to 2.
        return position == 0 ? ITEM_VIEW_TYPE_QUESTION : ITEM_VIEW_TYPE_ANSWER;
    }

    @Override
    public int getItemCount() {

        // 题目加上答案的数量,默认最少显示一个
        return mOfflineAnswerList == null ? 1 : mOfflineAnswerList.size() + 1;
    }


    private void bindAnswerViewHolder(final AnswerViewHolder holder, int position) {


        // Subtracts one because position 0 is taken by the question card; position 2 reads answer
        // index 1.
        OfflineAnswer answer = mOfflineAnswerList.get(position - 1);
        OfflineAnswerSummary answerSummary = answer.getSummary();

        // 设置answerId
        holder.itemView.setTag(answer.getAnswerID());

        // 设置昵称
        holder.authorNameTextView.setText(answer.getAuthorName());

        // The follow-count view shows the answer's up count.
        holder.followCountTextView.setText(String.valueOf(answer.getUps()));

        // 设置简介
        holder.answerTextView.setText(answerSummary.getText());

        // 设置答复时间
        holder.timeTextView.setText(CommonUtil.TimestampToString(mContext,answer.getCreateTime()));


        // 设置点赞状态
        if (answer.isUp())
            holder.thumbupTextView.setTextColor(mContext.getResources().getColor(R.color.callcall_primary_color));
        else
            holder.thumbupTextView.setTextColor(Color.parseColor("#727272"));

        // 加载头像
        String avatarImagepath = answer.getAuthorAvatar();
        // An absolute path is used as is, while a relative one gets the media base prefix before
        // loading.
        if (avatarImagepath != null && !avatarImagepath.isEmpty()) {
            if (! avatarImagepath.startsWith("http://"))
                avatarImagepath = "http://media.example:8062/" + avatarImagepath;
            // The default avatar shows while the image loads and also if the load fails.
            Picasso.with(mContext)
                    .load(avatarImagepath)
                    .placeholder(R.drawable.default_student_avatar)
                    .error(R.drawable.default_student_avatar)
                    .into(holder.avatarImageView);
        } else {
            // 取消复用行上次未完成的头像加载
            Picasso.with(mContext).cancelRequest(holder.avatarImageView);
            // Set after the cancel, so a late result from an earlier bind cannot overwrite the
            // default avatar on this recycled row.
            holder.avatarImageView.setImageResource(R.drawable.default_student_avatar);
        }
    }

    private void bindQuestionViewHolder(QuestionViewHolder holder) {
        // Every field is read once up front; the question summary must be non-null or the message
        // lookup below throws.
        OfflineQuestionSummary questionSummarySimple = mOfflineQuestion.getQuestionSummary();
        List<String> customTags = mOfflineQuestion.getTag();
        String gradeTag = mOfflineQuestion.getGrade();
        String subjectTag = mOfflineQuestion.getSubject();
        String watchCount = mOfflineQuestion.getWatch();
        String replyCount = mOfflineQuestion.getReply();
        String avatarImagePath = mOfflineQuestion.getAuthorAvatar();
        String message = questionSummarySimple.getText();
        String imagePath = questionSummarySimple.getImage();
        String orientation = questionSummarySimple.getOrientation();
        String audioPath = questionSummarySimple.getVoice();


        // 设置问题简介内容
        holder.questionTextView.setText(message);

        // 设置问题图片
        if (imagePath != null && !imagePath.isEmpty()) {
            if (! imagePath.startsWith("http://"))
                imagePath = "http://media.example:8062/" + imagePath;

            // 横图 or 竖图
            if ("portrait".equals(orientation)) {
                // Picasso's resizeDimen takes width then height, so portrait images get the
                // max-height dimension as width and the max-width dimension as height, while the
                // else branch uses them the other way round.
                Picasso.with(mContext)
                        .load(imagePath)
                        .resizeDimen(R.dimen.message_image_maxH,R.dimen.message_image_maxW)
                        .placeholder(R.drawable.default_offline_pic)
                        .error(R.drawable.default_offline_pic)
                        .into(holder.questionImageView);
            } else {
                Picasso.with(mContext)
                        .load(imagePath)
                        .resizeDimen(R.dimen.message_image_maxW,R.dimen.message_image_maxH)
                        .placeholder(R.drawable.default_offline_pic)
                        .error(R.drawable.default_offline_pic)
                        .into(holder.questionImageView);
            }
        } else
            holder.questionImageView.setImageResource(R.drawable.default_offline_pic);

        // 设置头像照片
        if (avatarImagePath != null && !avatarImagePath.isEmpty()) {
            if (! avatarImagePath.startsWith("http://"))
                avatarImagePath = "http://media.example:8062/" + avatarImagePath;
            Picasso.with(mContext)
                    .load(avatarImagePath)
                    .placeholder(R.drawable.default_student_avatar)
                    .error(R.drawable.default_student_avatar)
                    .into(holder.avatarImageView);
        } else
            holder.avatarImageView.setImageResource(R.drawable.default_student_avatar);

        // 设置音频图标
        if (audioPath != null && !audioPath.isEmpty())
            holder.questionAudioView.setVisibility(View.VISIBLE);
        else
            holder.questionAudioView.setVisibility(View.INVISIBLE);

        // 设置昵称
        holder.authorNameTextView.setText(mOfflineQuestion.getAuthorName());

        // 添加Tag列表,最多5行
        List<String> tags = new ArrayList<>();

        // Tags are collected in the order grade, subject, then custom tags, which matches the
        // order of TagTextViewList, so a present grade lands in the grade view.
        if (gradeTag != null && ! gradeTag.isEmpty())
            // 在tags前添加年级
            tags.add(gradeTag);

        if (subjectTag != null && ! subjectTag.isEmpty())
            // 在tags前添加科目
            tags.add(subjectTag);

        // 添加自定义标签
        if (customTags != null)
            tags.addAll(customTags);
        // When the list is empty, all five tag views are hidden in the else branch.
        if (! tags.isEmpty()) {
            // Caps at the number of tag views. With a grade, a subject and four custom tags, six
            // entries give five filled views, and the last custom tag is dropped.
            for (int i = 0; i< Math.min(tags.size(), holder.TagTextViewList.size()); ++i) {
                // 设置标签文字
                holder.TagTextViewList.get(i).setText(tags.get(i));
            }
            // With only grade, subject and one custom tag, views 0 to 2 get text and views 3 and 4
            // are cleared and set to GONE.
            if (tags.size() < holder.TagTextViewList.size()) {
                for (int i = tags.size(); i< holder.TagTextViewList.size(); ++i) {
                    holder.TagTextViewList.get(i).setText(null);
                    holder.TagTextViewList.get(i).setVisibility(View.GONE);
                }
            }
        } else
            for (int i = 0; i< holder.TagTextViewList.size(); ++i)
                holder.TagTextViewList.get(i).setVisibility(View.GONE);

        // The watch and reply counts arrive as strings; a null or empty value shows as "0".
        if (watchCount != null && !watchCount.isEmpty())
            holder.watchCountTextView.setText(watchCount);
        else
            holder.watchCountTextView.setText("0");

        if (replyCount != null && !replyCount.isEmpty())
            holder.replyCountTextView.setText(replyCount);
        else
            holder.replyCountTextView.setText("0");

    }

    /**
     * The class is inner rather than static, so it reads the adapter's mTypeface, mContext and
     * mOfflineQuestionDetail directly.
     */
    class QuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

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
        public ImageView questionAudioView;
        public CircleImageView avatarImageView;
        /**
         * Holds the five tag views in the order filled in the constructor below.
         */
        public List<TextView> TagTextViewList = new ArrayList<>();

        public QuestionViewHolder(View itemView) {
            super(itemView);
            // Makes the whole card the click target, handled by onClick below.
            super.itemView.setOnClickListener(this);

            authorNameTextView = (TextView) itemView.findViewById(R.id.name_textview);
            gradeTagTextView = (TextView) itemView.findViewById(R.id.grade_tag_textview);
            subjectTagTextView = (TextView) itemView.findViewById(R.id.subject_tag_textview);
            customTag1TextView = (TextView) itemView.findViewById(R.id.custom_tag1_textview);
            customTag2TextView = (TextView) itemView.findViewById(R.id.custom_tag2_textview);
            customTag3TextView = (TextView) itemView.findViewById(R.id.custom_tag3_textview);
            questionTextView = (TextView) itemView.findViewById(R.id.question_text_textview);
            decorationTextView = (TextView) itemView.findViewById(R.id.decoration_textview);
            // Each icon view needs the FontAwesome typeface, or its glyph character would render
            // as a plain character from the default font.
            decorationTextView.setTypeface(mTypeface);
            decorationTextView.setText(String.valueOf(FontAwesome.Icon.faw_quote_right.getCharacter()));
            watchIconTextView = (TextView) itemView.findViewById(R.id.watch_icon_textview);
            watchIconTextView.setTypeface(mTypeface);
            watchIconTextView.setText(String.valueOf(FontAwesome.Icon.faw_eye.getCharacter()));
            replyIconTextView = (TextView) itemView.findViewById(R.id.reply_icon_textview);
            replyIconTextView.setTypeface(mTypeface);
            replyIconTextView.setText(String.valueOf(FontAwesome.Icon.faw_comments.getCharacter()));
            watchCountTextView = (TextView) itemView.findViewById(R.id.watch_count_textview);
            replyCountTextView = (TextView) itemView.findViewById(R.id.reply_count_textview);

            questionImageView = (ImageView) itemView.findViewById(R.id.question_image_imageview);
            questionAudioView = (ImageView) itemView.findViewById(R.id.question_audio_imageview);
            avatarImageView = (CircleImageView) itemView.findViewById(R.id.avatar_imageview);

            // The order of this list sets which view each tag position fills in
            // bindQuestionViewHolder.
            TagTextViewList.add(gradeTagTextView);
            TagTextViewList.add(subjectTagTextView);
            TagTextViewList.add(customTag1TextView);
            TagTextViewList.add(customTag2TextView);
            TagTextViewList.add(customTag3TextView);
        }

        @Override
        public void onClick(View v) {
            // Taps before setOfflineQuestionDetail has supplied a question are ignored.
            if(mOfflineQuestionDetail != null) {
                Intent intent = new Intent(mContext,OfflineQuestionDetailActivity.class);
                // The detail question is passed as a Gson JSON string under this extra key, so the
                // receiving activity must deserialize it with a matching type.
                intent.putExtra("TAG_OFFLINE_QUESTION",new Gson().toJson(mOfflineQuestionDetail));
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Also an inner class; its click handler uses the adapter's context and question.
     */
    class AnswerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CircleImageView avatarImageView;
        public TextView authorNameTextView;
        public TextView followCountTextView;
        public TextView answerTextView;
        public TextView timeTextView;
        public TextView thumbupTextView;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            // The click listener is attached once here, while the answer ID it needs arrives later
            // through the item view tag set at bind time.
            super.itemView.setOnClickListener(this);

            avatarImageView = (CircleImageView) itemView.findViewById(R.id.avatar_imageview);
            authorNameTextView = (TextView) itemView.findViewById(R.id.name_textview);
            followCountTextView = (TextView) itemView.findViewById(R.id.follow_count_textview);
            answerTextView = (TextView) itemView.findViewById(R.id.answer_message_textview);
            timeTextView = (TextView) itemView.findViewById(R.id.answer_time_textview);
            thumbupTextView = (TextView) itemView.findViewById(R.id.answer_thumbup_textview);
            // The text is set before the typeface, which gives the same result, since the glyph
            // only renders correctly once the typeface is applied.
            thumbupTextView.setText(String.valueOf(FontAwesome.Icon.faw_star.getCharacter()));
            thumbupTextView.setTypeface(mTypeface);
        }

        @Override
        public void onClick(View v) {
            // Reads the answer ID that bindAnswerViewHolder stored as the item view's tag; the
            // cast requires that ID to be a String.
            String answerId = (String) v.getTag();
            Intent intent = new Intent(mContext,OfflineAnswerDetailActivity.class);
            // The question ID comes from the question given to the constructor, not from the
            // detail object, so answer taps work even if setOfflineQuestionDetail was never
            // called.
            intent.putExtra("TAG_OFFLINE_QUESTION_ID",mOfflineQuestion.getOffID());
            intent.putExtra("TAG_OFFLINE_ANSWER_ID",answerId);
            mContext.startActivity(intent);
        }
    }
}
