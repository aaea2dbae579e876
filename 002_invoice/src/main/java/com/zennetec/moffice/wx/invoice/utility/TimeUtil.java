/*
 * Static helpers around SimpleDateFormat and Calendar. Each call builds its own formatter or
 * calendar in the default time zone, so no formatter is shared between calls.
 */
package com.zennetec.moffice.wx.invoice.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates to text and back, and date arithmetic.
 */
public class TimeUtil {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String date2str(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss".
     */
    public static Date str2date(String text) throws ParseException {
        return str2date(text, DEFAULT_PATTERN);
    }

    public static Date str2date(String text, String pattern) throws ParseException {
        // SimpleDateFormat is lenient by default: out-of-range fields roll over, so month 13 reads
        // as January of the next year. Text left over after the pattern is ignored.
        return new SimpleDateFormat(pattern).parse(text);
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMinutes(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    /**
     * Calendar.add carries into larger fields, so adding 90 minutes to 23:00 gives 00:30 on the
     * next day; negative amounts go back.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
