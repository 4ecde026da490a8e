/*
 * Shows a teacher's pending orders as a list and keeps it current from three sources: a first-page
 * fetch from the server, order messages pushed through MQTTManager, and per-order detail lookups.
 * Every source hands its result to mHandler, which alone changes mOrderList and the list view, so
 * updates land on the thread that created the fragment. The start and stop buttons ask the server
 * to switch the teacher's status, and the returned status picks the online or offline layout. The
 * observer registered in onCreateView is removed in onDestroy, and a resync runs on each resume
 * that follows a pause.
 */
package com.zalnolor.plugins.navigation;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.MainActivity;
import com.zalnolor.callcallTeacher.activity.UserInfoActivity;
import com.zalnolor.callcallTeacher.adapter.OrderListViewAdapter;
import com.zalnolor.callcallTeacher.entity.GetOrdListRes;
import com.zalnolor.callcallTeacher.entity.GetOrderDetailRes;
import com.zalnolor.callcallTeacher.entity.OrderInfo;
import com.zalnolor.callcallTeacher.entity.TeacherGrade;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.OrderInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.TeacherInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.zalnolor.mqtt.MQTTManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoutoutFragment extends Fragment implements Observer {

	/** ListView */
	private ListView mOnlineDataListView;
	/** TEXTVIEW */
	private TextView mOnlineChooseSubjectTextView;
	/** ImageView */
	private ImageView mOnlineNoQuestionImageView;
	/** Layout */
	private View mFragmentView;
	private View mOnlineLayout;
	private View mOfflineLayout;
	/** Button */
	private TextView mShoutoutStopBtn;
	private TextView mShoutoutStartBtn;
	private OrderInterfaces orderRequest;
	private ArrayList<OrderInfo> mOrderList = new ArrayList<OrderInfo>();
	private OrderListViewAdapter mOrderAdapter;
	/**
	 * Message codes read by mHandler; a message whose what stays 0 reaches the default branch and
	 * is ignored.
	 */
	private final int UPDATE_ORDERLIST_VIEW_STATUS = 1000;
	private final int ORDER_RECEIVED = 1001;
	private final int ORDER_CANCELED = 1002;
	private final int ORDER_GRABBED = 1003;
	private final int SYNC_ORDER_LIST = 1004;
	private final int ORDER_WITH_WRONG_STATUS = 1005;

	Context mContext = null;
	public enum ViewMode { ONLINE, OFFLINE }
	private ViewMode mViewMode = ViewMode.ONLINE;
	
	private TeacherInterfaces mTeacherInterfaces;
	
	
	//回调接口
	boolean mSycPendingOrder = false;
	/**
	 * Result of getPendingOrdList; failures are dropped silently, and a success is handed to
	 * mHandler as SYNC_ORDER_LIST so the merge runs on the handler's thread.
	 */
	IServerInterfaceCallBack mGetPendingOrderListCallback = new IServerInterfaceCallBack() {

		@Override
		public void onRequestFinished(Object data, String failureCondition) {
	
			if(failureCondition != null ) {
				return;
			}
			Message msg = new Message();
			msg.what = SYNC_ORDER_LIST;
			msg.obj = data;
			mHandler.sendMessage(msg);
		}
		
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mFragmentView = inflater.inflate(R.layout.fragment_shoutout, container, false);
		mContext = this.getActivity();
		// initData must run before initView, because initView attaches mOrderAdapter to the list
		// and the start and stop listeners use mTeacherInterfaces.
		initData();
		initView();
		orderRequest = new OrderInterfaces(getActivity());
		// Registers for pushed messages, which arrive through update(); onDestroy removes this
		// registration.
		MQTTManager.getInstance().addObserver(this);

		return mFragmentView;
	}
	
	/**
	 * Marks that the next resume must refetch orders that may have changed while the fragment was
	 * hidden; the flag starts false, so the first resume does not fetch.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mSycPendingOrder = true;
	}

	@Override
	public void onResume(){
		super.onResume();
		if(mSycPendingOrder){
			sycPendingOrderList();
			mSycPendingOrder = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MQTTManager.getInstance().removeObserver(this);
	}
	

	/**
	 * Requests only page 1 of PAGE_ITEM_COUNT orders; the callback is set again on the shared
	 * orderRequest before each call.
	 */
	public void sycPendingOrderList(){
		
		orderRequest.setOnRequestFinishedListener(mGetPendingOrderListCallback);
		orderRequest.getPendingOrdList(1, CommonUtil.PAGE_ITEM_COUNT);
		
	}

	/**
	 * Looks up one order's current status on a fresh OrderInterfaces, and mHandler removes the
	 * order from the list if it is no longer pending. errInfo is parsed as a number, and only
	 * RESULT_CODE_OK is handled. A status other than received or canceled leaves message.what at
	 * 0, so the handler ignores it.
	 */
	public void deleteUnavaliableOrder(String orderId){
		OrderInterfaces orderInterfaces = new OrderInterfaces(getActivity());
		orderInterfaces.setOnRequestFinishedListener(new IServerInterfaceCallBack() {
			
			@Override
			public void onRequestFinished(Object obj, String errInfo) {
				switch (Integer.valueOf(errInfo)) {
				case CommonUtil.RESULT_CODE_OK:
					GetOrderDetailRes res = (GetOrderDetailRes) obj;
					OrderInfo order = res.getOrderInfo();
					if(!order.getStatus().equals("pending")) {
						Message message = new Message();
						message.obj = order;
						if(order.getStatus().equals("received")){
							message.what = ORDER_GRABBED;
						} else if (order.getStatus().equals("canceled")){
							message.what = ORDER_CANCELED;
						}								
						mHandler.sendMessage(message);
					}					
					break;

				default:
					break;
				}

			}
		});
		orderInterfaces.getOrderDetail(orderId);		
	}

	/**
	 * Matches by getOId rather than equals and removes only the first match; returns false for
	 * null or when no id matches.
	 */
	private boolean removeOrder(OrderInfo order) {
		if (order != null){
			for(int i = 0; i < mOrderList.size(); i++){
				if (mOrderList.get(i).getOId().equals(order.getOId())){
					mOrderList.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	private void initData() {
		mOrderAdapter = new OrderListViewAdapter(getActivity(), mOrderList);
		mTeacherInterfaces = new TeacherInterfaces(getActivity());
		mTeacherInterfaces.setOnRequestFinishedListener(mTeacherInterfaceCallback);
	}
	
	private void initView() {
		//Layout
		mOnlineLayout = mFragmentView.findViewById(R.id.shoutout_online_layout);
		mOfflineLayout = mFragmentView.findViewById(R.id.shoutout_offline_layout);

		
		//Online layout
		mOnlineDataListView = (ListView) mFragmentView.findViewById(R.id.shoutout_online_listview);
		mOnlineDataListView.setAdapter(mOrderAdapter);
		mOnlineNoQuestionImageView = (ImageView) mFragmentView.findViewById(R.id.shoutout_online_noquestion_imageview);
		mOnlineChooseSubjectTextView = (TextView) mFragmentView.findViewById(R.id.shoutout_online_choose_subject_textview);
		mOnlineChooseSubjectTextView.setOnClickListener(mChooseSubjectListener);
		
		//Offline layout
		mShoutoutStopBtn = (TextView) mFragmentView.findViewById(R.id.shoutout_stop_button);
		mShoutoutStopBtn.setOnClickListener(mStopListener);
		mShoutoutStartBtn = (TextView) mFragmentView.findViewById(R.id.shoutout_start_button);
		mShoutoutStartBtn.setOnClickListener(mStartListener);
		
		updateViewMode();
	}
	
	/**
	 * Empties the list on every mode change; in online mode the list is refilled later, when the
	 * sync result reaches mHandler.
	 */
	private void updateViewMode() {
		mOrderList.clear();
		switch (mViewMode) {
		case ONLINE:
			mOnlineLayout.setVisibility(View.VISIBLE);
			mOfflineLayout.setVisibility(View.INVISIBLE);
			updateOnlineDataLayout();
			break;
		case OFFLINE:
			mOnlineLayout.setVisibility(View.INVISIBLE);
			mOfflineLayout.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}
	
	/**
	 * The sync request is sent before the layout refresh, but its result arrives asynchronously.
	 * updateViewMode() therefore first shows the empty-list state, and SYNC_ORDER_LIST fills it in
	 * later.
	 */
	public void updateViewMode(ViewMode mode) {
		mViewMode = mode;
		if(mode == ViewMode.ONLINE) {
			sycPendingOrderList();
		}
		updateViewMode();
	}
	
	/**
	 * Exactly one of three online views stays visible: the subject prompt when no subject is
	 * chosen, the empty image when there are no orders, and otherwise the list.
	 */
	private void updateOnlineDataLayout() {
		mOnlineChooseSubjectTextView.setVisibility(View.INVISIBLE);
		mOnlineNoQuestionImageView.setVisibility(View.INVISIBLE);
		mOnlineDataListView.setVisibility(View.INVISIBLE);
		if(!hasSubjectSelected()) { //还没有选科目
			mOnlineChooseSubjectTextView.setVisibility(View.VISIBLE);
		} else if(mOrderList.isEmpty()) { //没有数据
			mOnlineNoQuestionImageView.setVisibility(View.VISIBLE);
		} else {
			mOnlineDataListView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Notifies the adapter first, then swaps between the list and the empty image; the list is
	 * shown again only if it was hidden, and the choose-subject prompt is not touched here.
	 */
	private void updateOnlineListView() {
		mOrderAdapter.notifyDataSetChanged();
		if (mOrderList.isEmpty()){
			mOnlineDataListView.setVisibility(View.INVISIBLE);
			mOnlineNoQuestionImageView.setVisibility(View.VISIBLE);
		} else if (mOnlineDataListView.getVisibility() != View.VISIBLE) {
			mOnlineDataListView.setVisibility(View.VISIBLE);
			mOnlineNoQuestionImageView.setVisibility(View.INVISIBLE);
		}		
	}
	
	

	/**
	 * Parses the stored course JSON as a list of TeacherGrade and returns true once any grade has
	 * a non-empty subject list; for example, two grades with 0 and 3 subjects give true. An empty
	 * stored string returns true without parsing.
	 */
	private boolean hasSubjectSelected(){
		boolean hasSelectedSubject = false;
		String selectedCourseInfo = CommonUtil.getTeacherSelectedCourse(mContext);
		
		if(selectedCourseInfo.isEmpty()) {
			return true;
		}
		Type type = new TypeToken<List<TeacherGrade>>(){}.getType();
		Gson gson = new Gson();
		List<TeacherGrade> selectedCourse = gson.fromJson(selectedCourseInfo, type);
		if(selectedCourse != null && !selectedCourse.isEmpty()) {
			for (int i = 0; i < selectedCourse.size(); i++) {
				if(!selectedCourse.get(i).getSubjects().isEmpty()) {
					hasSelectedSubject = true;
					break;
				}
			}
		}
		return hasSelectedSubject;
	}
	
	//切换至选择科目页面
	private View.OnClickListener mChooseSubjectListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), UserInfoActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * Start and stop both call the same toggle; the server's returned status, not which button was
	 * pressed, decides the resulting mode in mTeacherInterfaceCallback.
	 */
	private View.OnClickListener mStopListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mTeacherInterfaces.switchTeacherStatus();
		}
	};
	
	private View.OnClickListener mStartListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mTeacherInterfaces.switchTeacherStatus();
		}
	};
	
	
	//切换状态回调
	private IServerInterfaceCallBack mTeacherInterfaceCallback = new IServerInterfaceCallBack() {

		// On success obj is the new status string: "online" selects ONLINE and any other value
		// selects OFFLINE. Going online also triggers a resync.
		@Override
		public void onRequestFinished(Object obj, String errInfo) {
			if(errInfo == null) {
				String status = (String) obj;
				updateViewMode(status.equals("online") ? ViewMode.ONLINE : ViewMode.OFFLINE);
			} else {
				SuperToastUtil.showSuperCardToast(getActivity(), getResources().getString(R.string.main_page_shoutout_switch_failed), SuperToastUtil.WarningToast, 2750, null);
			}
		}
	};
	
	/**
	 * A Handler built with the default constructor binds to the Looper of the thread that creates
	 * the fragment, so messages sent from network or MQTT callbacks are processed there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ORDER_RECEIVED:
				if (mOrderList != null) {
					OrderInfo order = (OrderInfo) msg.obj;
					// New orders go to index 0 so the newest appears on top.
					mOrderList.add(0, order);
					String tickertext = getActivity().getResources().getString(R.string.notification_ticker_text);
					String contentFormat = getActivity().getResources().getString(R.string.notification_for_new_order);
					String notificationContent = String.format(contentFormat,order.getGrade() + order.getSubject());
					Intent intent = new Intent(getActivity(),MainActivity.class);
					// Targets the host activity by building its class name from the package name
					// plus getLocalClassName, and SINGLE_TOP brings an existing instance forward
					// instead of stacking a new one.
					intent.setComponent(new ComponentName(getActivity().getPackageName(),getActivity().getPackageName()+"."+getActivity().getLocalClassName()));
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					//points to the activity to start when the message content is clicked 
					showNotification(R.drawable.ic_launcher,tickertext,notificationContent,intent); 

					updateOnlineListView();
				}
				break;
			case ORDER_CANCELED:
			case ORDER_GRABBED: 
			case ORDER_WITH_WRONG_STATUS:
				OrderInfo order = (OrderInfo) msg.obj;
				removeOrder(order);
				updateOnlineListView();
				break;
			case UPDATE_ORDERLIST_VIEW_STATUS:
				updateOnlineListView();
				break;
				
			// Merges the server page into the local list: unseen pending orders are prepended,
			// known orders that are no longer pending are removed by id, and local orders absent
			// from the page are kept.
			case SYNC_ORDER_LIST:
				GetOrdListRes res = (GetOrdListRes) msg.obj;
				for (OrderInfo orderInfo : res.getOrdList()) {
					if ((!mOrderList.contains(orderInfo)) && (orderInfo.getStatus().equals("pending"))) {
						mOrderList.add(0, orderInfo);
					} else if((mOrderList.contains(orderInfo)) && (!orderInfo.getStatus().equals("pending"))) {
						removeOrder(orderInfo);
					}
				}
				updateOnlineListView();
				break;
			default:
				break;
			}
		};
	};


	/**
	 * Parses a pushed JSON message that holds an action and a content object mapped to OrderInfo;
	 * only "push" is handled. An unseen pending order becomes ORDER_RECEIVED. A known non-pending
	 * order becomes ORDER_GRABBED when received, ORDER_CANCELED when canceled, and
	 * ORDER_WITH_WRONG_STATUS otherwise. Any other case sends nothing, and malformed JSON is
	 * logged and ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		
		try {
			JSONObject json;
			json = new JSONObject((String)data);
			String action = (String) json.get("action");
			JSONObject content = (JSONObject) json.get("content");
			Gson gson = new Gson();				
			OrderInfo orderInfo = gson.fromJson(content.toString(), OrderInfo.class);

			switch (action) {
			case "push":
				if((!mOrderList.contains(orderInfo)) && (orderInfo.getStatus().equals("pending"))) {
					Message message = new Message();
					message.what = ORDER_RECEIVED;
					message.obj = orderInfo;
					mHandler.sendMessage(message);
				} else if ((mOrderList.contains(orderInfo)) && (!orderInfo.getStatus().equals("pending"))) {
					Message message = new Message();
					message.obj = orderInfo;
					if(orderInfo.getStatus().equals("received")){
						message.what = ORDER_GRABBED;
					} else if (orderInfo.getStatus().equals("canceled")){
						message.what = ORDER_CANCELED;
					}else {
						message.what = ORDER_WITH_WRONG_STATUS;
					}								
					mHandler.sendMessage(message);
				}
				break;

			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * One fixed id, so each new notification replaces the one shown before rather than adding
	 * another.
	 */
	private int mNotificationId = 10000; 
    public void showNotification(int icon, String tickertext,String content,Intent intent){ 
        NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE); 
 
 
        Notification notification = new Notification();//构造通知 
        notification.icon = icon;//设置图标 
        notification.tickerText = tickertext;//设置提示文字 
        notification.when = System.currentTimeMillis();//设置显示时间 为系统时间
        notification.defaults = Notification.DEFAULT_ALL; 
        notification.flags = Notification.FLAG_AUTO_CANCEL;//点击自动消失
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // intent for each notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);//构建Pendingintent 
        notification.setLatestEventInfo(getActivity(), getText(com.rey.material.R.string.app_name),content, pendingIntent);//设置通知 
        nm.notify(mNotificationId, notification);  
    } 
}
