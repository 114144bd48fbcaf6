package com.me.renvidex.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvidex.R;

import java.util.Calendar;

/**
 * One month as a 7-column grid of 42 day cells (R.layout.calendar_item), weeks starting on
 * Sunday: the last days of the previous month, the month itself, then the first days of the next
 * month. Days of other months are grey, today is green and the given day (the one picked last)
 * is framed in orange. Positions are counted as if a 7-cell weekday header row came first, so the
 * month's own days lie between getStartPositon() - 7 and getEndPosition() - 7 in the grid.
 */
public class CalendarAdapter extends BaseAdapter {
	private static final int CELLS = 42;

	private Context context;
	private Resources res;
	private int showYear;
	private int showMonth;
	private int selectedDay;
	private int dayOfWeek;
	private int daysOfMonth;
	/** Each cell as "day.month", month 1-based, e.g. "31.3" before the first of April. */
	private String[] dayNumber = new String[CELLS];
	private int todayYear;
	private int todayMonth;
	private int todayDay;

	/**
	 * @param month 1-based month; values outside 1..12 roll over into the neighbouring year
	 * @param day the day to mark as picked, 0 for none
	 */
	public CalendarAdapter(Context context, Resources res, int year, int month, int day) {
		this.context = context;
		this.res = res;
		Calendar c = Calendar.getInstance();
		todayYear = c.get(Calendar.YEAR);
		todayMonth = c.get(Calendar.MONTH) + 1;
		todayDay = c.get(Calendar.DAY_OF_MONTH);

		c.clear();
		c.set(year, month - 1, 1);
		showYear = c.get(Calendar.YEAR);
		showMonth = c.get(Calendar.MONTH) + 1;
		selectedDay = (showYear == year && showMonth == month) ? day : 0;
		dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		daysOfMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);

		c.add(Calendar.MONTH, -1);
		int prevMonth = c.get(Calendar.MONTH) + 1;
		int daysOfPrevMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		int nextMonth = showMonth % 12 + 1;
		for (int i = 0; i < CELLS; i++) {
			if (i < dayOfWeek) {
				dayNumber[i] = (daysOfPrevMonth - dayOfWeek + 1 + i) + "." + prevMonth;
			} else if (i < dayOfWeek + daysOfMonth) {
				dayNumber[i] = (i - dayOfWeek + 1) + "." + showMonth;
			} else {
				dayNumber[i] = (i - dayOfWeek - daysOfMonth + 1) + "." + nextMonth;
			}
		}
	}

	@Override
	public int getCount() {
		return CELLS;
	}

	@Override
	public Object getItem(int position) {
		return dayNumber[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.calendar_item, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvtext);
		int d = Integer.parseInt(dayNumber[position].split("\\.")[0]);
		tv.setText(String.valueOf(d));
		tv.setBackgroundColor(Color.TRANSPARENT);
		boolean inMonth = position >= dayOfWeek && position < dayOfWeek + daysOfMonth;
		if (!inMonth) {
			tv.setTextColor(Color.LTGRAY);
		} else if (showYear == todayYear && showMonth == todayMonth && d == todayDay) {
			tv.setTextColor(Color.rgb(0x2e, 0xa0, 0x4e));
		} else {
			tv.setTextColor(Color.BLACK);
		}
		if (inMonth && d == selectedDay) {
			tv.setBackgroundColor(Color.rgb(0xff, 0x98, 0x00));
			tv.setTextColor(Color.WHITE);
		}
		return convertView;
	}

	public String getShowYear() {
		return String.valueOf(showYear);
	}

	public String getShowMonth() {
		return String.valueOf(showMonth);
	}

	/** Position of the month's first day, counting the weekday header row. */
	public int getStartPositon() {
		return dayOfWeek + 7;
	}

	/** Position of the month's last day, counting the weekday header row. */
	public int getEndPosition() {
		return dayOfWeek + daysOfMonth + 7 - 1;
	}

	/** The cell's "day.month" text; split on '.' for the day. */
	public String getDateByClickItem(int position) {
		return dayNumber[position];
	}
}
