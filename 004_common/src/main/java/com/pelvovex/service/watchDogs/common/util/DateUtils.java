/*
 * Turns a duration into readable Chinese text such as "1天2小时3分钟4秒". Units above the
 * largest non-zero one are left out and seconds are always shown, so 65 seconds gives "1分钟5秒"
 * and 0 gives "0秒". getGapTime takes milliseconds, getGapTimeBySecond seconds.
 */
package com.pelvovex.service.watchDogs.common.util;

public class DateUtils {

    private static final long SECONDS_PER_MINUTE = 60L;
    private static final long SECONDS_PER_HOUR = 3600L;
    private static final long SECONDS_PER_DAY = 86400L;

    /**
     * 毫秒数转换为时间间隔文本，不足一秒的部分舍去
     */
    public static String getGapTime(long millis) {
        return getGapTimeBySecond(millis / 1000L);
    }

    /**
     * 秒数转换为时间间隔文本；负数按0处理
     */
    public static String getGapTimeBySecond(long seconds) {
        long rest = Math.max(seconds, 0L);
        long days = rest / SECONDS_PER_DAY;
        rest %= SECONDS_PER_DAY;
        long hours = rest / SECONDS_PER_HOUR;
        rest %= SECONDS_PER_HOUR;
        long minutes = rest / SECONDS_PER_MINUTE;
        long secs = rest % SECONDS_PER_MINUTE;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("天");
        }
        if (days > 0 || hours > 0) {
            sb.append(hours).append("小时");
        }
        if (days > 0 || hours > 0 || minutes > 0) {
            sb.append(minutes).append("分钟");
        }
        sb.append(secs).append("秒");
        return sb.toString();
    }
}
