/*
 * Pay date and rate reset setting codes; only a single forward option is defined, with a
 * localizable display name.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 支付日/利率重定设置
 */
public enum ConfigPayTypeEnum {

    forward("forward", "远期", "ConfigPayTypeEnum_0");

    private String value;
    private String name;
    private String nameKey;

    private ConfigPayTypeEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    /**
     * Returns the code to persist or compare; getName is for display only.
     */
    public String getValue() {
        return this.value;
    }

    public String getName() {
        return ResManager.loadKDString(this.name, this.nameKey, "tmc-tm-common");
    }
}
