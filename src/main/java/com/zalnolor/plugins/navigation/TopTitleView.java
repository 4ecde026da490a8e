/*
 * Draws the top title bar for the main tabs, with the centre title and right icon following the
 * focused tab tag. The left icon broadcasts a request to show or hide the menu. A notice marker
 * shows whether a broadcast list of unconfirmed order ids is non-empty. The receiver is registered
 * in the constructor, so clear() must be called to unregister it, and updateTabs is the only path
 * that changes the focused tag.
 */
package com.zalnolor.plugins.navigation;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.FinishedQAListActivity;
import com.zalnolor.callcallTeacher.util.CommonUtil;

import java.util.List;

public class TopTitleView extends FrameLayout implements INavigator {
	private Context mContext;
	private LayoutInflater mInflater;
	private View mContentView;
	private TextView mCenterTextView;
	private ImageView mLeftImageView;
	private ImageView mRightImageView;
	private TextView mRightTextView;
	private ImageView mNoticeImageView;

	private IntentFilter mIntentFilter;
	/**
	 * Starts on the shoutout tab, so the first title shown is the shoutout one.
	 */
	private String mCurrentTabTag = "TAB_TAG_SHOUTOUT";

	public TopTitleView(Context context) {
		super(context);
		mContext = context;
		initData();
		initView();
	}

	public TopTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initData();
		initView();
	}

	private void initData() {
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("UPDATE_UNCONFIRMED_ORDER_ID_LIST_ACTION");
		// Registered with BROADCAST_PERMISSION, so only senders holding that permission reach
		// mReceiver; it stays registered until clear().
		mContext.registerReceiver(mReceiver, mIntentFilter, CommonUtil.BROADCAST_PERMISSION, null);
	}

	@SuppressLint("InflateParams")
	private void initView() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the MATCH_PARENT params are set by hand before the view is
		// added to this frame.
		mContentView = mInflater.inflate(R.layout.app_title_layout2, null);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mContentView.setLayoutParams(flp);
		addView(mContentView);

		mLeftImageView = (ImageView) findViewById(R.id.left_icon);
		mLeftImageView.setBackgroundResource(R.drawable.menu_btn);
		mLeftImageView.setOnClickListener(mMenuListener);

		mRightImageView = (ImageView) findViewById(R.id.right_icon);
		mRightImageView.setOnClickListener(mRightIconListener);

		mRightTextView = (TextView) findViewById(R.id.right_text);
		mRightTextView.setText(getResources().getString(R.string.main_page_rule_text));
		mRightTextView.setOnClickListener(mRightIconListener);

		mNoticeImageView = (ImageView) findViewById(R.id.notice_imageview);
		mCenterTextView = (TextView) findViewById(com.rey.material.R.id.text);


		updateTitle(mCurrentTabTag);
	}

	/**
	 * Reads mCurrentTabTag rather than its argument, which is why updateTabs assigns the field
	 * first. The right text is always hidden, and the discover tab also hides the right icon. An
	 * unknown tag leaves the title text and the icon image unchanged.
	 */
	private void updateTitle(String tabTag) {
		
		mRightTextView.setVisibility(View.INVISIBLE);
		mRightImageView.setVisibility(View.VISIBLE);
		if (mCurrentTabTag.equalsIgnoreCase("TAB_TAG_SHOUTOUT")) {
			mRightImageView.setBackgroundResource(R.drawable.top_icon_myshoutout_background);
			mCenterTextView.setText(getResources().getString(R.string.main_page_shoutout_title));
		} else if (mCurrentTabTag.equalsIgnoreCase("TAB_TAG_ANSWER")) {
			mRightImageView.setBackgroundResource(R.drawable.top_icon_myanswer_background);
			mCenterTextView.setText(getResources().getString(R.string.main_page_answer_title));
		} else if (mCurrentTabTag.equalsIgnoreCase("TAB_TAG_DISCOVER")) {
			mRightImageView.setVisibility(View.INVISIBLE);
			mCenterTextView.setText(getResources().getString(R.string.main_page_discover_title));
		}
	}

	@Override
	public void setOnNavigateListener(OnNavigateListener listener) {
		
	}

	private OnClickListener mMenuListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Sent with the same permission, so only holders of BROADCAST_PERMISSION receive it.
			mContext.sendBroadcast(new Intent("SHOW_OR_HIDE_MENU_ACTION"), CommonUtil.BROADCAST_PERMISSION);
		}
	};

	private OnClickListener mRightIconListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the shoutout tab opens the finished question list.
			if ("TAB_TAG_SHOUTOUT".equalsIgnoreCase(mCurrentTabTag)) {
				Intent intent = new Intent(mContext, FinishedQAListActivity.class);
				mContext.startActivity(intent);
			} else if ("TAB_TAG_ANSWER".equalsIgnoreCase(mCurrentTabTag)) {
				//答疑页的右侧按钮点击事件
			}
		}
	};

	@Override
	public void clear() {
		mContext.unregisterReceiver(mReceiver);
	}

	@Override
	public void updateTabs(String focusedTabTag) {
		mCurrentTabTag = focusedTabTag;
		updateTitle(mCurrentTabTag);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing extra or an empty list hides the notice marker; one or more ids shows it.
			if ("UPDATE_UNCONFIRMED_ORDER_ID_LIST_ACTION".equals(action)) {
				
				List<String> orderIDList = intent.getStringArrayListExtra("TAG_UNCONFIRMED_ORDER_ID_LIST");
				if(orderIDList != null && (! orderIDList.isEmpty())) {
					mNoticeImageView.setVisibility(View.VISIBLE);
				} else {
					mNoticeImageView.setVisibility(View.INVISIBLE);
				}
			}
			
		}
	};

	@Override
	public String getFocusTab() {
		return mCurrentTabTag;
	}

	@Override
	public void setFocusedTab(String whichTab) {
	}

}
