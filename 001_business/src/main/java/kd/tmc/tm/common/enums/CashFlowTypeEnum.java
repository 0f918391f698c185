/*
 * Cash flow type codes written to the cftype field of cash flow rows. The forward rate agreement
 * builder uses floatrate for its settlement row.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 现金流类型
 */
public enum CashFlowTypeEnum {

    capital("capital", "本金", "CashFlowTypeEnum_0"),
    floatrate("floatrate", "浮动利息", "CashFlowTypeEnum_1");

    private String value;
    private String name;
    private String nameKey;

    private CashFlowTypeEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    /**
     * Returns the stored code, not the localized name.
     */
    public String getValue() {
        return this.value;
    }

    public String getName() {
        return ResManager.loadKDString(this.name, this.nameKey, "tmc-tm-common");
    }
}
