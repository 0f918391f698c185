// Replacement of the treasury base app (kd.tmc.tbp): option trade type (call / put).
package kd.tmc.tbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 期权交易类型：买权、卖权
 */
public enum OptionsTradeTypeEnum {

    /**
     * Option sides whose stored value equals the constant name.
     */
    call("call", "买权", "OptionsTradeTypeEnum_0"),
    put("put", "卖权", "OptionsTradeTypeEnum_1");

    private String value;
    private String name;
    private String nameKey;

    private OptionsTradeTypeEnum(String value, String name, String nameKey) {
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
