/*
 * Interest rate type codes, with only the floating type defined.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 利率类型
 */
public enum RateTypeEnum {

    /**
     * The constant is named rate_float but its value is float, so compare stored data against
     * getValue rather than name().
     */
    rate_float("float", "浮动利率", "RateTypeEnum_0");

    private String value;
    private String name;
    private String nameKey;

    private RateTypeEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return ResManager.loadKDString(this.name, this.nameKey, "tmc-tm-common");
    }
}
