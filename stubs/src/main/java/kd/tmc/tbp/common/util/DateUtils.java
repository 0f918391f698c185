// Replacement of the treasury base app (kd.tmc.tbp): date arithmetic, differences in days and in "1y2m3d" form, formats.
package kd.tmc.tbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 当前日期（零点）
     */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    /**
     * 日期加n天（n为负时往前）
     */
    public static Date getNextDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * 日期减n天（n为负时往后）
     */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /**
     * 日期加n年
     */
    public static Date getNextYear(Date date, int years) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.YEAR, years);
        return cal.getTime();
    }

    /**
     * 两个日期相差的天数（end - start），不计时分秒
     */
    public static int getDiffDays(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(start), toLocalDate(end));
    }

    /**
     * 日期规整：isBegin为true时取当天零点，否则取当天23:59:59
     */
    public static Date getDataFormat(Date date, boolean isBegin) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, isBegin ? 0 : 23);
        cal.set(Calendar.MINUTE, isBegin ? 0 : 59);
        cal.set(Calendar.SECOND, isBegin ? 0 : 59);
        cal.set(Calendar.MILLISECOND, isBegin ? 0 : 999);
        return cal.getTime();
    }

    /**
     * 两个日期之间的期限，格式如1y2m3d（只列出不为0的部分；同一天为0d；end早于start时为空）；
     * 与TermUtils.getDateByBaseDate4ymd互逆：start加上该期限即为end
     */
    public static String getDiffYMD(Date start, Date end) {
        LocalDate from = toLocalDate(start);
        LocalDate to = toLocalDate(end);
        if (to.isBefore(from)) {
            return "";
        }
        long months = ChronoUnit.MONTHS.between(from, to) + 1;
        while (months > 0 && from.plusMonths(months).isAfter(to)) {
            months--;
        }
        long days = ChronoUnit.DAYS.between(from.plusMonths(months), to);
        StringBuilder term = new StringBuilder();
        if (months / 12 != 0) {
            term.append(months / 12).append('y');
        }
        if (months % 12 != 0) {
            term.append(months % 12).append('m');
        }
        if (days != 0 || term.length() == 0) {
            term.append(days).append('d');
        }
        return term.toString();
    }

    public static String formatString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new KDBizException(ResManager.loadKDString("日期格式不正确：%s", "DateUtils_0", "tmc-tbp-common", text));
        }
    }

    private static LocalDate toLocalDate(Date date) {
        if (date instanceof java.sql.Date) {
            return ((java.sql.Date) date).toLocalDate();
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
