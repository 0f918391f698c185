// Replacement of the treasury base app (kd.tmc.tbp): terms of the reference rates (the term of an index, e.g. "3M").
package kd.tmc.tbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 基准利率期限：名称与付息频率（PayFrequeEnum）的名称一致
 */
public enum RateTermEnum {

    day1("1D", "1天", "RateTermEnum_0"),
    week1("1W", "1周", "RateTermEnum_1"),
    week2("2W", "2周", "RateTermEnum_2"),
    month1("1M", "1个月", "RateTermEnum_3"),
    month3("3M", "3个月", "RateTermEnum_4"),
    month6("6M", "6个月", "RateTermEnum_5"),
    month9("9M", "9个月", "RateTermEnum_6"),
    year1("1Y", "1年", "RateTermEnum_7");

    private String value;
    private String name;
    private String nameKey;

    private RateTermEnum(String value, String name, String nameKey) {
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
     * 期限值对应的名称，没有对应值时返回null
     */
    public static String getName(String value) {
        for (RateTermEnum term : values()) {
            if (term.getValue().equalsIgnoreCase(value)) {
                return term.getName();
            }
        }
        return null;
    }
}
