/*
 * Holds one time stamp (year through second) plus parallel per-item arrays of images, lengths,
 * names, types and times for a grid of entries.
 */
package com.VelreRel;

public class ListInfoTime {
	int mYear = 0;
	int mMonth = 0;
	int mDay = 0;
	int mHour = 0;
	int mMin = 0;
	int mSecond = 0;
	int mGridViewCount = 0;
	/**
	 * The int and name arrays are kept by reference, so later changes by the caller show through;
	 * they stay null until set, and their getters then throw NullPointerException.
	 */
	int[] mGridViewImage = null;
	int[] mGridViewlength = null;
	int[] videoType = null;
	String[] videoname = null;
	/**
	 * Starts as one null slot, so getGridViewTime(0) returns null before any set.
	 */
	String[] mGridViewTime = new String[1];

	public void setYear(int year) {
		mYear = year;
	}

	public void setMonth(int month) {
		mMonth = month;
	}

	public void setDay(int day) {
		mDay = day;
	}

	public void setHour(int hour) {
		mHour = hour;
	}

	public void setMin(int min) {
		mMin = min;
	}

	public void setSecond(int second) {
		mSecond = second;
	}

	public void setGridViewCount(int count) {
		mGridViewCount = count;
	}

	public void setGridViewImage(int[] gridViewImg) {
		mGridViewImage = gridViewImg;
	}

	/**
	 * Unlike the other setters, this copies the array, so later edits to the caller's array do not
	 * reach it; a null argument throws.
	 */
	public void setGridViewTime(String[] gridViewTime) {
		int count = gridViewTime.length;
		mGridViewTime = new String[count];
		System.arraycopy(gridViewTime, 0, mGridViewTime, 0, count);
	}

	public void setGridViewLength(int[] length) {
		mGridViewlength = length;
	}

	public void setGridViewName(String[] name) {
		videoname = name;
	}

	public void setGridViewType(int[] type) {
		videoType = type;
	}

	public int getYear() {
		return mYear;
	}

	public int getMonth() {
		return mMonth;
	}

	public int getDay() {
		return mDay;
	}

	public int getHour() {
		return mHour;
	}

	public int getMin() {
		return mMin;
	}

	public int getSecond() {
		return mSecond;
	}

	/**
	 * The count is stored separately and is not checked against any array length.
	 */
	public int getGridViewCount() {
		return mGridViewCount;
	}

	/**
	 * Indexes the array directly; an index outside it throws ArrayIndexOutOfBoundsException.
	 */
	public int getGridViewLength(int index) {
		return mGridViewlength[index];
	}

	public String getGridViewName(int index) {
		return videoname[index];
	}

	public int getGridViewType(int index) {
		return videoType[index];
	}

	public int getGridViewImage(int index) {
		return mGridViewImage[index];
	}

	public String getGridViewTime(int index) {
		return mGridViewTime[index];
	}

}
