/*
 * Shows a paged list of replies to one offline answer and lets the user rate each one. Two
 * OfflineInterfaces objects are kept apart so list loads and rating requests report to different
 * callbacks. getOfflineReplyList(start, refresh) records in mRefreshFlag whether the response
 * should replace or extend mOfflineReplyList, turns on the refresh spinner and asks for one page;
 * the list callback then merges the page and tells the adapter. Loads start from onResume, from
 * pull-to-refresh, from a successful rating and from the scroll listener once the last row is
 * reached. A rating never edits the list locally; it triggers a reload from the first item.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.iconics.typeface.FontAwesome;
import com.squareup.picasso.Picasso;
import com.twigcodes.ui.CircleImageView;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.entity.OfflineReply;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.OfflineInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the comments (replies) of the answer in the TAG_OFFLINE_ANSWER_ID extra in pages of 10,
 * with pull-to-refresh and load-more. A comment's star rates it up or takes the rating back. The
 * title's right text opens AddCommentsActivity with the same extras; the list reloads when this
 * screen comes back.
 */
public class CommentsActivity extends BSActivity {
    private Context mContext;
    private SwipeRefreshLayout mCommentsRefreshLayout;
    private RecyclerView mCommentsRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private CommentsAdapter mCommentsAdapter;

    /**
     * The adapter's data; a refresh replaces it and a load-more appends to it, each time followed
     * by notifyDataSetChanged.
     */
    private List<OfflineReply> mOfflineReplyList = new ArrayList<>();

    /**
     * Two instances because each holds one listener: list results go to
     * mGetOfflineReplyListCallback and rating results to mRateOfflineReplyCallback.
     */
    private OfflineInterfaces mOfflineListInterfaces, mOfflineRateInterfaces;

    private Typeface mTypeface;

    // 条目位置
    private int mLastVisibleItemIndex = 0;

    /**
     * Cleared when a load-more page comes back empty and set again by each refresh; while false
     * the scroll listener asks for no more pages.
     */
    private boolean mNeedLoadingMoreFlag = true;
    /**
     * Whether the request in flight is a refresh; only the latest call's value is kept, so the
     * callback merges every response by whatever was set last.
     */
    private boolean mRefreshFlag = true;

    /**
     * The answer ID selects the replies to load and rate; both IDs are forwarded to
     * AddCommentsActivity.
     */
    private String mQuestionID, mAnswerID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        setContentView(R.layout.activity_comments);
        // initData must run first: initTitleView uses mTypeface and initView uses the adapter it
        // creates.
        initData();
        initView();
    }

    private void initData() {
        mQuestionID = getIntent().getStringExtra("TAG_OFFLINE_QUESTION_ID");
        mAnswerID = getIntent().getStringExtra("TAG_OFFLINE_ANSWER_ID");

        // FontAwesome typeface, so the star glyph and the title's right text draw in that icon
        // font.
        mTypeface = new FontAwesome().getTypeface(mContext);
        mCommentsAdapter = new CommentsAdapter();

        mOfflineListInterfaces = new OfflineInterfaces(this);
        mOfflineListInterfaces.setOnRequestFinishedListener(mGetOfflineReplyListCallback);
        mOfflineRateInterfaces = new OfflineInterfaces(this);
        mOfflineRateInterfaces.setOnRequestFinishedListener(mRateOfflineReplyCallback);
    }

    private void initView() {
        initTitleView();

        mCommentsRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.comments_refreshlayout);
        mCommentsRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        mCommentsRefreshLayout.setOnRefreshListener(mOnRefreshListener);

        mLinearLayoutManager = new LinearLayoutManager(mContext);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mCommentsRecyclerView = (RecyclerView) findViewById(R.id.comments_recyclerview);
        mCommentsRecyclerView.setLayoutManager(mLinearLayoutManager);
        mCommentsRecyclerView.addOnScrollListener(mOnScrollListener);
        mCommentsRecyclerView.setAdapter(mCommentsAdapter);
    }

    private void initTitleView() {
        TextView titleTextView = (TextView) findViewById(R.id.text);
        titleTextView.setText(getString(R.string.comments_activity_title));
        ImageView backButton = (ImageView) findViewById(R.id.left_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 设置评论按钮
        TextView rightIconTextView = (TextView) findViewById(R.id.right_icon_text);
        rightIconTextView.setTypeface(mTypeface);
        rightIconTextView.setText(getString(R.string.comments_activity_title_right_text));
        rightIconTextView.setVisibility(View.VISIBLE);
        rightIconTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddCommentsActivity.class);
                intent.putExtra("TAG_OFFLINE_QUESTION_ID", mQuestionID);
                intent.putExtra("TAG_OFFLINE_ANSWER_ID", mAnswerID);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also shows a comment just added in AddCommentsActivity.
        getOfflineReplyList();
    }

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            getOfflineReplyList();
        }
    };

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Loads the next page only when more may exist, the last visible row is the last item
            // (index 9 with 10 items gives 9 + 1 >= 10), scrolling has stopped and no load is
            // running.
            if (mNeedLoadingMoreFlag && mLastVisibleItemIndex + 1 >= mCommentsAdapter.getItemCount() && newState == RecyclerView.SCROLL_STATE_IDLE && !mCommentsRefreshLayout.isRefreshing()) {
                // Start indexes are 1-based: with 10 comments loaded, the next page starts at 11.
                getOfflineReplyList(mOfflineReplyList.size() + 1, false);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Cached on each scroll step so the state-change check above can read it.
            mLastVisibleItemIndex = mLinearLayoutManager.findLastVisibleItemPosition();
        }
    };

    /**
     * Reloads from the first item and replaces the list.
     */
    private void getOfflineReplyList() {
        getOfflineReplyList(1, true);
    }

    private void getOfflineReplyList(int startIndex, boolean refresh) {
        // Set before the request so the callback knows whether to replace or append.
        mRefreshFlag = refresh;
        // The spinner also serves as the busy flag the scroll listener checks, so no load-more
        // starts while another load is shown as running.
        mCommentsRefreshLayout.setRefreshing(true);
        // Asks for CommonUtil.PAGE_ITEM_COUNT replies to this answer, beginning at startIndex.
        mOfflineListInterfaces.getOfflineReplyList(startIndex, CommonUtil.PAGE_ITEM_COUNT, mAnswerID);
    }

    private IServerInterfaceCallBack mGetOfflineReplyListCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object obj, String errInfo) {
            // Stopped on every outcome, so a failed load does not block the scroll listener.
            mCommentsRefreshLayout.setRefreshing(false);
            // errInfo carries the numeric result code as a string; obj is cast to a list of
            // replies only when that code is RESULT_CODE_OK.
            switch (Integer.valueOf(errInfo)) {
                case CommonUtil.RESULT_CODE_OK:
                    List<OfflineReply> list = (List<OfflineReply>) obj;
                    // A refresh replaces the list; a load-more that returns nothing stops
                    // further load-more until the next refresh.
                    if (mRefreshFlag) {
                        mOfflineReplyList.clear();
                        mNeedLoadingMoreFlag = true;
                    } else if (list.isEmpty()) {
                        mNeedLoadingMoreFlag = false;
                    }
                    mOfflineReplyList.addAll(list);
                    // A full rebind, because the list may have been replaced and not only
                    // extended.
                    mCommentsAdapter.notifyDataSetChanged();
                    break;
                default:
                    // On failure the list and mNeedLoadingMoreFlag stay as they were.
                    SuperToastUtil.showSuperCardToast(CommentsActivity.this, R.string.status_message_getofflinereplylist_fail, SuperToastUtil.WarningToast, 2750, null);
                    break;
            }
        }
    };

    /**
     * The rating is shown once the list is reloaded with the server's counts.
     */
    private IServerInterfaceCallBack mRateOfflineReplyCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object obj, String errInfo) {
            // Other results are dropped without a message, so the star keeps its old colour.
            if (Integer.valueOf(errInfo) == CommonUtil.RESULT_CODE_OK) {
                getOfflineReplyList();
            }
        }
    };

    /**
     * Shows each comment in the answer card layout: author, rating and text.
     */
    class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.card_item_answer_layout, parent, false);
            return new CommentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {
            // position indexes mOfflineReplyList directly, so every change to that list must be
            // followed by a notify call.
            OfflineReply reply = mOfflineReplyList.get(position);
            // The star's click reads the comment back from this tag.
            holder.thumbupTextView.setTag(reply);
            holder.authorNameTextView.setText(reply.getAuthorNick());
            holder.followCountTextView.setText(String.valueOf(reply.getUps()));
            holder.commentTextView.setText(reply.getMsg());
            holder.timeTextView.setText(CommonUtil.TimestampToString(mContext, reply.getCreateTime()));
            // Primary colour when isUp is set on the reply, grey otherwise; the click handler uses
            // the same flag to pick up or cancelup.
            if (reply.isUp())
                holder.thumbupTextView.setTextColor(mContext.getResources().getColor(R.color.callcall_primary_color));
            else
                holder.thumbupTextView.setTextColor(Color.parseColor("#727272"));

            String avatarImagepath = reply.getAuthorAvatar();
            // A null or empty avatar path shows the default image without any network load.
            if (avatarImagepath != null && !avatarImagepath.isEmpty()) {
                // A path that does not start with the http scheme is taken as relative and is
                // prefixed with the media server's base address.
                if (!avatarImagepath.startsWith("http://"))
                    avatarImagepath = "http://media.example:8062/" + avatarImagepath;
                // Placeholder and error images stop a recycled row from showing the previous
                // reply's avatar while loading or after a failed load.
                Picasso.with(mContext)
                        .load(avatarImagepath)
                        .placeholder(R.drawable.default_student_avatar)
                        .error(R.drawable.default_student_avatar)
                        .into(holder.avatarImageView);
            } else
                holder.avatarImageView.setImageResource(R.drawable.default_student_avatar);
        }

        @Override
        public int getItemCount() {
            return mOfflineReplyList.size();
        }

        /**
         * Holds one reply row and also serves as the star's click listener.
         */
        class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public CircleImageView avatarImageView;
            public TextView authorNameTextView;
            public TextView followCountTextView;
            public TextView commentTextView;
            public TextView timeTextView;
            public TextView thumbupTextView;

            public CommentViewHolder(View itemView) {
                super(itemView);
                avatarImageView = (CircleImageView) itemView.findViewById(R.id.avatar_imageview);
                authorNameTextView = (TextView) itemView.findViewById(R.id.name_textview);
                followCountTextView = (TextView) itemView.findViewById(R.id.follow_count_textview);
                commentTextView = (TextView) itemView.findViewById(R.id.answer_message_textview);
                timeTextView = (TextView) itemView.findViewById(R.id.answer_time_textview);
                thumbupTextView = (TextView) itemView.findViewById(R.id.answer_thumbup_textview);
                // Glyph, font and listener are set once per holder; each bind changes only the
                // star's colour and tag.
                thumbupTextView.setText(String.valueOf(FontAwesome.Icon.faw_star.getCharacter()));
                thumbupTextView.setTypeface(mTypeface);
                thumbupTextView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The tag holds the reply last bound to this row, so a recycled row rates the
                // reply it now shows.
                OfflineReply reply = (OfflineReply) v.getTag();
                // Toggles the rating: a reply already rated up sends cancelup, any other sends up;
                // the list then reloads through mRateOfflineReplyCallback.
                mOfflineRateInterfaces.rateOfflineReply(reply.getAnswerReplyID(), reply.isUp() ? "cancelup" : "up");
            }
        }
    }
}
