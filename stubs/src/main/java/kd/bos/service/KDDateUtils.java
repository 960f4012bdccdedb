// Stand-in for the host platform: date helpers (calendar arithmetic, lenient parsing).
package kd.bos.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class KDDateUtils {

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYears(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** "yyyy-MM-dd", unpadded month and day accepted ("2023-4-1"). */
    public static Date parseDate(String text) {
        return parse(text, "yyyy-MM-dd");
    }

    public static Date parseDateTime(String text) {
        return parse(text, "yyyy-MM-dd HH:mm:ss");
    }

    private static Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
