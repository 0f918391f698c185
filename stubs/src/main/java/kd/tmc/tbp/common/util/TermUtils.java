// Replacement of the treasury base app (kd.tmc.tbp): terms such as "1y", "6m", "3d", "1y2m": format check, months and days, and the date a term leads to.
package kd.tmc.tbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

/**
 * 期限工具：期限由年(y)、月(m)、周(w)、天(d)依次组成，如1y、6m、3d、1y2m，不区分大小写
 */
public class TermUtils {

    private static final Pattern TERM_PATTERN = Pattern.compile("^(?:(\\d+)[yY])?(?:(\\d+)[mM])?(?:(\\d+)[wW])?(?:(\\d+)[dD])?$");

    /**
     * 期限格式校验，格式不正确时提示
     */
    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        if (match(term) != null) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("期限格式不正确，请按年(y)、月(m)、天(d)的格式输入，如1y、6m、3d、1y2m。", "TermUtils_0", "tmc-tbp-common"));
        return false;
    }

    /**
     * 基准日加上期限后的日期：先加年月（月末按当月最后一天），再加周、天
     */
    public static Date getDateByBaseDate4ymd(String term, Date baseDate) {
        Matcher matcher = match(term);
        if (matcher == null) {
            throw new KDBizException(ResManager.loadKDString("期限格式不正确：%s", "TermUtils_1", "tmc-tbp-common", term));
        }
        LocalDate date = baseDate instanceof java.sql.Date ? ((java.sql.Date) baseDate).toLocalDate()
                : baseDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        date = date.plusMonths(number(matcher, 1) * 12L + number(matcher, 2));
        date = date.plusDays(number(matcher, 3) * 7L + number(matcher, 4));
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 期限折算为[月数, 天数]（年按12个月、周按7天计）；格式不正确时为空
     */
    public static int[] getMonthsAndDays(String term) {
        Matcher matcher = match(term);
        if (matcher == null) {
            return null;
        }
        return new int[]{number(matcher, 1) * 12 + number(matcher, 2), number(matcher, 3) * 7 + number(matcher, 4)};
    }

    private static Matcher match(String term) {
        if (term == null || term.trim().isEmpty()) {
            return null;
        }
        Matcher matcher = TERM_PATTERN.matcher(term.trim());
        return matcher.matches() ? matcher : null;
    }

    private static int number(Matcher matcher, int group) {
        String text = matcher.group(group);
        return text == null ? 0 : Integer.parseInt(text);
    }
}
