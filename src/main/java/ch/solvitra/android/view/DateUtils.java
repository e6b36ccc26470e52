package ch.solvitra.android.view;

import android.content.res.Resources;
import android.text.format.DateFormat;

import ch.solvitra.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Utility methods for date and time handling/formatting.
 */
public class DateUtils {

	/**
	 * Date and time patterns; all formatting here uses the device default time zone.
	 */
	public static final String DATE_TIME_FORMAT = "dd.MM.yyyy - HH:mm";
	public static final String DATE_FORMAT = "dd.MM.yyyy";
	public static final String TIME_FORMAT = "HH:mm";
	public static final String YYYYMMDD_FORMAT = "yyyyMMdd";
	
	/**
	 * Formats the given timestamp using the "dd.MM.yyyy kk:mm" format.
	 * The timestamp is interpreted as Unix epoch in <strong>seconds</strong>, i.e.
	 * the number 1 would be interpreted as 00:00:01 on 01.01.1970.
	 * 
	 * @param 	timestamp	Timestamp to format in seconds
	 * @return	String representation of the timestamp
	 */
	public static String formatDateTime(long timestamp) {
		// Seconds are scaled to milliseconds: 90 becomes 90000.
		return DateFormat.format("dd.MM.yyyy kk:mm", timestamp * 1000).toString();
	}


	/**
	 * Formats the given timestamp using the "dd.MM.yyyy" format.
	 * The timestamp is interpreted as Unix epoch in <strong>seconds</strong>, i.e.
	 * the number 1 would be interpreted as 00:00:01 on 01.01.1970.
	 * 
	 * @param 	timestamp	Timestamp to format in seconds
	 * @return	String representation of the timestamp
	 */	
	public static String formatDate(long timestamp) {
		return DateFormat.format(DATE_FORMAT, timestamp * 1000).toString();
	}
	
	
	/**
	 * Formats the given timestamp using the "dd.MM.yyyy" format.
	 * The timestamp is interpreted as Unix epoch in <strong>milliseconds</strong>, i.e.
	 * the number 1000 would be interpreted as 00:00:01 on 01.01.1970.
	 * 
	 * @param 	timestampMillis	Timestamp to format in milliseconds
	 * @return	String representation of the timestamp
	 */
	public static String formatDateMillis(long timestampMillis) {
		return DateFormat.format(DATE_FORMAT, timestampMillis).toString();
	}
	
	
	/**
	 * Formats the given timestamp using the "kk.mm" format.
	 * The timestamp is interpreted as Unix epoch in <strong>seconds</strong>, i.e.
	 * the number 1 would be interpreted as 00:00:01 on 01.01.1970.
	 * 
	 * @param 	timestamp	Timestamp to format in seconds
	 * @return	String representation of the timestamp
	 */		
	public static String formatTime(long timestamp) {
		// Uses a dot between hours and minutes, unlike TIME_FORMAT, which uses a colon.
		return DateFormat.format("kk.mm", timestamp * 1000).toString();
	}
	

	/**
	 * Converts the given timestamp in milliseconds to <code>yyyyMMdd</code> format.
	 * 
	 * @param 	timestamp	Timestamp in milliseconds
	 * @return	String representation of the timestamp in <code>yyyyMMdd</code> format.
	 */
	public static String timestampMillisToYYYYMMDD(long timestamp) {
		// A new formatter per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat(YYYYMMDD_FORMAT);
		return dateFormat.format(new Date(timestamp));
		
	}
	
	
	/**
	 * Converts the given date (in <code>yyyyMMdd</code> format) to a DateTime instance.
	 * 
	 * @param 	dateString	Date as string in <code>yyyyMMdd</code> format
	 * @return	DateTime instance matching the given date or null if the date does not match the expected format.
	 */
	public static DateTime yyyyMMDDToDateTime(String dateString) {
		SimpleDateFormat formatter = new SimpleDateFormat(YYYYMMDD_FORMAT);
		// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
		// raising ParseException; only ParseException is caught.
		try {
			return new DateTime(formatter.parse(dateString).getTime());
		} catch (ParseException e) {
			// ignore since we return null
		}
		return null;
	}
	
	
	/**
	 * Expects seconds, unlike timestampMillisToYYYYMMDD, which expects milliseconds.
	 */
	public static String timeStringFromTimestamp(long timestamp) {
		SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT);
		return f.format(new Date(timestamp * 1000));		
	}


	public static String dateTimeStringFromTimestamp(long timestamp) {
		SimpleDateFormat f = new SimpleDateFormat(DATE_TIME_FORMAT);
		return f.format(new Date(timestamp * 1000));		
	}
	
	
	public static String timestampStringRelativeToNow(long timestamp, Resources resources) {
		// The timestamp is in seconds, like the other timestamp helpers here.
		DateTime timestampDateTime = new DateTime(timestamp * 1000);
		// Anything newer than five minutes, including future timestamps, shows as "just now";
		// three minutes old shows the label, six minutes old shows the full date and time.
		if(timestampDateTime.isAfter(DateTime.now().minusMinutes(5))) {
			return resources.getString(R.string.just_now);
		}
		return dateTimeStringFromTimestamp(timestamp);	
	}
}
