/*
 * Date helpers using the default locale and time zone: the Chinese weekday name of a date, the
 * current time in a given pattern, and whether an end date falls within three days.
 */
package com.app.chonglangbao.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	private static final String[] WEEKDAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/** Weekday of a date given as "yyyy-MM-dd ..." (the time part is ignored). */
	public static String getweekdayBystr(String date) {
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes
			// WEEKDAYS, which starts at Sunday.
			return WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
		} catch (ParseException e) {
			// Unparsable input gives an empty name instead of an exception.
			return "";
		}
	}

	public static String getCurTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** True when the end date ("yyyy-MM-dd...") is less than 3 days away, or already past. */
	public static boolean isDeadLine(String endDate) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			Calendar limit = Calendar.getInstance();
			limit.add(Calendar.DAY_OF_MONTH, 3);
			// The limit is formatted to a date string and parsed back to drop the time of day, so
			// both sides are midnights. An end date two days ahead is before the limit (true); one
			// exactly three days ahead equals it (false).
			return f.parse(endDate).before(f.parse(f.format(limit.getTime())));
		} catch (ParseException e) {
			// Unparsable dates count as not near the deadline.
			return false;
		}
	}
}
