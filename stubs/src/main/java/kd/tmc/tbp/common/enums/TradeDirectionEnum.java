// Replacement of the treasury base app (kd.tmc.tbp): trade direction (buy / sell).
package kd.tmc.tbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 交易方向
 */
public enum TradeDirectionEnum {

    buy("buy", "买入", "TradeDirectionEnum_0"),
    sell("sell", "卖出", "TradeDirectionEnum_1");

    private String value;
    private String name;
    private String nameKey;

    private TradeDirectionEnum(String value, String name, String nameKey) {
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
