/*
 * Delivery method codes that separate full delivery from non-deliverable settlement, each with a
 * localizable display name.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 交割方式
 */
public enum DeliveryWayEnum {

    deliverable("deliverable", "全额交割", "DeliveryWayEnum_0"),
    /**
     * The stored value keeps the underscore, so comparisons must use non_deliverable exactly as
     * written.
     */
    non_deliverable("non_deliverable", "无本金交割", "DeliveryWayEnum_1");

    private String value;
    private String name;
    private String nameKey;

    private DeliveryWayEnum(String value, String name, String nameKey) {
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
