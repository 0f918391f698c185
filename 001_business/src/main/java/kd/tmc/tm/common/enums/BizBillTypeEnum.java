/*
 * Business bill types for forward rate agreement operations, each carrying a fixed type id string
 * and a localizable display name.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务单据类型
 */
public enum BizBillTypeEnum {

    forwrateagree_rate("1800010001", "远期利率协议利率确定", "BizBillTypeEnum_0"),
    forwrateagree_pay("1800010002", "远期利率协议利息缴款", "BizBillTypeEnum_1");

    private String id;
    private String name;
    private String nameKey;

    private BizBillTypeEnum(String id, String name, String nameKey) {
        this.id = id;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Resolves the display name through ResManager, with name as the text and nameKey as the
     * resource key.
     */
    public String getName() {
        return ResManager.loadKDString(this.name, this.nameKey, "tmc-tm-common");
    }
}
