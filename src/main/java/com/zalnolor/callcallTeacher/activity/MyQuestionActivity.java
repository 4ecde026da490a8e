/*
 * Shows the user's own questions in a pull-to-refresh list with three sort tabs, loading them page
 * by page through an OfflineInterfaces object. The first load, a pull-down and a tab change all
 * call getOfflineTopicList with refresh set, which restarts at item 1. Scrolling to the list end
 * while no request is running asks for the next page. Every reply reaches one callback, which
 * reads the shared mIsRefresh flag to decide whether to clear mMyOfflineQuestion before appending,
 * then switches between the list and an empty-state text. A failed load shows a warning toast, and
 * if nothing has loaded the screen closes when the toast is dismissed.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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

import com.mikepenz.iconics.typeface.FontAwesome;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.adapter.MyQuestionAdapter;
import com.zalnolor.callcallTeacher.entity.OfflineQuestion;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.OfflineInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;
import com.twigcodes.ui.supertoasts.SuperToast;
import com.twigcodes.ui.supertoasts.util.OnDismissWrapper;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

import java.util.ArrayList;
import java.util.List;

public class MyQuestionActivity extends BSActivity implements MaterialTabListener {
    // 视图
    RelativeLayout title_layout; //标题栏布局
    ImageView mBackIcon; // 返回按钮
    /**
     * Holds three tabs added in initView, at positions 0 to 2, which onTabSelected maps to a value
     * of mSortType.
     */
    MaterialTabHost mTabHost;
    /**
     * Its refreshing state also serves as the busy flag: it is set before every request and
     * cleared on every reply, and the scroll listener sends nothing while it is set.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mMyQuestionRecyclerView;
    // 上下文
    Context mContext;
    // 提示对话框
    private SweetAlertDialog mLoadingDialog;
    // 字体管理
    private Typeface mTypeface;
    // 我的提问栏空提示文字
    private TextView mNoContentTextView;
    // 我的提问适配器
    MyQuestionAdapter mMyQuestionAdapter;
    // RecyclerView布局管理器
    LinearLayoutManager mLayoutManager;
    // ListView子项最后可见项目序号
    private int mLastVisibleItemIndex = 0;
    // 提问列表排列方式
    private String mSortType = "";
    // 当前动作是否为刷新数据
    boolean mIsRefresh = false;
    // 获取我的提问、问答列表后台接口
    private OfflineInterfaces mOfflineInterfaces;
    // 我的提问列表
    private List<OfflineQuestion> mMyOfflineQuestion = new ArrayList<>();

    // 滚动时监听
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // 当不滚动时
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Load more only when the last visible row is the final adapter item and no
                // request is running (the spinner turns for each). The start index is 1-based, so
                // with 10 items loaded the next request starts at 11.
                if ((mLastVisibleItemIndex + 1) >= mMyQuestionAdapter.getItemCount() && newState == RecyclerView.SCROLL_STATE_IDLE && (!mSwipeRefreshLayout.isRefreshing())) {
                    getOfflineTopicList(mMyOfflineQuestion.size() + 1, false);
                }
            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Records the last row on screen after each scroll so that, once scrolling stops, the
            // idle check can tell whether the end was reached; it stays 0 until the first scroll.
            mLastVisibleItemIndex = mLayoutManager.findLastVisibleItemPosition();
        }
    };

    // 下拉刷新监听
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A pull-down reloads from item 1 with the current sort and replaces the list.
            getOfflineTopicList(true);
        }
    };

    // 获取须知问答列表回调
    private IServerInterfaceCallBack mGetOfflineTopicListCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object obj, String errInfo) {
            // Cleared before the result is checked, on success and failure alike, so a later
            // pull-down or load-more is not blocked.
            mSwipeRefreshLayout.setRefreshing(false);
            // errInfo carries the numeric result code as text; only CommonUtil.RESULT_CODE_OK
            // counts as success.
            switch (Integer.valueOf(errInfo)) {
                case CommonUtil.RESULT_CODE_OK:
                    if (mIsRefresh) {
                        // A refresh reply replaces the rows and a load-more reply is appended;
                        // mIsRefresh holds the flag of the most recent request sent.
                        mMyOfflineQuestion.clear();
                    }

                    // On success obj is cast to a List of OfflineQuestion without a check.
                    mMyOfflineQuestion.addAll((List<OfflineQuestion>)obj);
                    // The adapter holds this same list instance, so it only needs notifying
                    // after the list changes, an emptied list included.
                    mMyQuestionAdapter.notifyDataSetChanged();
                    // INVISIBLE hides the view but keeps its layout space, so the list and the
                    // empty text trade places without the layout shifting.
                    if (mMyOfflineQuestion.isEmpty()) {
                        mMyQuestionRecyclerView.setVisibility(View.INVISIBLE);
                        mNoContentTextView.setVisibility(View.VISIBLE);
                    } else {
                        mMyQuestionRecyclerView.setVisibility(View.VISIBLE);
                        mNoContentTextView.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    // On failure the list keeps its rows; the toast shows for 2750 ms, and on
                    // dismissal onDismissListener closes the screen only when no questions were
                    // loaded.
                    SuperToastUtil.showSuperCardToast(MyQuestionActivity.this, R.string.status_message_getofflinetopiclist_fail, SuperToastUtil.WarningToast, 2750, new OnDismissWrapper(null, onDismissListener));
                    break;
            }
        }
    };

    /**
     * Attached to interface objects that a refresh has replaced, so their late replies are
     * ignored.
     */
    private IServerInterfaceCallBack mDroppedReplyCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object obj, String errInfo) {
        }
    };

    private SuperToast.OnDismissListener onDismissListener = new SuperToast.OnDismissListener() {
        @Override
        public void onDismiss(View view) {
            // After a failed load, an empty list leaves the screen with nothing to show, so it
            // closes; if earlier pages are present it stays open.
            if (mMyOfflineQuestion.isEmpty()) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 取消标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_question);
        // 获取上下文
        mContext = this;
        // Order matters: initView needs the adapter built in initData. The first request needs
        // mSwipeRefreshLayout, which initView creates.
        initData();
        initView();
        // 获取我的提问列表
        getOfflineTopicList(true);
    }

    private void initData() {
        mTypeface = new FontAwesome().getTypeface(mContext);
        mMyQuestionAdapter = new MyQuestionAdapter(this, mMyOfflineQuestion);
        mOfflineInterfaces = new OfflineInterfaces(this);
        // The same callback is attached again to each new interface object that
        // getOfflineTopicList creates on a refresh.
        mOfflineInterfaces.setOnRequestFinishedListener(mGetOfflineTopicListCallback);
    }

    private void initView() {

        // 实例化标题栏
        title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        mBackIcon = (ImageView) findViewById(R.id.left_icon);
        // 监听关闭按键
        mBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 设置标题内容
        TextView titleText = (TextView) findViewById(R.id.text);
        String title = getResources().getString
                (R.string.my_question_activity_title);
        // An empty nick selects the default title; otherwise the nick is formatted into the
        // title's format string.
        String nick = CommonUtil.getNick(mContext);
        if (nick.isEmpty())
        {
            title = getResources().getString(R.string.my_question_activity_title_default);
        }
        else
        {
            title = String.format(title, nick);
        }
        titleText.setText(title);

        // 初始化模态对话框
        initDialog();

        mNoContentTextView = (TextView) findViewById(R.id.no_content_textview);
        mTabHost = (MaterialTabHost)findViewById(R.id.my_question_tab_host);
        // The tabs are added in the order time, agree, favorite, which gives the positions 0, 1
        // and 2 that onTabSelected maps to sort types.
        mTabHost.addTab(mTabHost.newTab().setText(getResources().
                        getString(R.string.my_question_tab_sort_by_time)).
                        setTabListener(this)
        );

        mTabHost.addTab(mTabHost.newTab().setText(getResources().
                        getString(R.string.my_question_tab_sort_by_agree))
                .setTabListener(this));

        mTabHost.addTab(mTabHost.newTab().setText(getResources().
                        getString(R.string.my_question_tab_sort_by_favorite))
                .setTabListener(this));

        // 问题列表
        mMyQuestionRecyclerView = (RecyclerView)findViewById(R.id.my_question_listview);
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.my_question_swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        mLayoutManager = new LinearLayoutManager(this);
        mMyQuestionRecyclerView.setLayoutManager(mLayoutManager);
        mMyQuestionRecyclerView.addOnScrollListener(mOnScrollListener);
        // The adapter wraps the same mMyOfflineQuestion list that the callback clears and fills.
        mMyQuestionRecyclerView.setAdapter(mMyQuestionAdapter);
    }

    // 初始化对话框
    private void initDialog() {
        mLoadingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        mLoadingDialog.getProgressHelper().setBarColor(Color.parseColor(getResources().getString(R.string.app_blue_color)));
        mLoadingDialog.setTitleText(getResources().getString(R.string.dialog_message_getofflinetopiclist));
        mLoadingDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //release the image
        releaseImageView(mBackIcon);
    }

    /**
     * 释放ImageView中的资源
     *
     * @param image
     */
    private void releaseImageView(ImageView image) {
        // Detaches the drawable's callback so it keeps no reference back to the view, then clears
        // both the image and the background.
        Drawable d = image.getDrawable();
        if (d != null) {
            d.setCallback(null);
        }
        image.setImageDrawable(null);
        image.setBackgroundResource(0);
    }

    /**
     * 获取问答列表
     */
    private void getOfflineTopicList(boolean isRefresh) {
        // A refresh always starts from item 1.
        getOfflineTopicList(1, isRefresh);
    }

    /**
     * 获取问答列表
     */
    private void getOfflineTopicList(int nStartIndex, boolean isRefresh) {
        // Stored for the callback, which cannot tell from the reply whether it answers a refresh
        // or a load-more.
        mIsRefresh = isRefresh;
        if (isRefresh) {
            // A reply still due to an earlier request, such as a load-more of the tab just left,
            // goes to the old interface object, which drops it.
            mOfflineInterfaces.setOnRequestFinishedListener(mDroppedReplyCallback);
            mOfflineInterfaces = new OfflineInterfaces(this);
            mOfflineInterfaces.setOnRequestFinishedListener(mGetOfflineTopicListCallback);
        }

        // The spinner turns for a load-more too, so the scroll listener sends no second one.
        mSwipeRefreshLayout.setRefreshing(true);

        // Requests CommonUtil.PAGE_ITEM_COUNT items starting at nStartIndex; the default sort, an
        // empty mSortType, is sent as null rather than as an empty string.
        mOfflineInterfaces.getMyOfflineTopicList(nStartIndex, CommonUtil.PAGE_ITEM_COUNT,
                mSortType.isEmpty() ? null : mSortType);
    }

    @Override
    public void onTabSelected(MaterialTab materialTab) {
        mTabHost.setSelectedNavigationItem(materialTab.getPosition());
        // Position 1 sorts by "watch" and position 2 by "reply"; position 0 and any other position
        // use the default sort. In every case the list reloads from item 1.
        switch (materialTab.getPosition()) {
            case 0:
                mSortType = "";
                break;
            case 1:
                mSortType = "watch";
                break;
            case 2:
                mSortType = "reply";
                break;
            default:
                mSortType = "";
                break;
        }
        getOfflineTopicList(true);
    }

    @Override
    public void onTabReselected(MaterialTab materialTab) {

    }

    @Override
    public void onTabUnselected(MaterialTab materialTab) {

    }
}
