/*
 * Formats and parses yyyy-MM-dd text and moves a date to the end of its day or to the start of an
 * earlier day. Each call creates its own SimpleDateFormat or Calendar, so no formatter is shared
 * between threads, and all work in the default time zone.
 */
package kd.macc.cad.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class DateUtils {

    private static final String SHORT_PATTERN = "yyyy-MM-dd";

    /**
     * 按格式输出日期，格式为空时用 yyyy-MM-dd。
     */
    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern == null ? SHORT_PATTERN : pattern).format(date);
    }

    /**
     * 解析 yyyy-MM-dd 格式的日期。
     */
    public static Date parseShortDate(String text) {
        try {
            return new SimpleDateFormat(SHORT_PATTERN).parse(text);
        } catch (ParseException e) {
            // A parse failure surfaces as a business exception carrying the bad text instead of a
            // checked ParseException.
            throw new KDBizException(String.format(ResManager.loadKDString("日期“%s”格式不正确。", "DateUtils_0",
                    "macc-cad-algox"), text));
        }
    }

    /**
     * 当天的 23:59:59。
     */
    public static Date getDayEndTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * days 天之前那一天的 00:00:00。
     */
    public static Date getPreSeveralBeginDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The add rolls across months and years: from the 2nd at 15:30 with days 3 it lands on the
        // second-to-last day of the previous month at 00:00:00.000, and days 0 gives the start of
        // the same day.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
