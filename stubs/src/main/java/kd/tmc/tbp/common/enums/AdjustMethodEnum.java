// Replacement of the treasury base app (kd.tmc.tbp): business-day adjustment methods of a date.
package kd.tmc.tbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 日期调整方法：非工作日按此规则调整为工作日
 */
public enum AdjustMethodEnum {

    /** 下一营业日 */
    forward("forward", "下一营业日", "AdjustMethodEnum_0"),
    /** 经调整的下一营业日：跨月时取上一营业日 */
    modforward("modforward", "经调整的下一营业日", "AdjustMethodEnum_1"),
    /** 上一营业日 */
    backward("backward", "上一营业日", "AdjustMethodEnum_2"),
    /** 经调整的上一营业日：跨月时取下一营业日 */
    modbackward("modbackward", "经调整的上一营业日", "AdjustMethodEnum_3"),
    /** 不调整 */
    noadjust("noadjust", "不调整", "AdjustMethodEnum_4");

    /**
     * Each method carries a stored value, a default name and a resource key, and getName resolves
     * the name through ResManager.
     */
    private String value;
    private String name;
    private String nameKey;

    private AdjustMethodEnum(String value, String name, String nameKey) {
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
     * 按值取调整方法，为空或没有对应值时返回null
     */
    public static AdjustMethodEnum getEnumByValue(String value) {
        for (AdjustMethodEnum method : values()) {
            if (method.getValue().equals(value)) {
                return method;
            }
        }
        return null;
    }
}
