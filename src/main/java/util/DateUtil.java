/*
 * Formats a date by pattern, with a new SimpleDateFormat each call.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
