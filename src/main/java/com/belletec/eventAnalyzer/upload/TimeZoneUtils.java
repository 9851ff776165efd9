/*
 * Gives the local offset from UTC in whole hours, with daylight saving included.
 */
package com.belletec.eventAnalyzer.upload;

import java.util.Calendar;
import java.util.Locale;

public class TimeZoneUtils {

    /**
     * 获取当前时区相对于UTC的偏移小时数
     * <p>
     * 获取当前日历的时区偏移量和夏令时偏移量之和，并转换为小时数
     *
     * @return 当前时区相对于UTC的偏移小时数（整数）
     */
    public static int getTimeZoneOffsetHours() {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // Integer division drops partial hours: UTC+5:30 is 19,800,000 ms / 3,600,000 = 5.
        return (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 60 * 1000);
    }
}
