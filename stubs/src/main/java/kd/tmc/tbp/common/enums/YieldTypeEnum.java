// Replacement of the treasury base app (kd.tmc.tbp): kind of yield curve a look-up reads.
package kd.tmc.tbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收益率曲线类型
 */
public enum YieldTypeEnum {

    /** 参考利率曲线：曲线上的利率为零息利率 */
    ref("ref", "参考利率曲线", "YieldTypeEnum_0");

    private String value;
    private String name;
    private String nameKey;

    private YieldTypeEnum(String value, String name, String nameKey) {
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
