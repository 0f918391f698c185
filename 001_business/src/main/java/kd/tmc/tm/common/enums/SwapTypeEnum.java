/*
 * Swap type codes that separate interest rate swaps from currency swaps, each with a localizable
 * display name.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 互换类型
 */
public enum SwapTypeEnum {

    rate("rate", "利率互换", "SwapTypeEnum_0"),
    currency("currency", "货币互换", "SwapTypeEnum_1");

    private String value;
    private String name;
    private String nameKey;

    private SwapTypeEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    /**
     * Returns rate or currency, the codes used for storage and comparison.
     */
    public String getValue() {
        return this.value;
    }

    public String getName() {
        return ResManager.loadKDString(this.name, this.nameKey, "tmc-tm-common");
    }
}
