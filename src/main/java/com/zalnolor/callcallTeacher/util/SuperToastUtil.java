/*
 * Builds and shows a card-style toast using the SuperCardToast library, and keeps the last one in
 * a shared static field so that each new call first cancels all card toasts if the previous one is
 * still on screen. Both overloads follow the same steps. They take the text, set the fly-in
 * animation, duration and background, pick an icon by toast type, set the text size, enable
 * touch-to-dismiss and attach an optional dismiss listener, then show the toast. They differ only
 * in where the text comes from and in text size, 18 versus 16.
 */
package com.zalnolor.callcallTeacher.util;

import android.app.Activity;

import com.zalnolor.callcallTeacher.R;
import com.twigcodes.ui.supertoasts.SuperCardToast;
import com.twigcodes.ui.supertoasts.SuperToast;
import com.twigcodes.ui.supertoasts.util.OnDismissWrapper;

public class SuperToastUtil {

	/**
	 * Toast type codes compared in both overloads; any other value shows the toast with no icon.
	 */
	public static int WarningToast = 3000;
	public static int InformationToast = 3001;

	/**
	 * Holds the most recently shown toast so the next call can check whether it is still visible.
	 */
	static SuperCardToast superCardToast = null;
	
	public static void showSuperCardToast(Activity activity, String text, int toastType, int duration, OnDismissWrapper onDismissWrapper) {
		//如果当前正在显示而且之前也是用的卡片式Toast，那么先取消掉之前的重复调用之间的，
		if (superCardToast != null && superCardToast.isShowing()) {
			SuperCardToast.cancelAllSuperCardToasts();
		}
		
		superCardToast = new SuperCardToast(activity, SuperToast.Type.STANDARD);
		superCardToast.setText(text);
		superCardToast.setAnimations(SuperToast.Animations.FLYIN);
		// Only a duration of exactly 2750 is raised to 3500; every other value is passed through
		// unchanged.
		if (duration == 2750) {
			duration = 3500;
		} 
		superCardToast.setDuration(duration);
		superCardToast.setBackground(R.color.toast_background_color);

		if (toastType == WarningToast) {
			superCardToast.setIcon(R.drawable.toast_error,
					SuperToast.IconPosition.LEFT);
		} else if (toastType == InformationToast) {
			superCardToast.setIcon(R.drawable.toast_info,
					SuperToast.IconPosition.LEFT);
		}
		superCardToast.setTextSize(18);
		superCardToast.setTouchToDismiss(true);
		if(onDismissWrapper != null){
			superCardToast.setOnDismissWrapper(onDismissWrapper);
		}
		superCardToast.show();
	}
	
	public static void showSuperCardToast(Activity activity, int textId, int toastType, int duration, OnDismissWrapper onDismissWrapper) {
		if (superCardToast != null && superCardToast.isShowing()) {
			SuperCardToast.cancelAllSuperCardToasts();
		}
		superCardToast = new SuperCardToast(activity, SuperToast.Type.STANDARD);
		// The resource text is read from the given activity's resources and cast to String before
		// use.
		String text = (String) activity.getResources().getText(textId);
		superCardToast.setText(text);
		superCardToast.setAnimations(SuperToast.Animations.FLYIN);
		if (duration == 2750) {
			duration = 3500;
		} 
		superCardToast.setDuration(duration);
		superCardToast.setBackground(R.color.toast_background_color);

		if (toastType == WarningToast) {
			superCardToast.setIcon(R.drawable.toast_error,
					SuperToast.IconPosition.LEFT);
		} else if (toastType == InformationToast) {
			superCardToast.setIcon(R.drawable.toast_info,
					SuperToast.IconPosition.LEFT);
		}
		superCardToast.setTextSize(16);
		superCardToast.setTouchToDismiss(true);
		if(onDismissWrapper != null){
			superCardToast.setOnDismissWrapper(onDismissWrapper);
		}
		superCardToast.show();
	}
}
