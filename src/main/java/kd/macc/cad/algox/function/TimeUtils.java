/*
 * Builds fixed default effect and expiry dates in the JVM default time zone and counts whole
 * seconds between two dates.
 */
package kd.macc.cad.algox.function;

import java.util.Calendar;
import java.util.Date;

/**
 * 物料成本信息的默认生效/失效日期及耗时计算。
 */
public class TimeUtils {

    /**
     * 默认生效日期 1900-01-01 00:00:00。
     */
    public static Date getDefaultEffectDate() {
        return date(1900, Calendar.JANUARY, 1, 0, 0, 0);
    }

    /**
     * 默认失效日期 2999-12-31 23:59:59（已有成本的最大失效日期按小于此值查询）。
     */
    public static Date getDeFaultExpDate() {
        return date(2999, Calendar.DECEMBER, 31, 23, 59, 59);
    }

    /**
     * 两个时间相隔的整秒数。
     */
    public static long getSecond(Date start, Date end) {
        // Integer division truncates toward zero: 1999 ms gives 1, and an end before the start
        // gives a negative result.
        return (end.getTime() - start.getTime()) / 1000;
    }

    private static Date date(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the milliseconds, so the returned instant is exact to the second.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTime();
    }
}
