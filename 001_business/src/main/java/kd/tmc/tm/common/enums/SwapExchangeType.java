/*
 * Principal exchange method codes for swaps; only actual exchange of principal is defined.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 本金交换方式
 */
public enum SwapExchangeType {

    Actual("Actual", "本金实际交换", "SwapExchangeType_0");

    private String value;
    private String name;
    private String nameKey;

    private SwapExchangeType(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    /**
     * Returns Actual with its capital letter, matching the constant name.
     */
    public String getValue() {
        return this.value;
    }

    public String getName() {
        return ResManager.loadKDString(this.name, this.nameKey, "tmc-tm-common");
    }
}
