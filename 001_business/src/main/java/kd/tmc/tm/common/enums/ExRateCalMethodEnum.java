/*
 * Exchange rate calculation method codes. The only method defined derives the rate as the spot
 * rate plus forward points.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 汇率计算方式
 */
public enum ExRateCalMethodEnum {

    /**
     * The value matches the constant name including its mixed case, so comparisons are
     * case-sensitive.
     */
    RatePlusFwdPips("RatePlusFwdPips", "即期汇率+远期点", "ExRateCalMethodEnum_0");

    private String value;
    private String name;
    private String nameKey;

    private ExRateCalMethodEnum(String value, String name, String nameKey) {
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
