// Replacement of the treasury base app (kd.tmc.tbp): day-count basis of interest calculations.
package kd.tmc.tbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计息基准：值与枚举名一致（单据上的basis既按值取也按名取）
 */
public enum BasisEnum {

    /**
     * getEnum compares case-sensitively with equals, so null or unknown text gives null.
     */
    ACT_360("ACT_360", "实际/360", "BasisEnum_0"),
    ACT_365("ACT_365", "实际/365", "BasisEnum_1"),
    ACT_ACT("ACT_ACT", "实际/实际", "BasisEnum_2");

    private String value;
    private String name;
    private String nameKey;

    private BasisEnum(String value, String name, String nameKey) {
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
     * 按值取计息基准，没有对应值时返回null
     */
    public static BasisEnum getEnum(String value) {
        for (BasisEnum basis : values()) {
            if (basis.getValue().equals(value)) {
                return basis;
            }
        }
        return null;
    }
}
