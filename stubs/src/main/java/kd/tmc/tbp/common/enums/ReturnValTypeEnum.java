// Replacement of the treasury base app (kd.tmc.tbp): kind of value a yield-curve look-up returns.
package kd.tmc.tbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收益率曲线取值类型
 */
public enum ReturnValTypeEnum {

    /** 远期利率（%） */
    furrate("furrate", "远期利率", "ReturnValTypeEnum_0");

    private String value;
    private String name;
    private String nameKey;

    private ReturnValTypeEnum(String value, String name, String nameKey) {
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
}
