/*
 * Formats and parses yyyy-MM-dd in the default time zone, so a stored date maps to local midnight,
 * and measures spans in days of 86,400,000 ms.
 */
package tz.co.wadau.calenderapp.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts between dates and the yyyy-MM-dd text stored in the database
 */
public class DateUtils {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    public static long toMillis(String date) throws ParseException {
        // Parsing is lenient, so 2026-02-30 rolls over to 2026-03-02; text that does not match
        // throws ParseException.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime();
    }

    /**
     * Days from the earlier time to the later one, fractional across a daylight saving change
     * **/
    public static double daysBetween(long later, long earlier) {
        // From 2026-03-01 to 2026-03-29 across a 23-hour day, this gives (28 * 24 - 1) / 24 ≈
        // 27.958.
        return (later - earlier) / (double) DAY_MILLIS;
    }
}
