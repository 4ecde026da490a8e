/*
 * Draws a horizontal bar of tabs, tracks which one is selected and reports changes to an
 * OnNavigateListener. initData fills four parallel lists indexed by tab: tags, text resources, and
 * default and selected icon resources. initView inflates one equally weighted item per tag, tags
 * its center view with the tab tag and stores that view in mTabViews at the same index. A click on
 * a center view whose tag differs, ignoring case, from mCurrentTabTag makes that tab current,
 * repaints every tab through setTabIcon and then notifies the listener. setTabIcon walks mTabTags
 * and indexes the other lists by the same position.
 */
package com.zalnolor.plugins.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.R;

import java.util.ArrayList;

public class BottomTabView extends LinearLayout implements INavigator {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Starts equal to the first tag, so the first tab is drawn selected. It is always compared
	 * ignoring case.
	 */
	private String mCurrentTabTag = "TAB_TAG_SHOUTOUT";
	private ArrayList<Integer> mTabDefaultIcons = new ArrayList<Integer>();
	private ArrayList<Integer> mTabSelectedIcons = new ArrayList<Integer>();
	private ArrayList<Integer> mTabTexts = new ArrayList<Integer>();
	private ArrayList<String> mTabTags = new ArrayList<String>();
	private ArrayList<View> mTabViews = new ArrayList<View>();
	private OnNavigateListener mOnNavigateListener;

	private OnClickListener mNavigationClickListener = new OnClickListener() {

		// Clicking the tab that is already current does nothing, so the listener only hears real
		// changes. The new tag is stored before repainting so that setTabIcon highlights it.
		@Override
		public void onClick(View v) {
			String tabTag = v.getTag().toString();
			if (!mCurrentTabTag.equalsIgnoreCase(tabTag)) {
				mCurrentTabTag = tabTag;
				setTabIcon(mCurrentTabTag);
				if (mOnNavigateListener != null) {
					mOnNavigateListener.onNavigate(mCurrentTabTag);
				}
			}
		}
	};

	public BottomTabView(Context context) {
		super(context);
		mContext = context;
		// initData must run before initView, because initView loops over mTabTags and would build
		// no tabs if the list were empty.
		initData();
		initView();
	}

	public BottomTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initData();
		initView();
	}

	private void initData() {
		mTabTags.add("TAB_TAG_SHOUTOUT");
		mTabTags.add("TAB_TAG_DISCOVER");

		mTabTexts.add(R.string.bottom_tab_text_shoutout);
		mTabTexts.add(R.string.bottom_tab_text_discover);

		mTabDefaultIcons.add(R.drawable.bottom_tab_icon_shoutout_default);
		mTabDefaultIcons.add(R.drawable.bottom_tab_icon_mall_default);

		mTabSelectedIcons.add(R.drawable.bottom_tab_icon_shoutout_selected);
		mTabSelectedIcons.add(R.drawable.bottom_tab_icon_mall_selected);
	}

	@SuppressLint("InflateParams")
	private void initView() {
		this.setOrientation(LinearLayout.HORIZONTAL);
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < mTabTags.size(); i++) {
			View bottomTabItemView = mInflater.inflate(
					R.layout.bottom_tab_item, null);
			// With MATCH_PARENT width and weight 1 in a horizontal layout, the tabs share the bar
			// equally; with two tabs, each takes half.
			bottomTabItemView.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			View bottomTabItemCenterView = bottomTabItemView
					.findViewById(R.id.bottom_tab_item_center);
			bottomTabItemCenterView.setTag(mTabTags.get(i));
			bottomTabItemCenterView.setOnClickListener(mNavigationClickListener);
			TextView itemTextView = (TextView) bottomTabItemView
					.findViewById(R.id.bottom_tab_item_text);
			itemTextView.setText(getResources().getString(mTabTexts.get(i)));
			// The center view, not the whole item, is stored. setTabIcon searches under it for the
			// icon and text, so both must sit inside bottom_tab_item_center.
			mTabViews.add(bottomTabItemCenterView);
			this.addView(bottomTabItemView);
		}

		// Paints the initial selection without notifying the listener.
		setTabIcon(mCurrentTabTag);
	}

	/**
	 * The tab whose tag matches, ignoring case, gets its selected icon and color, and every other
	 * tab reverts to its default. Running this after each change leaves only the matching tab
	 * highlighted.
	 */
	private void setTabIcon(String tabTag) {
		for (int i = 0; i < mTabTags.size(); i++) {
			View itemView = mTabViews.get(i);
			ImageView itemIconView = (ImageView) itemView
					.findViewById(R.id.bottom_tab_item_icon);
			TextView itemTextView = (TextView) itemView
					.findViewById(R.id.bottom_tab_item_text);
			if (mTabTags.get(i).equalsIgnoreCase(tabTag)) {
				itemIconView.setImageResource(mTabSelectedIcons.get(i));
				itemTextView.setTextColor(getResources().getColor(
						R.color.bottom_tab_text_selected_color));
			}else{
				itemIconView.setImageResource(mTabDefaultIcons.get(i));
				itemTextView.setTextColor(getResources().getColor(
						R.color.bottom_tab_text_default_color));
			}
		}
	}

	@Override
	public void updateTabs(String focusedTabTag) {

	}

	@Override
	public void setFocusedTab(String tabTag) {

	}

	@Override
	public void clear() {
		mTabDefaultIcons.clear();
		mTabSelectedIcons.clear();
		mTabTags.clear();
		mTabViews.clear();
	}

	@Override
	public String getFocusTab() {
		return mCurrentTabTag;
	}

	@Override
	public void setOnNavigateListener(OnNavigateListener listener) {
		mOnNavigateListener = listener;
	}
}
