/*
 * Buy and sell codes for foreign exchange business, each with a display name that is looked up on
 * every getName call.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 外汇业务类型
 */
public enum ForexBizTypeEnum {

    buy("buy", "买入", "ForexBizTypeEnum_0"),
    sell("sell", "卖出", "ForexBizTypeEnum_1");

    private String value;
    private String name;
    private String nameKey;

    private ForexBizTypeEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    /**
     * Returns the plain code, buy or sell, used for storage and comparison.
     */
    public String getValue() {
        return this.value;
    }

    public String getName() {
        return ResManager.loadKDString(this.name, this.nameKey, "tmc-tm-common");
    }
}
