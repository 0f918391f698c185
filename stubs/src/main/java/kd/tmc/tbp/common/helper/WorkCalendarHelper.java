// Replacement of the treasury base app (kd.tmc.tbp): working days from the work calendars (bd_workcalendar) a bill names.
package kd.tmc.tbp.common.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.tbp.common.util.DateUtils;

/**
 * 工作日历：周六、周日及日历中的节假日（分录holidays的holiday）为非工作日；
 * 多个日历时，须在每个日历中都是工作日才是工作日
 */
public class WorkCalendarHelper {

    private static final String ENTITY_WORKCALENDAR = "bd_workcalendar";

    /**
     * 是否工作日
     * @param workCalendars 工作日历（多选基础资料的行，或工作日历本身）
     * @param date 日期
     */
    public static boolean isWorkDay(DynamicObjectCollection workCalendars, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
        if (weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY) {
            return false;
        }
        if (workCalendars == null) {
            return true;
        }
        for (DynamicObject row : workCalendars) {
            DynamicObject workCalendar = row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
            if (workCalendar != null && isHoliday(workCalendar, date)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHoliday(DynamicObject workCalendar, Date date) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(workCalendar.getPkValue(), ENTITY_WORKCALENDAR);
        if (stored != null) {
            workCalendar = stored;
        }
        for (DynamicObject holiday : workCalendar.getDynamicObjectCollection("holidays")) {
            Date holidayDate = holiday.getDate("holiday");
            if (holidayDate != null && DateUtils.getDiffDays(holidayDate, date) == 0) {
                return true;
            }
        }
        return false;
    }
}
