/*
 * Collects the date and time fields that a response handler sets one by one, and turns them into a
 * Date used for comparing update times.
 */
package com.synevia.izon.modules.camera.responsehandlers;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The time of the camera's last state change (system/lastupdate), given as six numbers with the
 * month counted from 1. Fields not set count as 0.
 */
public class CameraLastUpdateResponse {
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHours;
	private int mMinutes;
	private int mSeconds;
	
	public CameraLastUpdateResponse() {
	}

	public void setYear(int year) {
		mYear = year;
	}

	public void setMonth(int month) {
		mMonth = month;
	}

	public void setDay(int day) {
		mDay = day;
	}

	public void setHours(int hours) {
		mHours = hours;
	}

	public void setMinutes(int minutes) {
		mMinutes = minutes;
	}

	public void setSeconds(int seconds) {
		mSeconds = seconds;
	}

	/**
	 * The fields read in UTC with milliseconds cleared, so the same six values always give an
	 * equal Date, whatever the phone's time zone; callers only compare it with an earlier one.
	 */
	public Date getTime() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear drops the current time that getInstance filled in, milliseconds included, so only
		// the six set fields count.
		calendar.clear();
		// The month is stored counting from 1, while Calendar counts from 0, so 3 (March) becomes
		// 2. A month left at 0 becomes -1, which the lenient Calendar rolls back to December of
		// the year before.
		calendar.set(mYear, mMonth - 1, mDay, mHours, mMinutes, mSeconds);
		return calendar.getTime();
	}
}
