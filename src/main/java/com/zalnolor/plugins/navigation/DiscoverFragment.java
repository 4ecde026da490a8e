/*
 * Shows a discover page with two entries, a mall and a square. Each is drawn as a FontAwesome
 * glyph and opens another screen when its layout is tapped. onCreateView inflates the layout and
 * hands it to initView, which wires up listeners and icons. A mall tap rebuilds the store address
 * from the current user id and auth sign just before launching CommonWebActivity, while a square
 * tap opens OfflineQuestionListActivity.
 */
package com.zalnolor.plugins.navigation;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikepenz.iconics.typeface.FontAwesome;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.CommonWebActivity;
import com.zalnolor.callcallTeacher.activity.OfflineQuestionListActivity;
import com.zalnolor.callcallTeacher.util.CommonUtil;

public class DiscoverFragment extends Fragment {

	private View mDiscoverView,mMallLayout,mSquareLayout;
	private String mUrl=null;;
	private TextView mMall_icon;
	private TextView mSquare_icon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mDiscoverView = inflater.inflate(R.layout.fragment_discover, container,
				false);
		// initView looks up views inside mDiscoverView, so the inflate must come first.
		initView();
		return mDiscoverView;
	}

	/**
	 * Runs on every mall tap rather than once, so the address carries the user id and auth sign in
	 * effect at that tap.
	 */
	private void initData() {
		mUrl="http://shop.example:8067/store.html?userID="+CommonUtil.getUserId(getActivity())+"&authSign="+CommonUtil.getAuthSign(getActivity());
	}

	private void initView() {
		mMallLayout=mDiscoverView.findViewById(R.id.mall_layout);
		mMallLayout.setOnClickListener(mMallClickListener);
		mSquareLayout=mDiscoverView.findViewById(R.id.square_layout);
		mSquareLayout.setOnClickListener(mSquareClickListener);
		mMall_icon=(TextView)mDiscoverView.findViewById(R.id.mall_icon);
		mSquare_icon=(TextView)mDiscoverView.findViewById(R.id.square_icon);
		// One typeface instance serves both icons. The glyph characters set below only render as
		// icons in this typeface.
		Typeface typeface = new FontAwesome().getTypeface(getActivity());
		mMall_icon.setTypeface(typeface);
		mMall_icon.setText(String.valueOf(FontAwesome.Icon.faw_gift.getCharacter()));
		mSquare_icon.setTypeface(typeface);
		mSquare_icon.setText(String.valueOf(FontAwesome.Icon.faw_slideshare.getCharacter()));
	}
	
	private View.OnClickListener mMallClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			initData();
			Intent intent = new Intent(getActivity(), CommonWebActivity.class);
			// The address and flag travel as intent extras keyed TAG_URL and
			// TAG_SHOW_TITLE_RIGHT_TEXT, so the receiving activity must read the same keys.
			intent.putExtra("TAG_URL", mUrl);
			intent.putExtra("TAG_SHOW_TITLE_RIGHT_TEXT",true);
			getActivity().startActivity(intent);
		}
	};
	
	/**
	 * Opens the question list with no extras.
	 */
	private View.OnClickListener mSquareClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), OfflineQuestionListActivity.class);
			getActivity().startActivity(intent);
		}
	};
}
