package com.zalnolor.plugins.navigation;

/**
 * A view that shows the app's tabs and tells a listener which tab was chosen.
 */
public interface INavigator {

	void updateTabs(String focusedTabTag);

	void setFocusedTab(String tabTag);

	void clear();

	String getFocusTab();

	void setOnNavigateListener(OnNavigateListener listener);

	interface OnNavigateListener {
		void onNavigate(String tag);
	}
}
