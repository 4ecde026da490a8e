/*
 * Shows the counselor's Q&A orders under two tabs: unconfirmed (statuses "toBeFinished" and
 * "received") and done ("finished"). Orders are fetched page by page through OrderInterfaces into
 * one RecyclerView adapter. Every fetch goes through getFinishedQAList(startIndex, isRefresh),
 * which sets the shared mIsRefresh and mIsLoadingMore flags. The single reply callback reads those
 * flags and mCurrentTabIndex to decide which list to clear or extend, then rebinds the adapter. A
 * permission-guarded broadcast receiver supplies the IDs of unconfirmed orders with new messages,
 * which toggle the notice image and trigger a reload or a rebind. initData must run before
 * initView, because initView attaches the adapter and sends the first request.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.adapter.FinishedQuestionAdapter;
import com.zalnolor.callcallTeacher.entity.GetOrdListRes;
import com.zalnolor.callcallTeacher.entity.OrderInfo;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.OrderInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 答疑订单历史记录
 * 此界面展示的是辅导员的历史答疑记录
 *
 */
public class FinishedQAListActivity extends BSActivity {

    private Context mContext;
    //待确认答疑标签
    private TextView mUnconfirmedTextView;
    //已完成历史答疑标签
    private TextView mDoneTextView;
    //无数据提示标签
    private TextView mNoContentTextView;
    //新答疑提示图片
    private ImageView mNoticeImageView;

    //代答问题列表数据
    private FinishedQuestionAdapter mFinishedQuestionAdapter;
    //数据接口对象
    private OrderInterfaces mOrderInterfaces;
    //代答问题列表
    RecyclerView mFinishedQAListView;
    //下拉刷新控件
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Kept as a field so onScrolled can read the last visible position from it.
     */
    LinearLayoutManager mLayoutManager;
    //广播Intent
    private IntentFilter mIntentFilter;

    public final int TAB_INDEX_UNCONFIRMED=0;
    public final int TAB_INDEX_DONE=1;
    //列表中最后一个可见item的位置
    private int mLastVisibleItemIndex=0;
    //有新消息的未确认订单ID列表
    private List<String> mNewMessgeOrderIDList=null;
    //订单状态列表
    private List<String> mStatusList=new ArrayList<String>();
    //已完成订单数据列表
    private List<OrderInfo> mFinishedOrderList=new ArrayList<OrderInfo>();
    //待确认订单数据列表
    private List<OrderInfo> mToBeFinishedOrderList=new ArrayList<OrderInfo>();
    //当前显示的数据tab栏
    private int mCurrentTabIndex=0;
    //是否是下拉刷新
    private boolean mIsRefresh=true;
    //是否正在加载下一页
    private boolean mIsLoadingMore=false;

    //下拉刷新响应
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener=new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A pull refresh always asks for the current tab from index 1 and replaces that tab's
            // list when the reply arrives.
            getFinishedQAList(true);
        }
    };

    //列表滚动到底部时加载更多
    private RecyclerView.OnScrollListener mOnScrollListener=new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // With 20 rows (positions 0 to 19), resting with row 19 visible gives 19+1 >= 20, so
            // the next page is requested. With an empty adapter the test also holds, because 0 >=
            // 0.
            if((mLastVisibleItemIndex+1)>=mFinishedQuestionAdapter.getItemCount()&&newState==RecyclerView.SCROLL_STATE_IDLE){
                // Skipped during a pull refresh because mIsRefresh is one shared flag. A page
                // request here would set it to false, and the refresh response would then append
                // instead of replacing the list. Skipped too while a page request is pending, so
                // the same page is not asked for and appended twice.
                if(!mSwipeRefreshLayout.isRefreshing()&&!mIsLoadingMore){
                    //需要加载更多
                    if(mCurrentTabIndex==TAB_INDEX_UNCONFIRMED){
                        // The start index counts items, not pages, and is one-based. With 20
                        // unconfirmed orders loaded, the request starts at 21 and asks for
                        // CommonUtil.PAGE_ITEM_COUNT more.
                        getFinishedQAList(mToBeFinishedOrderList.size()+1,false);
                    }else{
                        getFinishedQAList(mFinishedOrderList.size()+1,false);
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // LinearLayoutManager returns -1 (RecyclerView.NO_POSITION) when no row is laid out.
            mLastVisibleItemIndex=mLayoutManager.findLastVisibleItemPosition();
        }
    };

    /**
     * 待确认答疑标签响应
     */
    private View.OnClickListener mUnconfirmedListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the tab that is already selected does nothing. Otherwise the tab index is
            // stored before the request, so the status filter and the reply both use the new tab.
            if(mCurrentTabIndex!=TAB_INDEX_UNCONFIRMED){
                updateTabState(TAB_INDEX_UNCONFIRMED);
                getFinishedQAList(true);
            }
        }
    };

    /**
     * 已完成答疑标签响应
     */
    private View.OnClickListener mDoneListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mCurrentTabIndex!=TAB_INDEX_DONE){
                updateTabState(TAB_INDEX_DONE);
                getFinishedQAList(true);
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    //获取订单列表数据时的回调
    private IServerInterfaceCallBack mGetOrderListCallback=new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object obj, String errInfo) {
            // errInfo carries the numeric result code as text. Any code other than RESULT_CODE_OK
            // leaves both lists as they are and only shows the warning toast.
            switch (Integer.valueOf(errInfo)){
                case CommonUtil.RESULT_CODE_OK:
                    // The target list is chosen by the tab selected when the reply arrives.
                    if(mCurrentTabIndex==TAB_INDEX_UNCONFIRMED){
                        //待确认列表
                        if(mIsRefresh){
                            mToBeFinishedOrderList.clear();
                        }
                        mToBeFinishedOrderList.addAll(((GetOrdListRes)obj).getOrdList());
                        // Emptiness is checked after the merge, so an empty next page keeps the
                        // existing rows on screen. While empty, the adapter is not rebound; the
                        // list is only hidden.
                        if(mToBeFinishedOrderList.isEmpty()){
                            mNoContentTextView.setVisibility(View.VISIBLE);
                            mFinishedQAListView.setVisibility(View.INVISIBLE);
                        }else{
                            mNoContentTextView.setVisibility(View.INVISIBLE);
                            mFinishedQAListView.setVisibility(View.VISIBLE);
                            // Unconfirmed rows are bound together with the IDs of orders that have
                            // new messages. The done list is bound with the one-argument setData.
                            mFinishedQuestionAdapter.setData(mToBeFinishedOrderList,mNewMessgeOrderIDList);
                            mFinishedQuestionAdapter.notifyDataSetChanged();
                        }
                    }else{
                        //已完成列表
                        if(mIsRefresh){
                            mFinishedOrderList.clear();
                        }
                        mFinishedOrderList.addAll(((GetOrdListRes) obj).getOrdList());
                        if(mFinishedOrderList.isEmpty()){
                            mNoContentTextView.setVisibility(View.VISIBLE);
                            mFinishedQAListView.setVisibility(View.INVISIBLE);
                        }else{
                            mNoContentTextView.setVisibility(View.INVISIBLE);
                            mFinishedQAListView.setVisibility(View.VISIBLE);
                            mFinishedQuestionAdapter.setData(mFinishedOrderList);
                            mFinishedQuestionAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    SuperToastUtil.showSuperCardToast(FinishedQAListActivity.this, R.string.status_message_getorderlist_fail, SuperToastUtil.WarningToast, 2750, null);
                    break;
            }

            // Runs after both success and failure, so the spinner stops and the scroll listener
            // may request pages again.
            mSwipeRefreshLayout.setRefreshing(false);
            mIsLoadingMore=false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView; requesting one
        // later throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext=this;
        setContentView(R.layout.activity_finished_qalist);

        initData();
        initView();
    }

    private void initData(){

        // The receiver is registered before the query broadcast is sent, so an UPDATE broadcast
        // sent in response can already be received. The permission limits both directions to
        // holders of CommonUtil.BROADCAST_PERMISSION.
        mIntentFilter=new IntentFilter("UPDATE_UNCONFIRMED_ORDER_ID_LIST_ACTION");
        registerReceiver(mReceiver,mIntentFilter,CommonUtil.BROADCAST_PERMISSION,null);
        sendBroadcast(new Intent("GET_UNCONFIRMED_ORDER_ID_LIST_ACTION"), CommonUtil.BROADCAST_PERMISSION);

        // The adapter starts over the unconfirmed list, matching the default tab index 0.
        mFinishedQuestionAdapter=new FinishedQuestionAdapter(this,mToBeFinishedOrderList);
        //初始化接口对象
        mOrderInterfaces=new OrderInterfaces(this);
        // This one callback handles every list request, whichever tab or page it was for.
        mOrderInterfaces.setOnRequestFinishedListener(mGetOrderListCallback);
    }

    /**
     * 初始化界面元素
     */
    private void initView(){
        initTitleView();
        mUnconfirmedTextView=(TextView)findViewById(R.id.unconfirmed_textview);
        mUnconfirmedTextView.setOnClickListener(mUnconfirmedListener);
        mDoneTextView=(TextView)findViewById(R.id.done_textview);
        mDoneTextView.setOnClickListener(mDoneListener);
        mNoContentTextView=(TextView)findViewById(R.id.no_content_textview);
        mNoticeImageView=(ImageView)findViewById(R.id.notice_imageview);

        mFinishedQAListView=(RecyclerView)findViewById(R.id.finished_qa_listview);
        mSwipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.finished_qa_swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3,
                R.color.swipe_color_4);

        mLayoutManager=new LinearLayoutManager(this);
        mFinishedQAListView.setLayoutManager(mLayoutManager);
        mFinishedQAListView.addOnScrollListener(mOnScrollListener);
        mFinishedQAListView.setAdapter(mFinishedQuestionAdapter);

        // Styles the tabs and fixes mCurrentTabIndex before the first request, because the request
        // reads it to pick the status filter.
        updateTabState(mCurrentTabIndex);
        //页面初始化完成后进行订单请求
        getFinishedQAList(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initData. Without it, the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver(mReceiver);
        mFinishedQAListView.removeAllViews();
        mFinishedQAListView.removeAllViewsInLayout();
    }

    /**
     * 设置顶部标题和返回键
     */
    private void initTitleView() {
        TextView title=(TextView)findViewById(R.id.text);
        title.setText(R.string.finished_qa_page_title);
        ImageView back=(ImageView)findViewById(R.id.left_icon);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 获取订单列表
     * @param isRefresh 是否是刷新列表
     */
    private void getFinishedQAList(boolean isRefresh){
        getFinishedQAList(1,isRefresh);
    }

    /**
     * 获取订单列表
     * @param startIndex 请求数据的初始序号
     * @param isRefresh 是否是刷新列表
     */
    private void getFinishedQAList(int startIndex,boolean isRefresh){
        // The two flags are always opposite. For example, a page request sets mIsRefresh false and
        // mIsLoadingMore true, and the callback clears mIsLoadingMore whatever the result.
        mIsRefresh=isRefresh;
        mIsLoadingMore=!isRefresh;
        if(mIsRefresh){
            mSwipeRefreshLayout.setRefreshing(true);
        }
        //订单状态
        mStatusList.clear();
        // The status list is rebuilt on each call: the unconfirmed tab sends two statuses, the
        // done tab one.
        if(mCurrentTabIndex==TAB_INDEX_UNCONFIRMED){
            mStatusList.add("toBeFinished");
            mStatusList.add("received");
        }else{
            mStatusList.add("finished");
        }

        mOrderInterfaces.getOrdList(startIndex,CommonUtil.PAGE_ITEM_COUNT,mStatusList);
    }

    public int getCurrentTabIndex() {
        return mCurrentTabIndex;
    }

    /**
     * 切换标签状态：颜色、字体
     * @param index TAB_INDEX_UNCONFIRMED或者TAB_INDEX_DONE
     */
    private void updateTabState(int index){
        // The index is stored even when it matches neither constant; in that case no tab style
        // changes.
        mCurrentTabIndex=index;
        switch (index){
            case TAB_INDEX_DONE:
                setTextViewStyle(mUnconfirmedTextView,false);
                setTextViewStyle(mDoneTextView,true);
                break;
            case TAB_INDEX_UNCONFIRMED:
                setTextViewStyle(mUnconfirmedTextView,true);
                setTextViewStyle(mDoneTextView,false);
                break;
        }
    }

    /**
     * 设置TextView的字体是否加粗并设置对应的颜色
     * @param textView 当前的TextView
     * @param isBold 是否加粗
     */
    private void setTextViewStyle(TextView textView,boolean isBold){
        // Bolding is done on the view's TextPaint with fake bold rather than by swapping the
        // typeface.
        TextPaint tp=textView.getPaint();
        tp.setFakeBoldText(isBold);
        if(isBold){
            textView.setTextColor(getResources().getColor(R.color.common_tab_text_highlight_color));
        }else{
            textView.setTextColor(getResources().getColor(R.color.common_tab_text_normal_color));
        }
    }

    private BroadcastReceiver mReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if("UPDATE_UNCONFIRMED_ORDER_ID_LIST_ACTION".equals(action)){
                // The extra is null when absent. Null and empty both hide the new-message notice.
                mNewMessgeOrderIDList= intent.getStringArrayListExtra("TAG_UNCONFIRMED_ORDER_ID_LIST");
                if(mNewMessgeOrderIDList==null||mNewMessgeOrderIDList.isEmpty()){
                    mNoticeImageView.setVisibility(View.INVISIBLE);
                }else{
                    mNoticeImageView.setVisibility(View.VISIBLE);
                }

                // A finished order reloads the current tab from index 1. Otherwise only the
                // unconfirmed tab is rebound with the new IDs, without a network request, and the
                // done tab is left untouched.
                if(intent.getBooleanExtra("TAG_ORDER_FINISHED",false)){
                    //订单已关闭,刷新数据列表
                    getFinishedQAList(true);
                }else{
                    //订单未关闭，刷新数据状态
                    if(mCurrentTabIndex==TAB_INDEX_UNCONFIRMED){
                        //当前已经是待确认列表，直接刷新数据状态
                        mFinishedQuestionAdapter.setData(mToBeFinishedOrderList,mNewMessgeOrderIDList);
                        mFinishedQuestionAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };
}
