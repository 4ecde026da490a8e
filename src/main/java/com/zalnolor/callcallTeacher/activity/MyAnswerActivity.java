/*
 * Lists the user's offline answers in one of three orders chosen by tabs, loading pages through
 * OfflineInterfaces into mMyOfflineAnswerList. A refresh (on start, on pull, or on tab selection)
 * starts at index 1, replaces the list and swaps in a fresh interface object; a load-more appends
 * the next page. Each request turns the refresh spinner on and the reply callback turns it off,
 * and the scroll listener checks that spinner so only one request runs at a time. A failed request
 * shows a toast whose dismissal closes the screen when no answers are loaded.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.adapter.MyAnswerAdapter;
import com.zalnolor.callcallTeacher.entity.MyOfflineAnswer;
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

/**
 * Implements MaterialTabListener so the three sort tabs report their selection to this activity.
 */
public class MyAnswerActivity extends BSActivity implements MaterialTabListener {

    Context mContext;
    ImageView mBackIcon;
    MaterialTabHost mTabHost;
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mMyAnswerRecyclerView;
    LinearLayoutManager mLayoutManager;
    MyAnswerAdapter mMyAnswerAdapter;
    RelativeLayout title_layout;

    //无内容时的提示文字
    private TextView mNoContentTextView;
    //offline interface
    private OfflineInterfaces mOfflineInterfaces;
    //是否是下拉刷新
    boolean mIsRefresh = false;
    //我的离线记录列表
    private List<MyOfflineAnswer> mMyOfflineAnswerList = new ArrayList<MyOfflineAnswer>();
    //排序规则,为空时按时间排序
    private String mSortType = "";
    //列表中最后一个可见item的位置
    private int mLastVisibleItemIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_answer);
        mContext = this;

        // initData must run first because initView hands the adapter it creates to the
        // RecyclerView.
        initData();
        initView();

        // The first load uses the sort type "", which onTabSelected also gives to tab 0.
        getMyOfflineAnswerList(true);
    }

    private void initView() {
        title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        mBackIcon = (ImageView) findViewById(R.id.left_icon);
        mBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleText = (TextView) findViewById(R.id.text);
        String title = getResources().getString(R.string.my_answer_activity_title);
        // An empty nick uses the default title as is. Otherwise the title resource is a format
        // string that receives the nick.
        String nick = CommonUtil.getNick(mContext);
        if (nick.isEmpty()) {
            title = getResources().getString(R.string.my_answer_activity_title_default);
        } else {
            title = String.format(title, nick);
        }
        titleText.setText(title);
        mNoContentTextView=(TextView)findViewById(R.id.no_content_textview);

        mTabHost = (MaterialTabHost) findViewById(R.id.my_answer_tab_host);
        // The order of addTab calls fixes the positions 0, 1 and 2 that onTabSelected maps to sort
        // types.
        mTabHost.addTab(mTabHost.newTab().setText(getResources().getString(R.string.my_answer_tab_sort_by_time)).setTabListener(this));
        mTabHost.addTab(mTabHost.newTab().setText(getResources().getString(R.string.my_answer_tab_sort_by_agree)).setTabListener(this));
        mTabHost.addTab(mTabHost.newTab().setText(getResources().getString(R.string.my_answer_tab_sort_by_favorite)).setTabListener(this));

        mMyAnswerRecyclerView = (RecyclerView) findViewById(R.id.my_answer_listview);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.my_answer_swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3,
                R.color.swipe_color_4);

        mLayoutManager = new LinearLayoutManager(this);
        mMyAnswerRecyclerView.setLayoutManager(mLayoutManager);
        mMyAnswerRecyclerView.addOnScrollListener(mOnScrollListener);
        mMyAnswerRecyclerView.setAdapter(mMyAnswerAdapter);
    }

    private void initData() {
        mMyAnswerAdapter = new MyAnswerAdapter(this, mMyOfflineAnswerList);
        mOfflineInterfaces = new OfflineInterfaces(this);
        mOfflineInterfaces.setOnRequestFinishedListener(mGetMyOfflineAnswerCallback);
    }

    /**
     * 下拉刷新时的回调
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A pull refresh reloads from index 1 with the current sort type.
            getMyOfflineAnswerList(true);
        }
    };

    /**
     * 列表上滑时的回调
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if ((mLastVisibleItemIndex + 1) >= mMyAnswerAdapter.getItemCount() && newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Skipped while a request runs (the spinner turns for each), so the shared
                // mIsRefresh flag is not switched to append mode mid-refresh and no page is asked
                // for twice.
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    // The start index is one-based and counts items. With 20 answers loaded, the
                    // request starts at 21.
                    getMyOfflineAnswerList(mMyOfflineAnswerList.size() + 1, false);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // LinearLayoutManager returns -1 when no row is laid out.
            mLastVisibleItemIndex = mLayoutManager.findLastVisibleItemPosition();
        }
    };

    private IServerInterfaceCallBack mDroppedReplyCallback=new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object obj, String errInfo) {
        }
    };

    /**
     * 获取我回复的问答列表回调
     */
    private IServerInterfaceCallBack mGetMyOfflineAnswerCallback=new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object obj, String errInfo) {
            // Stopping the spinner first, for both outcomes, is what lets the scroll listener
            // request another page.
            mSwipeRefreshLayout.setRefreshing(false);

            // errInfo holds the numeric result code as text. Any code other than RESULT_CODE_OK
            // keeps the list unchanged and shows the toast.
            switch (Integer.valueOf(errInfo)){
                case CommonUtil.RESULT_CODE_OK:
                    if(mIsRefresh) {
                        mMyOfflineAnswerList.clear();
                    }
                    // On success obj is cast to a list of answers; a refresh has already emptied
                    // the list, so this rebuilds it.
                    mMyOfflineAnswerList.addAll((List<MyOfflineAnswer>) obj);
                    //刷新数据
                    mMyAnswerAdapter.notifyDataSetChanged();
                    // Visibility follows the merged list, so an empty later page keeps earlier
                    // rows visible.
                    if(mMyOfflineAnswerList.isEmpty()){
                        mMyAnswerRecyclerView.setVisibility(View.INVISIBLE);
                        mNoContentTextView.setVisibility(View.VISIBLE);
                    }else{
                        mMyAnswerRecyclerView.setVisibility(View.VISIBLE);
                        mNoContentTextView.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    // The dismiss wrapper routes the toast's dismissal to onDismissListener below.
                    SuperToastUtil.showSuperCardToast(MyAnswerActivity.this, R.string.status_message_getofflinetopiclist_fail, SuperToastUtil.WarningToast, 2750, new OnDismissWrapper(null, onDismissListener));
                    break;
            }
        }
    };

    private SuperToast.OnDismissListener onDismissListener=new SuperToast.OnDismissListener() {
        @Override
        public void onDismiss(View view) {
            //当前没有数据，提示无结果后直接返回上一界面
            if(mMyOfflineAnswerList.isEmpty()){
                finish();
            }
        }
    };

    /**
     * 获取我回复的问答列表
     * @param isRefresh 是下拉刷新/加载更多
     */
    private void getMyOfflineAnswerList(boolean isRefresh){
        // A refresh always starts at index 1.
        getMyOfflineAnswerList(1, isRefresh);
    }

    /**
     * 获取我回复的问答列表
     * @param startIndex 查询列表的初始索引
     * @param isRefresh 是下拉刷新/加载更多
     */
    private void getMyOfflineAnswerList(int startIndex,boolean isRefresh){
        // The reply callback reads this flag to choose between replacing and appending.
        mIsRefresh=isRefresh;
        if(isRefresh){
            // A reply still due to an earlier request, such as a load-more of the tab just left,
            // goes to the old interface object, which drops it.
            mOfflineInterfaces.setOnRequestFinishedListener(mDroppedReplyCallback);
            // Only a refresh creates a new interface object; a load-more reuses the current one,
            // so its reply reaches the live callback.
            mOfflineInterfaces=new OfflineInterfaces(this);
            mOfflineInterfaces.setOnRequestFinishedListener(mGetMyOfflineAnswerCallback);
        }
        // 加载更多时也显示刷新，列表滚动监听据此不重复请求
        mSwipeRefreshLayout.setRefreshing(true);
        // The empty sort type (tab 0) is sent as null; "reply" and "collect" are sent as they are.
        mOfflineInterfaces.getMyOfflineAnswers(startIndex,CommonUtil.PAGE_ITEM_COUNT,mSortType.isEmpty()?null:mSortType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the back icon's drawable and background are released here.
        releaseImageView(mBackIcon);
    }

    private void releaseImageView(ImageView imageView){
        Drawable d=imageView.getDrawable();
        if(d!=null){
            // Clearing the callback stops the drawable from keeping a reference to the view.
            d.setCallback(null);
        }
        imageView.setImageDrawable(null);
        // Resource 0 removes the background.
        imageView.setBackgroundResource(0);
    }

    @Override
    public void onTabSelected(MaterialTab materialTab) {
        // Keeps the highlighted tab in step with the tab that was tapped.
        mTabHost.setSelectedNavigationItem(materialTab.getPosition());
        switch (materialTab.getPosition()) {
            case 0:
                mSortType = "";
                break;
            case 1:
                mSortType = "reply";
                break;
            case 2:
                mSortType = "collect";
                break;
            default:
                mSortType = "";
                break;
        }
        // Every selection reloads from index 1, dropping the rows loaded under the previous sort
        // type.
        getMyOfflineAnswerList(true);
    }

    @Override
    public void onTabReselected(MaterialTab materialTab) {

    }

    @Override
    public void onTabUnselected(MaterialTab materialTab) {

    }
}
