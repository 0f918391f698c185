/*
 * Returns localized prompt texts loaded through ResManager from resource ids in the tmc-tm-common
 * project. The Chinese text is the default. propsToBuildCashflowIsNull fills its %s placeholder
 * with the given field names.
 */
package kd.tmc.tm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 交易管理业务提示信息
 */
public class TeBizResource {

    /**
     * 构建现金流所需字段为空
     * @param fieldNames 为空的字段名称
     */
    public static String propsToBuildCashflowIsNull(String fieldNames) {
        return ResManager.loadKDString("构建现金流所需字段为空：%s", "TeBizResource_0", "tmc-tm-common", fieldNames);
    }

    /**
     * 请先选择标的类型
     */
    public static String notSelectAssetType() {
        return ResManager.loadKDString("请先选择标的类型", "TeBizResource_1", "tmc-tm-common");
    }

    /**
     * 所选交易的到期日不一致，不能构成期权组合
     */
    public static String noOptionStruct() {
        return ResManager.loadKDString("所选交易的到期日不一致，不能构成期权组合", "TeBizResource_2", "tmc-tm-common");
    }
}
