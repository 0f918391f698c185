// Replacement of the treasury base app (kd.tmc.tbp): payment frequencies and the next date of a frequency.
package kd.tmc.tbp.common.enums;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.tbp.common.util.TermUtils;

/**
 * 付息频率：值为期限（如3M），名称与基准利率期限（RateTermEnum）的名称一致
 */
public enum PayFrequeEnum {

    /**
     * Frequencies are stored as term codes such as 3M. getEnumByName compares with getName, and
     * getNextDateByPayfreq passes the code to TermUtils.
     */
    day1("1D", "1天", "PayFrequeEnum_0"),
    week1("1W", "1周", "PayFrequeEnum_1"),
    week2("2W", "2周", "PayFrequeEnum_2"),
    month1("1M", "1个月", "PayFrequeEnum_3"),
    month3("3M", "3个月", "PayFrequeEnum_4"),
    month6("6M", "6个月", "PayFrequeEnum_5"),
    month9("9M", "9个月", "PayFrequeEnum_6"),
    year1("1Y", "1年", "PayFrequeEnum_7");

    private String value;
    private String name;
    private String nameKey;

    private PayFrequeEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return ResManager.loadKDString(this.name, this.nameKey, "tmc-tbp-common");
    }

    /**
     * 按名称取付息频率，没有对应名称时返回null
     */
    public static PayFrequeEnum getEnumByName(String name) {
        for (PayFrequeEnum freq : values()) {
            if (freq.getName().equals(name)) {
                return freq;
            }
        }
        return null;
    }

    /**
     * 下一付息日：起始日加一个付息周期；频率为空时返回null
     */
    public static Date getNextDateByPayfreq(Date date, PayFrequeEnum payFreq) {
        if (payFreq == null) {
            return null;
        }
        return TermUtils.getDateByBaseDate4ymd(payFreq.getValue(), date);
    }
}
