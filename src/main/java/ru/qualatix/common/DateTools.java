package ru.qualatix.common;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DateTools {

	/**
	 * The date in the user's long format followed by the time, for example "March 5, 2012 14:30".
	 * For a date of today, the string todayStringRes stands in for the date.
	 */
	public static String fullFormatDate(Date date, Context ctx, int todayStringRes) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		String day;
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			day = ctx.getString(todayStringRes);
		} else {
			day = DateFormat.getLongDateFormat(ctx).format(date);
		}
		return day + " " + DateFormat.getTimeFormat(ctx).format(date);
	}
}
