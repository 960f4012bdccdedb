package kd.scm.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具（均不抛出受检异常）
 */
public class DateUtil {

    /**
     * 未指定格式时依次尝试的格式
     */
    private static final String[] DEFAULT_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private DateUtil() {
    }

    /**
     * 按格式把日期转成文本
     *
     * @param date    日期
     * @param pattern 格式，如 yyyy-MM-dd
     * @return 文本；日期为空时返回null
     */
    public static String date2str(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new formatter per call because SimpleDateFormat is not thread-safe; an invalid pattern
        // throws IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式把日期转成文本（经 LocalDateTime，系统时区）
     *
     * @param date    日期
     * @param pattern 格式
     * @return 文本；日期为空时返回null
     */
    public static String date2strByLocalDateTime(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // Uses the JVM default time zone; the pattern follows DateTimeFormatter rules, which
        // differ from SimpleDateFormat for some letters.
        LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return time.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * 文本转日期
     *
     * @param text    文本
     * @param pattern 格式；为空时按 yyyy-MM-dd HH:mm:ss、yyyy-MM-dd 依次尝试
     * @return 日期；文本为空时返回null
     * @throws IllegalArgumentException 文本不是该格式的日期
     */
    public static Date string2date(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String[] patterns = pattern == null || pattern.isEmpty() ? DEFAULT_PATTERNS : new String[]{pattern};
        for (String p : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(p);
            // Non-lenient, so month 13 or day 32 is rejected instead of rolling into the next
            // month.
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text.trim(), pos);
            // The whole trimmed text must be consumed: with the defaults, a date followed by a
            // partial time such as "10:00" fails both patterns and throws.
            if (date != null && pos.getIndex() == text.trim().length()) {
                return date;
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    /**
     * 当天的最后时刻 23:59:59.999
     *
     * @param date 日期
     * @return 同一天的结束时刻
     */
    public static Date formatEndDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Uses the default time zone and keeps the date part unchanged.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /**
     * 两个日期相差的天数 a - b（只按日历日计算，忽略时分秒），a 晚于 b 时为正
     *
     * @param a 日期a
     * @param b 日期b
     * @return 天数
     */
    public static int daysBetween(Date a, Date b) {
        // Compares calendar dates only: a at 00:10 and b at 23:50 the day before give 1, though
        // they are 20 minutes apart.
        return (int) ChronoUnit.DAYS.between(toLocalDate(b), toLocalDate(a));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
