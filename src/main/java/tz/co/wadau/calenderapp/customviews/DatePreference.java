/*
 * Splits a yyyy-MM-dd string on dashes and parses one part per method; 2026-03-05 gives 2026, 3
 * and 5.
 */
package tz.co.wadau.calenderapp.customviews;

/**
 * Reads the parts of a stored yyyy-MM-dd date
 */
public class DatePreference {

    public static int getYear(String date) {
        return Integer.parseInt(date.split("-")[0]);
    }

    /**
     * The month as stored, 1 for January
     * **/
    public static int getMonth(String date) {
        return Integer.parseInt(date.split("-")[1]);
    }

    public static int getDay(String date) {
        return Integer.parseInt(date.split("-")[2]);
    }
}
