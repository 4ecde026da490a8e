/*
 * Lists offline questions under three tabs that differ only in the sort key sent to the server.
 * The selected tab's position indexes mTabList, which sets mCurrentTab. Selecting a tab or pulling
 * to refresh reloads from page one, and scrolling to the bottom appends the next page. One
 * OfflineInterfaces instance sends every request to a single callback. That callback uses
 * mRefreshFlag to replace or extend mOfflineQuestionList, which the adapter shares, and switches
 * between the list and an empty-state text. On the time tab, load-more also sends the update time
 * of the last loaded question.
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

import com.mikepenz.iconics.typeface.FontAwesome;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.adapter.OfflineQuestionListAdapter;
import com.zalnolor.callcallTeacher.entity.OfflineQuestion;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.OfflineInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.twigcodes.ui.supertoasts.SuperToast;
import com.twigcodes.ui.supertoasts.util.OnDismissWrapper;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

import java.util.ArrayList;
import java.util.List;

public class OfflineQuestionListActivity extends BSActivity implements MaterialTabListener {

    private MaterialTabHost mQuestionTabHost;
    private RecyclerView mQuestionRecyclerView;
    private SwipeRefreshLayout mQuestionRefreshLayout;
    private OfflineQuestionListAdapter mOfflineQuestionListAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private TextView mNoContentTextView;
    /**
     * These strings are sent to the server as the sort key. Their order in mTabList must match the
     * order in which the tabs are added in initView.
     */
    private final String TAB_POST = "time", TAB_HOT = "hot", TAB_COMMENT = "reply";

    private List<OfflineQuestion> mOfflineQuestionList = new ArrayList<>();

    private Context mContext;
    private Typeface mTypeface;

    private OfflineInterfaces mOfflineInterfaces;

    // 条目位置
    private int mLastVisibleItemIndex = 0;

    private boolean mNeedLoadingMoreFlag = true;
    private boolean mRefreshFlag = true;

    // Tab界面列表
    private List<String> mTabList = new ArrayList<String>();
    /**
     * Starts on the time key, which matches tab position 0 before any tab is selected.
     */
    private String mCurrentTab = TAB_POST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        setContentView(R.layout.activity_offline_question_list);
        initData();
        initView();
    }

    private void initData() {

        // Added in the same order as the tabs in initView, because onTabSelected maps a tab
        // position to an entry here. For example, position 1 gives "hot".
        mTabList.add(TAB_POST);
        mTabList.add(TAB_HOT);
        mTabList.add(TAB_COMMENT);

        mTypeface = new FontAwesome().getTypeface(mContext);
        mOfflineQuestionListAdapter = new OfflineQuestionListAdapter(mContext, mOfflineQuestionList);

        mOfflineInterfaces = new OfflineInterfaces(OfflineQuestionListActivity.this);
        // Every list request, whether refresh, tab change or load-more, reports to this one
        // callback.
        mOfflineInterfaces.setOnRequestFinishedListener(mGetOfflineTopicListCallback);

    }

    private void initView() {
        initTitleView();

        mQuestionTabHost = (MaterialTabHost) findViewById(R.id.offline_question_tab_host);
        mQuestionTabHost.addTab(mQuestionTabHost.newTab().setText(getString(R.string.offline_question_list_tab_latest_post)).setTabListener(this));
        mQuestionTabHost.addTab(mQuestionTabHost.newTab().setText(getString(R.string.offline_question_list_tab_hot)).setTabListener(this));
        mQuestionTabHost.addTab(mQuestionTabHost.newTab().setText(getString(R.string.offline_question_list_tab_most_comment)).setTabListener(this));

        // 刷新容器
        mQuestionRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.offline_question_refreshlayout);
        // 设置刷新样式
        mQuestionRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        // 设置刷新监听
        mQuestionRefreshLayout.setOnRefreshListener(mOnRefreshListener);

        mLinearLayoutManager = new LinearLayoutManager(mContext);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mNoContentTextView = (TextView) findViewById(R.id.no_content_textview);
        mQuestionRecyclerView = (RecyclerView) findViewById(R.id.question_recyclerview);
        mQuestionRecyclerView.setLayoutManager(mLinearLayoutManager);
        mQuestionRecyclerView.setOnScrollListener(mOnScrollListener);
        mQuestionRecyclerView.setAdapter(mOfflineQuestionListAdapter);
        mQuestionRecyclerView.setHasFixedSize(true);

        // Initial load for the default tab. It must come after the refresh layout is found,
        // because the request turns its spinner on.
        getOfflineTopicList();
    }

    private void initTitleView() {
        // 设置标题
        TextView titleTextView = (TextView) findViewById(R.id.text);
        titleTextView.setText(getResources().getString(R.string.offline_question_list_page_title));
        // 设置返回按钮
        ImageView backButton = (ImageView) findViewById(R.id.left_icon);
        backButton.setBackgroundResource(R.drawable.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 设置创建问题按钮
        TextView rightIconTextView = (TextView) findViewById(R.id.right_icon_text);
        rightIconTextView.setTypeface(mTypeface);
        rightIconTextView.setText(getString(R.string.offline_question_list_page_title_right_text));
        rightIconTextView.setVisibility(View.VISIBLE);
        rightIconTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddOfflineQuestionActivity.class);
                // Opens the question form with no extras.
                startActivity(intent);
            }
        });

    }

    /**
     * 刷新监听器
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            getOfflineTopicList();
        }
    };

    /**
     * 滚动监听器
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // Load-more fires only when scrolling has stopped, the last visible position is the
            // adapter's final item, no request is spinning and the previous append was not empty.
            // For example, with 20 items the last position is 19, and 19 + 1 >= 20 triggers it.
            if (mNeedLoadingMoreFlag && mLastVisibleItemIndex + 1 >= mOfflineQuestionListAdapter.getItemCount() && newState == RecyclerView.SCROLL_STATE_IDLE && !mQuestionRefreshLayout.isRefreshing()) {
                // The 1-based start index follows the loaded items. With 20 questions loaded, the
                // next page starts at 21.
                getOfflineTopicList(mOfflineQuestionList.size() + 1, false);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            mLastVisibleItemIndex = mLinearLayoutManager.findLastVisibleItemPosition();
        }
    };

    private void getOfflineTopicList() {
        // Used by pull-to-refresh and by tab changes. It always starts at page one and replaces
        // the list.
        getOfflineTopicList(1, true);
    }

    private void getOfflineTopicList(int startIndex, boolean refresh) {
        mRefreshFlag = refresh;
        // The spinner marks a request in flight. The scroll listener checks it, and the callback
        // clears it.
        mQuestionRefreshLayout.setRefreshing(true);
        String sinceTime = null;
        // 按时间排序加载更多时，以最后一条的更新时间为起点
        if (mCurrentTab.equals(TAB_POST) && !mRefreshFlag) {
            // Taken from the last question currently in the list, the one shown at the bottom.
            sinceTime = mOfflineQuestionList.get(mOfflineQuestionList.size() - 1).getUpdateTime();
        }

        mOfflineInterfaces.getOfflineTopicList(startIndex, CommonUtil.PAGE_ITEM_COUNT, null, null, mCurrentTab, sinceTime);
    }


    private SuperToast.OnDismissListener onDismissListener = new SuperToast.OnDismissListener() {
        @Override
        public void onDismiss(View view) {
            // After a failure toast the screen closes only if no questions are loaded. A failed
            // load-more keeps the existing list.
            if(mOfflineQuestionList.isEmpty()) {
                finish();
            }
        }
    };

    @Override
    public void onTabSelected(MaterialTab materialTab) {
        // Keeps the tab host's highlight in step with the tap, then switches the sort key and
        // reloads from page one.
        mQuestionTabHost.setSelectedNavigationItem(materialTab.getPosition());
        mCurrentTab = mTabList.get(materialTab.getPosition());
        getOfflineTopicList();
    }

    /**
     * Reselecting the current tab does nothing, so reloading it is left to pull-to-refresh.
     */
    @Override
    public void onTabReselected(MaterialTab materialTab) {
    }

    @Override
    public void onTabUnselected(MaterialTab materialTab) {
    }

    private IServerInterfaceCallBack mGetOfflineTopicListCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object obj, String errInfo) {
            // Cleared on success and failure alike, which allows load-more again.
            mQuestionRefreshLayout.setRefreshing(false);
            // errInfo holds the numeric result code as text. Only RESULT_CODE_OK updates the list.
            int errCode = Integer.valueOf(errInfo);
            switch (errCode) {
                case CommonUtil.RESULT_CODE_OK:
                    List<OfflineQuestion> list = (List<OfflineQuestion>) obj;

                    // A refresh clears the list and turns paging back on. An empty append turns
                    // paging off. A non-empty append just extends the list.
                    if (mRefreshFlag) {
                        mOfflineQuestionList.clear();
                        mNeedLoadingMoreFlag = true;
                    }
                    else if (list.isEmpty()) {
                        mNeedLoadingMoreFlag = false;
                    }
                    mOfflineQuestionList.addAll(list);
                    // The list can be empty after merging when a refresh returns nothing. In that
                    // case the list is hidden and the no-content text is shown, and INVISIBLE
                    // keeps both views' layout space.
                    if(mOfflineQuestionList.isEmpty()) {
                        mQuestionRecyclerView.setVisibility(View.INVISIBLE);
                        mNoContentTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        mQuestionRecyclerView.setVisibility(View.VISIBLE);
                        mNoContentTextView.setVisibility(View.INVISIBLE);
                        mOfflineQuestionListAdapter.notifyDataSetChanged();
                        // Only a refresh or tab change jumps back to the top. Appended pages keep
                        // the scroll position.
                        if(mRefreshFlag) mQuestionRecyclerView.scrollToPosition(0);
                    }
                    break;
                default:
                    // Shows the toast for 2750 ms. When it is dismissed, onDismissListener decides
                    // whether to close the screen.
                    SuperToastUtil.showSuperCardToast(OfflineQuestionListActivity.this, R.string.status_message_getofflinetopiclist_fail, SuperToastUtil.WarningToast, 2750, new OnDismissWrapper(null, onDismissListener));
            }
        }
    };


}
