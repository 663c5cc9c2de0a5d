/*
 * Formats millisecond timestamps and Date values with shared SimpleDateFormat patterns, and
 * extracts the hour and minute of a Date in the device's default time zone.
 */
package com.privaria.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
public static Calendar calendar;
public final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public static String formatMillis(long millis, SimpleDateFormat format) {
	    return format.format(new Date(millis));
	}
	
	public static String formatDateTime(long millis) {
        return formatMillis(millis, dateTimeFormat);
}
	
	public static String formatDate(SimpleDateFormat df, Date date) {
	    return df.format(date);
	}
	
	public static int getHour(Date date){
		// Each call replaces the shared static calendar with a fresh instance before reading from
		// it. HOUR_OF_DAY gives 0–23.
		calendar=Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}
	
	public static int getMinute(Date date){
		calendar=Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.MINUTE);
	}
}
