// Replacement of the treasury base app (kd.tmc.tbp): downstream bills of a bill, found by the source link the downstream bill stores.
package kd.tmc.tbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据关联：下推生成的下游单据记录其来源单据标识sourcebilltype和来源单据id sourcebillid
 */
public class TcBotpHelper {

    /**
     * 取源单下推生成的下游单据
     * @param srcEntity 源单标识
     * @param srcBillId 源单id
     * @param targetEntity 下游单据标识
     * @param selectProperties 下游单据的取数字段，为空取全部
     * @return 下游单据，没有时返回null
     */
    public static DynamicObject[] getTargetBill(String srcEntity, Object srcBillId, String targetEntity, String selectProperties) {
        QFilter filter = new QFilter("sourcebilltype", "=", srcEntity).and(new QFilter("sourcebillid", "=", srcBillId));
        DynamicObject[] targetBills = BusinessDataServiceHelper.load(targetEntity, selectProperties, new QFilter[]{filter});
        return targetBills.length == 0 ? null : targetBills;
    }
}
