package com.me.renvidex.inter;

/**
 * The main screen's bottom bar, which the local media tab hides while it is in edit mode.
 */
public interface SetActivityBottomBar {
	void setBottomBarVisible();

	void setBottomBarInVisible();

	void setBottomBar();
}
