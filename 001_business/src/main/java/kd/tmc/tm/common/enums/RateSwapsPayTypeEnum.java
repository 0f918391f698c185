/*
 * Payment method codes for rate swaps; only payment in installments is defined.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 支付方式
 */
public enum RateSwapsPayTypeEnum {

    pay_stages("pay_stages", "分期支付", "RateSwapsPayTypeEnum_0");

    private String value;
    private String name;
    private String nameKey;

    private RateSwapsPayTypeEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    /**
     * Returns pay_stages, the code to persist; getName returns the localized label instead.
     */
    public String getValue() {
        return this.value;
    }

    public String getName() {
        return ResManager.loadKDString(this.name, this.nameKey, "tmc-tm-common");
    }
}
