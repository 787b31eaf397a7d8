package com.leaf.library.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CommonUtil {

    public static String formateDateToString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String formateDateToString(Calendar calendar, String pattern) {
        return formateDateToString(calendar.getTime(), pattern);
    }

    /**
     * The date read with pattern; now when it does not parse, never null.
     */
    public static Calendar toCalendar(String date, String pattern) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(pattern).parse(date));
        } catch (ParseException e) {
            // stays at now
        }
        return calendar;
    }

    /**
     * Column name of a field: lastLoginDate gives last_login_date; parent_id stays as it is.
     */
    public static String getSplitString(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
