package com.me.renvidex.inter;

/**
 * Receives the day picked in the calendar popup, as an unpadded yyyy-M-d date.
 */
public interface OnClearFloatCalendar {
	void clear(String date);
}
