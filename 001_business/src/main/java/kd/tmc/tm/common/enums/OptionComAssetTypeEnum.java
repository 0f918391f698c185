/*
 * Underlying asset types for an option combination, separating foreign exchange options from
 * interest rate options.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 期权组合标的类型
 */
public enum OptionComAssetTypeEnum {

    /**
     * Unlike most of the enums here, each value is an entity-style key such as tm_forex_options_l
     * rather than a copy of the constant name.
     */
    forex("tm_forex_options_l", "外汇", "OptionComAssetTypeEnum_0"),
    rate("tm_rateoption_l", "利率", "OptionComAssetTypeEnum_1");

    private String value;
    private String name;
    private String nameKey;

    private OptionComAssetTypeEnum(String value, String name, String nameKey) {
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
