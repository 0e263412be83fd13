/*
 * Converts between Java time and seconds counted from the start of 1904 in the default time zone,
 * the unit PlayCounts stores as last-played time. Both formatDate and currentTime recompute the
 * offset through epochOffset on each call.
 */
package app.itunes;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {
	public static String formatDate(long seconds) {
		// Zero is treated as "never" and shown as an empty string. For example, 86400 formats as
		// 02/01/04 00:00.
		if (seconds == 0) return "";
		seconds += epochOffset();
		Date date = new Date(seconds * 1000);
		SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yy HH:mm");
		return dateformat.format(date);
	}
	
	public static long currentTime() {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		// Subtracts the 1904 offset, which is negative, so the result is larger than Unix seconds.
		return cal.getTimeInMillis()/1000 - epochOffset();
	}
	
	// Seconds from the Java epoch to 1 January 1904 in the default time zone
	private static long epochOffset() {
	    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
	    cal.set(1904, 0, 1, 0, 0, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    return cal.getTimeInMillis()/1000;	   
	}

	@SuppressWarnings("unused")
	private static long toMacTimeMillis(long dateInMillis) {
	    return dateInMillis - epochOffset() * 1000;
	}

	public static void printTime(Date date) {
		toMacTimeMillis(date.getTime());
		System.out.println();
	}
}
