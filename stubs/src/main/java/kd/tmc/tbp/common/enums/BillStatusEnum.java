// Replacement of the treasury base app (kd.tmc.tbp): bill status values of the treasury bills.
package kd.tmc.tbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    /**
     * Bill statuses are stored as the letters A to E, from saved to finished.
     */
    SAVE("A", "暂存", "BillStatusEnum_0"),
    SUBMIT("B", "已提交", "BillStatusEnum_1"),
    AUDIT("C", "已审核", "BillStatusEnum_2"),
    SURVIVAL("D", "存续", "BillStatusEnum_3"),
    FINISH("E", "结束", "BillStatusEnum_4");

    private String value;
    private String name;
    private String nameKey;

    private BillStatusEnum(String value, String name, String nameKey) {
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
