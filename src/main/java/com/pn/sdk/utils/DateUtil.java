package com.pn.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期转换，结果为毫秒时间戳
 */
public class DateUtil {

    public static long dateToLong(Date date) {
        return date.getTime();
    }

    /**
     * The date is read in the device's time zone, e.g. ("2030-01-01 08:00:00", "yyyy-MM-dd HH:mm:ss").
     */
    public static long stringToLong(String date, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
    }
}
