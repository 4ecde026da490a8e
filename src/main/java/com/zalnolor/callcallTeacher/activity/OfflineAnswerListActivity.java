/*
 * Shows the answers to one offline question as a paged, pull-to-refresh list. The question comes
 * in as JSON in the intent and is parsed with Gson, and its ID drives two OfflineInterfaces
 * instances. One fetches the topic detail once and passes it to the adapter. The other fetches
 * pages of answers into mOfflineAnswerList, the list the adapter displays. Each request sets
 * mRefreshFlag before it is sent, and the answer callback reads it to replace or extend the list.
 * An empty appended page turns further loading off until the next refresh.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mikepenz.iconics.typeface.FontAwesome;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.adapter.OfflineAnswerListAdapter;
import com.zalnolor.callcallTeacher.entity.OfflineAnswer;
import com.zalnolor.callcallTeacher.entity.OfflineQuestion;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.OfflineInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.twigcodes.ui.supertoasts.SuperToast;
import com.twigcodes.ui.supertoasts.util.OnDismissWrapper;

import java.util.ArrayList;
import java.util.List;

public class OfflineAnswerListActivity extends BSActivity {
    private Context mContext;
    private SwipeRefreshLayout mAnswerRefreshLayout;
    private RecyclerView mAnswerRecyclerView;
    private OfflineAnswerListAdapter mOfflineAnswerListAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * The adapter holds this same list object, so the callback changes it in place and then calls
     * notifyDataSetChanged instead of handing over a new list.
     */
    private List<OfflineAnswer> mOfflineAnswerList = new ArrayList<>();

    private OfflineQuestion mOfflineQuestion;
    /**
     * There are two instances because each has one finished-listener, which sends detail results
     * and answer-list results to different callbacks.
     */
    private OfflineInterfaces mOfflineDetailInterfaces, mOfflineListInterfaces;

    private Typeface mTypeface;

    // 条目位置
    private int mLastVisibleItemIndex = 0;

    /**
     * Set to false only when an append returns an empty page, and set back to true by every
     * refresh. While it is false, scrolling to the bottom requests nothing.
     */
    private boolean mNeedLoadingMoreFlag = true;
    /**
     * Written by each request just before it is sent and read by the answer-list callback, so it
     * reflects the most recently issued request.
     */
    private boolean mRefreshFlag = true;

    private String mOffID, mNickName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        setContentView(R.layout.activity_offline_answer_list);
        // initData must run first, because initView uses the adapter and mOfflineListInterfaces it
        // creates, and initTitleView reads mOfflineQuestion.
        initData();
        initView();
    }

    private void initData() {
        // 获取问题
        String questionJson = getIntent().getStringExtra("TAG_OFFLINE_QUESTION");

        Gson gson = new Gson();
        // The launching screen must put the question JSON under this key. Every later step reads
        // the ID, author and topic from this parsed object.
        mOfflineQuestion = gson.fromJson(questionJson, OfflineQuestion.class);

        // 获取活动编号
        mOffID = mOfflineQuestion.getOffID();

        mNickName = mOfflineQuestion.getAuthorName();

        // 字体
        mTypeface = new FontAwesome().getTypeface(mContext);

        // 初始化回复列表
        mOfflineAnswerListAdapter = new OfflineAnswerListAdapter(mContext, mOfflineQuestion, mOfflineAnswerList);

        mOfflineDetailInterfaces = new OfflineInterfaces(this);
        mOfflineDetailInterfaces.setOnRequestFinishedListener(mGetOfflineTopicDetailCallback);
        // Sent once per screen. Only a successful result reaches the adapter.
        mOfflineDetailInterfaces.getOfflineTopicDetail(mOffID);

        mOfflineListInterfaces = new OfflineInterfaces(this);
        // The listener is attached here but no request is sent yet. The first page is requested at
        // the end of initView, once the refresh layout exists, because each request turns its
        // spinner on.
        mOfflineListInterfaces.setOnRequestFinishedListener(mGetOfflineAnswerListCallback);
    }

    private void initView() {
        initTitleView();

        // 刷新控件
        mAnswerRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.offline_answer_refreshlayout);
        // 设置刷新样式
        mAnswerRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        // 设置刷新监听
        mAnswerRefreshLayout.setOnRefreshListener(mOnRefreshListener);

        mLinearLayoutManager = new LinearLayoutManager(mContext);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mAnswerRecyclerView = (RecyclerView) findViewById(R.id.answer_recyclerview);
        mAnswerRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAnswerRecyclerView.setOnScrollListener(mOnScrollListener);
        mAnswerRecyclerView.setAdapter(mOfflineAnswerListAdapter);
        mAnswerRecyclerView.setHasFixedSize(true);

        getOfflineAnswerList();
    }

    private void initTitleView() {
        // 设置标题
        TextView titleTextView = (TextView) findViewById(R.id.text);
        if(mNickName != null && !mNickName.isEmpty()) {
            String title = getString(R.string.offline_answer_list_page_title);
            title = String.format(title, mNickName);
            titleTextView.setText(title);
        }
        else {
            titleTextView.setText(getString(R.string.offline_answer_list_page_title_default));
        }

        titleTextView.setText(mOfflineQuestion.getTopic());
        // 设置返回按钮
        ImageView backButton = (ImageView) findViewById(R.id.left_icon);
        backButton.setBackgroundResource(R.drawable.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 设置回答按钮
        TextView rightIconTextView = (TextView) findViewById(R.id.right_icon_text);
        rightIconTextView.setTypeface(mTypeface);
        rightIconTextView.setText(getString(R.string.offline_answer_list_page_title_right_text));
        rightIconTextView.setVisibility(View.VISIBLE);
        rightIconTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddOfflineAnswerActivity.class);
                // Only the question ID is passed to the answer form.
                intent.putExtra("TAG_OFFLINE_QUESTION_ID", mOfflineQuestion.getOffID());
                startActivity(intent);
            }
        });

    }

    /**
     * 刷新回复列表监听器
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            getOfflineAnswerList();
        }
    };

    /**
     * 滚动监听器
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // More is loaded only when scrolling has stopped, the last visible position is the
            // adapter's final item, no request is spinning and the last append was not empty. For
            // example, with 10 items the last position is 9, and 9 + 1 >= 10 fires the request.
            if (mNeedLoadingMoreFlag && mLastVisibleItemIndex + 1 >= mOfflineAnswerListAdapter.getItemCount() && newState == RecyclerView.SCROLL_STATE_IDLE && !mAnswerRefreshLayout.isRefreshing()) {
                // The start index is 1-based and follows the loaded items. With 20 answers loaded,
                // the next page starts at 21.
                getOfflineAnswerList(mOfflineAnswerList.size() + 1, false);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Cached on every scroll so that onScrollStateChanged can compare it once the list
            // settles.
            mLastVisibleItemIndex = mLinearLayoutManager.findLastVisibleItemPosition();
        }
    };

    private void getOfflineAnswerList() {
        // A refresh always asks for the first page and replaces the whole list.
        getOfflineAnswerList(1, true);
    }

    private void getOfflineAnswerList(int startIndex, boolean refresh) {
        mRefreshFlag = refresh;
        // The spinner also acts as a busy flag. The scroll listener checks isRefreshing so
        // load-more requests don't stack, and the callback clears it.
        mAnswerRefreshLayout.setRefreshing(true);
        mOfflineListInterfaces.getOfflineAnswerList(startIndex, CommonUtil.PAGE_ITEM_COUNT, mOffID);
    }


    private SuperToast.OnDismissListener onDismissListener = new SuperToast.OnDismissListener() {
        @Override
        public void onDismiss(View view) {
            // After a failure toast the screen closes only if no answers are loaded. A failed
            // load-more keeps the answers already shown.
            if(mOfflineAnswerList.isEmpty()) {
                finish();
            }
        }
    };

    private IServerInterfaceCallBack mGetOfflineTopicDetailCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object obj, String errInfo) {
            // errInfo holds the numeric result code as text. Only RESULT_CODE_OK is acted on, and
            // other codes leave the adapter unchanged.
            int errCode = Integer.valueOf(errInfo);
            switch (errCode) {
                case CommonUtil.RESULT_CODE_OK:
                    mOfflineAnswerListAdapter.setOfflineQuestionDetail((OfflineQuestion) obj);
                    break;
            }
        }
    };

    private IServerInterfaceCallBack mGetOfflineAnswerListCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object obj, String errInfo) {
            // Cleared on success and failure alike, which also allows load-more again.
            mAnswerRefreshLayout.setRefreshing(false);
            int errCode = Integer.valueOf(errInfo);
            switch (errCode) {
                case CommonUtil.RESULT_CODE_OK:
                    List<OfflineAnswer> list = (List<OfflineAnswer>) obj;

                    // A refresh clears the list and turns paging back on. An empty append turns
                    // paging off. A non-empty append simply extends the list.
                    if (mRefreshFlag) {
                        mOfflineAnswerList.clear();
                        mNeedLoadingMoreFlag = true;
                    }
                    else if (list.isEmpty()) {
                        mNeedLoadingMoreFlag = false;
                    }
                    mOfflineAnswerList.addAll(list);
                    mOfflineAnswerListAdapter.notifyDataSetChanged();
                    // Only a refresh jumps back to the top. Appended pages keep the current scroll
                    // position.
                    if (mRefreshFlag) mAnswerRecyclerView.scrollToPosition(0);
                    break;
                default:
                    // Shows the toast for 2750 ms. When it is dismissed, onDismissListener decides
                    // whether to close the screen.
                    SuperToastUtil.showSuperCardToast(OfflineAnswerListActivity.this, R.string.status_message_getofflineanswerlist_fail,SuperToastUtil.WarningToast,
                            2750, new OnDismissWrapper(null, onDismissListener));
            }
        }
    };

}
