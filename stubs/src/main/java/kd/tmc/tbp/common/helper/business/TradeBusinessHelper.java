// Replacement of the treasury base app (kd.tmc.tbp): trade dates on working days (settle delay, adjusted dates) and year basis days.
package kd.tmc.tbp.common.helper.business;

import java.time.Year;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.tbp.common.enums.AdjustMethodEnum;
import kd.tmc.tbp.common.enums.BasisEnum;
import kd.tmc.tbp.common.helper.WorkCalendarHelper;
import kd.tmc.tbp.common.util.DateUtils;

/**
 * 交易业务：按工作日历计算交割延迟、调整后日期；计息基准的年天数
 */
public class TradeBusinessHelper {

    /**
     * 计息基准的年天数：实际/360为360，实际/实际按该年天数（闰年366，未给年份时365），其余365
     */
    public static int getBasis_YearDay(int year, BasisEnum basis) {
        if (BasisEnum.ACT_360 == basis) {
            return 360;
        }
        if (BasisEnum.ACT_ACT == basis && year > 0 && Year.isLeap(year)) {
            return 366;
        }
        return 365;
    }

    /**
     * 交割日：基准日后第settleDelay个工作日（为0时即基准日，为负时往前数）
     */
    public static Date callSettleDelayDate(DynamicObjectCollection workCalendars, Date baseDate, int settleDelay) {
        Date date = baseDate;
        int step = settleDelay < 0 ? -1 : 1;
        int count = 0;
        while (count != settleDelay) {
            date = DateUtils.getNextDay(date, step);
            if (WorkCalendarHelper.isWorkDay(workCalendars, date)) {
                count += step;
            }
        }
        return date;
    }

    /**
     * 交割延迟：两个日期之间的工作日天数（不含起始日，含结束日；结束日在前时为负）
     */
    public static int callSettleDelayDay(DynamicObjectCollection workCalendars, Date startDate, Date endDate) {
        int diffDays = DateUtils.getDiffDays(startDate, endDate);
        int step = diffDays < 0 ? -1 : 1;
        int count = 0;
        Date date = startDate;
        for (int i = 0; i != diffDays; i += step) {
            date = DateUtils.getNextDay(date, step);
            if (WorkCalendarHelper.isWorkDay(workCalendars, date)) {
                count += step;
            }
        }
        return count;
    }

    /**
     * 按调整方法把非工作日调整为工作日；调整方法为空时不调整
     */
    public static Date callAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, AdjustMethodEnum adjustMethod) {
        if (adjustMethod == null || AdjustMethodEnum.noadjust == adjustMethod || WorkCalendarHelper.isWorkDay(workCalendars, date)) {
            return date;
        }
        switch (adjustMethod) {
            case forward:
                return nextWorkDay(workCalendars, date, 1);
            case backward:
                return nextWorkDay(workCalendars, date, -1);
            case modforward:
                Date following = nextWorkDay(workCalendars, date, 1);
                return isSameMonth(date, following) ? following : nextWorkDay(workCalendars, date, -1);
            case modbackward:
                Date preceding = nextWorkDay(workCalendars, date, -1);
                return isSameMonth(date, preceding) ? preceding : nextWorkDay(workCalendars, date, 1);
            default:
                return date;
        }
    }

    /**
     * 日期前后移动delayDays个工作日（负数往前），再按调整方法调整
     */
    public static Date callDelayAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, int delayDays, AdjustMethodEnum adjustMethod) {
        Date delayDate = callSettleDelayDate(workCalendars, date, delayDays);
        return callAdjustSettleDate(workCalendars, delayDate, adjustMethod);
    }

    private static Date nextWorkDay(DynamicObjectCollection workCalendars, Date date, int step) {
        Date workDay = DateUtils.getNextDay(date, step);
        while (!WorkCalendarHelper.isWorkDay(workCalendars, workDay)) {
            workDay = DateUtils.getNextDay(workDay, step);
        }
        return workDay;
    }

    private static boolean isSameMonth(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }
}
