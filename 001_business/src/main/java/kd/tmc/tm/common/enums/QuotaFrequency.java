/*
 * Quote frequency codes; only the daily frequency is defined.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报价频率
 */
public enum QuotaFrequency {

    /**
     * Both the constant and its stored value are spelled Day with a capital letter, so string
     * comparisons must match that case.
     */
    Day("Day", "逐日", "QuotaFrequency_0");

    private String value;
    private String name;
    private String nameKey;

    private QuotaFrequency(String value, String name, String nameKey) {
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
