/*
 * Turns a Date into fixed-width text through a Calendar in the default time zone: formatTime gives
 * hours, minutes and seconds on a 24-hour clock joined by ':', and formatDate gives year, month
 * and day joined by '-'.
 */
package com.braberix.util;

import java.util.Calendar;
import java.util.Date;

public class DateFormats {

    public static String formatTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR_OF_DAY runs 0 to 23, so 3 pm gives 15, and the padding below turns 9:05:07 into
        // "09:05:07".
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);

        StringBuffer time = new StringBuffer();
        if (hours < 10) time.append('0');
        time.append(hours);

        time.append(':');

        if (minutes < 10) time.append('0');
        time.append(minutes);

        time.append(':');

        if (seconds < 10) time.append('0');
        time.append(seconds);

        return time.toString();
    }

    public static String formatDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1; // Calendar month starts at 0.
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        StringBuffer dateStr = new StringBuffer();

        // Only years below 10 get a leading zero, so year 7 gives "07" while year 123 stays "123".
        if (year < 10) dateStr.append('0');
        dateStr.append(year);

        dateStr.append('-');

        if (month < 10) dateStr.append('0');
        dateStr.append(month);

        dateStr.append('-');

        if (day < 10) dateStr.append('0');
        dateStr.append(day);

        return dateStr.toString();
    }

}
