/*
 * Computes the first run date of an auto-evaluation template from its effective date, repeat unit
 * and exec month, day and time. It builds a candidate date in the effective year, then steps it
 * forward by a year, a month or three months until it is not before the effective date. It returns
 * null when the effective date or a needed schedule field is unset.
 */
package kd.scm.srm.common.autoeva;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.KDDateUtils;

/**
 * 自动评估模板工具类
 */
public class SrmAutoEvaTplUtil {

    /**
     * 取得开始的时间
     *
     * @param dataEntity 自动评估模板实体
     */
    public static Date getStartTime(DynamicObject dataEntity) {
        Date effectivedate = dataEntity.getDate("effectivedate");
        if (effectivedate == null) {
            return null;
        }
        // Rebuilds the effective date from its text form, cut to whole seconds, as tempdate. Only
        // tempdate is changed by setDate/setMonth below, so effectivedate stays the lower bound
        // for the stepping loops.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = simpleDateFormat.format(effectivedate);
        Date tempdate = KDDateUtils.parseDateTime(dateStr);
        if (effectivedate == null) {
            return null;
        }
        int execmonth = dataEntity.getInt("execmonth");
        int execday = dataEntity.getInt("execday");
        int exectime = dataEntity.getInt("exectime");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(tempdate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        String repeatunit = dataEntity.getString("repeatunit");
        Date date = null;
        // Repeat unit "4" ignores exec month, day and time: it starts at January 1 of the effective
        // year and steps in three-month hops, e.g. effective 2023-05-10 gives 2023-07-01.
        if ("4".equals(repeatunit)) {
            String timestr = year + "-" + "1" + "-" + "1";
            date = KDDateUtils.parseDate(timestr);
            while (effectivedate.after(date)) {
                date = KDDateUtils.addMonths(date, 3);
            }
            return date;
        }
        if ("1".equals(repeatunit)) {
            // The yearly unit "1" needs month, day and time: a zero month or day, or an exectime
            // of -1, returns null. exectime takes part only in these checks.
            if (execmonth == 0 || execday == 0 || exectime == -1) {
                return null;
            }
        } else {
            if (execday == 0 || exectime == -1) {
                return null;
            }
        }
        if (!"1".equals(repeatunit)) {
            // Units other than "1" keep the effective date's month, turned from Calendar's 0-based
            // value into the 1-based number used in the date string.
            execmonth = month + 1;
        } else {
            // 先置为月初，避免切换月份时日期溢出到下个月
            tempdate.setDate(1);
            // Calendar months are 0-based, so execmonth 3 becomes 2 (March). The calendar is
            // reloaded so that getActualMaximum below sees the chosen month.
            tempdate.setMonth((execmonth - 1));
            calendar.setTime(tempdate);
        }

        // Day 32 picks the month's actual last day, for example 30 for April, or 28 or 29 for
        // February.
        if (execday == 32) {
            int actualMaximum = calendar.getActualMaximum(Calendar.DATE);
            String timestr = year + "-" + execmonth + "-" + actualMaximum;
            date = KDDateUtils.parseDate(timestr);
        } else {
            String timestr = year + "-" + execmonth + "-" + execday;
            date = KDDateUtils.parseDate(timestr);
        }
        // Steps forward until the date is not before the effective date. A date equal to the
        // effective date stops the loop.
        while (effectivedate.after(date)) {
            if ("1".equals(repeatunit)) {
                date = KDDateUtils.addYears(date, 1);
            } else {
                date = KDDateUtils.addMonths(date, 1);
            }
        }
        // Stepping can land in a month of another length, so the last day is worked out again.
        // Example: yearly, month 2, day 32, effective 2023-03-15 gives 2023-02-28, which steps to
        // 2024-02-28 and is then set to 2024-02-29.
        if (execday == 32) {
            //获取当前月最大的天
            calendar.setTime(date);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            int actualMaximum = calendar.getActualMaximum(Calendar.DATE);
            String timestr = year + "-" + (month + 1) + "-" + actualMaximum;
            date = KDDateUtils.parseDate(timestr);
        }
        return date;
    }

}
