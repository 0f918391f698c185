/*
 * Business operation codes. Each value equals its constant name, and the _n and _f variants are
 * the near-leg and far-leg forms of the plain operation.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务操作
 */
public enum BizOperateEnum {

    /**
     * Values are compared with plain string equality. For example, BusinessBillHelper.isSwapFar
     * treats exactly expiredey_f, bdelivery_f, flat_f, defer_f and maudate_f as far-leg
     * operations. Exercise and the rate and payment operations have no leg variants.
     */
    expiredey("expiredey", "到期交割", "BizOperateEnum_0"),
    expiredey_n("expiredey_n", "近端到期交割", "BizOperateEnum_1"),
    expiredey_f("expiredey_f", "远端到期交割", "BizOperateEnum_2"),
    bdelivery("bdelivery", "提前交割", "BizOperateEnum_3"),
    bdelivery_n("bdelivery_n", "近端提前交割", "BizOperateEnum_4"),
    bdelivery_f("bdelivery_f", "远端提前交割", "BizOperateEnum_5"),
    flat("flat", "平仓", "BizOperateEnum_6"),
    flat_n("flat_n", "近端平仓", "BizOperateEnum_7"),
    flat_f("flat_f", "远端平仓", "BizOperateEnum_8"),
    defer("defer", "展期", "BizOperateEnum_9"),
    defer_n("defer_n", "近端展期", "BizOperateEnum_10"),
    defer_f("defer_f", "远端展期", "BizOperateEnum_11"),
    maudate("maudate", "提前", "BizOperateEnum_12"),
    maudate_n("maudate_n", "近端提前", "BizOperateEnum_13"),
    maudate_f("maudate_f", "远端提前", "BizOperateEnum_14"),
    exercise("exercise", "行权", "BizOperateEnum_15"),
    ratecfg("ratecfg", "利率确定", "BizOperateEnum_16"),
    ratecfgWaitPay("ratecfgWaitPay", "利率确定待缴款", "BizOperateEnum_17"),
    interestpay("interestpay", "利息缴款", "BizOperateEnum_18"),
    capitalpay("capitalpay", "本金缴款", "BizOperateEnum_19");

    private String value;
    private String name;
    private String nameKey;

    private BizOperateEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * The display name is localized on every call; the value is the stable code to store and
     * compare.
     */
    public String getName() {
        return ResManager.loadKDString(this.name, this.nameKey, "tmc-tm-common");
    }
}
