/*
 * Shows a four-page welcome guide in a ViewFlipper, which the user pages through with horizontal
 * swipes and leaves with the start button. onCreate inflates the flipper, fills its four
 * ImageViews with bitmaps decoded in initView, and sets the static mIsShowing flag that other code
 * reads through isShowing. onTouchEvent turns a drag longer than mClickDistance pixels into a page
 * change and clears the flag once the user releases a touch on the last page. onDestroy clears the
 * flag as well, empties the flipper and sends a broadcast announcing that the guide is gone.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.util.BitmapUtil;
import com.zalnolor.util.NLog;
import com.zalnolor.util.SystemUtil;

/**
 * App引导页面
 * 
 */
public class NewFeatureRemindActivity extends BSActivity  {
	Button gettingStartBtn;
	/**
	 * Horizontal travel, in pixels, that a touch must exceed to count as a swipe; shorter
	 * movements are treated as taps.
	 */
	private final int mClickDistance = 10;
	private ViewFlipper mViewFlipper; // 引导页调节器
	private int startX = 0;
	/**
	 * Static so that other classes can check through isShowing whether the guide is up; it is set
	 * in onCreate and cleared on the last page or in onDestroy.
	 */
	public static boolean mIsShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before any content is set, as window features must be.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 取消标题栏
		super.onCreate(savedInstanceState);

		mIsShowing = true;

		// 实例化及添加视图到界面中
		mViewFlipper = (ViewFlipper) ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.new_function_remind_page, null);
		
		setContentView(mViewFlipper);

		initView();
		
		gettingStartBtn = (Button)mViewFlipper.findViewById(R.id.getting_start_btn);
		gettingStartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewFeatureRemindActivity.this.finish();
				
			}
		});
	}

	private void initView(){

		try {
			// Decoding all four pages can run out of memory; the catch below then logs the error
			// and closes the guide instead of crashing.
			Bitmap imgs[] = new Bitmap[4];

			// 小尺寸设备压缩加载
			if (SystemUtil.getScreenInfo(this).screenWidth < 480) {
				imgs[0] = BitmapUtil.getImgWithResAfterCompress(
						R.drawable.app_welcome_01, 2, true,true);
				imgs[1] = BitmapUtil.getImgWithResAfterCompress(
						R.drawable.app_welcome_02, 2, true,true);
				imgs[2] = BitmapUtil.getImgWithResAfterCompress(
						R.drawable.app_welcome_03, 2, true,true);
				imgs[3] = BitmapUtil.getImgWithResAfterCompress(
						R.drawable.app_welcome_04, 2, true,true);
			} else {
				imgs[0] = BitmapUtil.getImgWithResAfterCompress(
						R.drawable.app_welcome_01, 1, true,true);
				imgs[1] = BitmapUtil.getImgWithResAfterCompress(
						R.drawable.app_welcome_02, 1, true,true);
				imgs[2] = BitmapUtil.getImgWithResAfterCompress(
						R.drawable.app_welcome_03, 1, true,true);
				imgs[3] = BitmapUtil.getImgWithResAfterCompress(
						R.drawable.app_welcome_04, 1, true,true);
			}

			ImageView imgv;
			imgv = (ImageView) findViewById(R.id.new_function_page_1);
			imgv.setImageDrawable(new BitmapDrawable(getResources(), imgs[0]));

			imgv = (ImageView) findViewById(R.id.new_function_page_2);
			imgv.setImageDrawable(new BitmapDrawable(getResources(), imgs[1]));

			imgv = (ImageView) findViewById(R.id.new_function_page_3);
			imgv.setImageDrawable(new BitmapDrawable(getResources(), imgs[2]));

			imgv = (ImageView) findViewById(R.id.new_function_page_4);
			imgv.setImageDrawable(new BitmapDrawable(getResources(), imgs[3]));

		} catch (OutOfMemoryError e) {
			NLog.e("devtag",
					"[NewFunctionRemindPageActivity] initView OutOfMemoryError");
			finish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = (int) event.getX();
			break;
		case MotionEvent.ACTION_UP:
			float endX = event.getX();
			// Example: pressing at x=100 and releasing at x=150 moves 50 px, more than 10, so it
			// is a rightward swipe that shows the previous page; releasing at x=105 counts as a
			// tap.
			if ((endX - startX) > mClickDistance) {
				// 已经是第一项了
				if (mViewFlipper.getCurrentView().equals(
						mViewFlipper.getChildAt(0))) {
					// On the first page a rightward swipe does nothing and returns false.
					return false;
				}

				mViewFlipper.setInAnimation(this, R.anim.in_anim_right_to_left);
				mViewFlipper
						.setOutAnimation(this, R.anim.out_anim_left_to_right);
				mViewFlipper.showPrevious();
				break;
			} else if ((startX - endX) > mClickDistance) {
				// 已经是最后一项了
				if (mViewFlipper.getCurrentView().equals(
						mViewFlipper.getChildAt(3))) {
					// Child 3 is the fourth and last page; swiping left there marks the guide as
					// no longer showing but leaves it open.
					mIsShowing = false;
					return false;
				}

				mViewFlipper.setInAnimation(this, R.anim.in_anim_left_to_right);
				mViewFlipper
						.setOutAnimation(this, R.anim.out_anim_right_to_left);
				mViewFlipper.showNext();
				break;
			}else if (mViewFlipper.getCurrentView()
					.equals(mViewFlipper.getChildAt(3))) {
				// A tap on the last page also clears the flag.
				mIsShowing = false;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	public static boolean isShowing(){
		return mIsShowing;
	}

	@Override
	protected void onDestroy() {
		mIsShowing = false;
		mViewFlipper.removeAllViews();
		mViewFlipper.clearAnimation();
		mViewFlipper = null;
		// Only receivers holding CommonUtil.BROADCAST_PERMISSION get this notice.
		this.sendBroadcast(new Intent("APP_GUIDE_PAGE_DESTROY_ACTION"), CommonUtil.BROADCAST_PERMISSION);
		super.onDestroy();
	}

}
