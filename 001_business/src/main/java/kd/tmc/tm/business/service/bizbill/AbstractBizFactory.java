/*
 * Base class for per-trade business bill factories. A subclass maps each business operation to a
 * bill type id, checks whether the operation may run on a trade, and writes audit results back to
 * the trade. Validation results travel in a map owned by the caller, under the keys flag and tip.
 * The shared helper below lets a subclass refuse an operation while earlier business bills for the
 * same trade are still pending.
 */
package kd.tmc.tm.business.service.bizbill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.tbp.common.enums.BillStatusEnum;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.util.EmptyUtil;

/**
 * 业务单据工厂：业务操作对应的业务单据类型、业务操作前校验、业务单审核后回写原交易
 */
public abstract class AbstractBizFactory {

    /**
     * 业务操作对应的业务单据类型id
     * @param op 业务操作
     */
    public abstract String getBizBillTypeId(String op);

    /**
     * 业务操作前校验
     * @param id 原交易id
     * @param op 业务操作
     * @return flag为false时不能操作，tip为提示信息；为空表示校验通过
     */
    public abstract Map<String, Object> verifyBeforeDo(Long id, String op);

    /**
     * 业务单审核：回写原交易、现金流、业务操作记录等
     * @param tradebill 原交易
     * @param bill 业务单
     */
    public abstract void auditBusinessBill(DynamicObject tradebill, DynamicObject bill);

    /**
     * 校验原交易是否存在未审核的下游业务单，存在时不能再操作
     * @param tradeEntityName 原交易实体
     * @param tradeBillId 原交易id
     * @param result 校验结果
     */
    protected void checkUnAuditDownBizBill(String tradeEntityName, Long tradeBillId, Map<String, Object> result) {
        // Pending means saved or submitted but not yet audited. Any such bill linked to the trade
        // through tradebill blocks the operation.
        QFilter filter = new QFilter("tradebill", QCP.equals, tradeBillId)
                .and(new QFilter("billstatus", QCP.in, new String[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()}));
        DynamicObject[] bizBills = TcDataServiceHelper.load("tm_businessbill", "id,billstatus", new QFilter[]{filter});
        if (EmptyUtil.isNoEmpty(bizBills)) {
            // The trade is reloaded only to put its bill number in the tip. Flag is never set to
            // true here, so when nothing is pending the result map is left as the caller passed
            // it.
            DynamicObject tradeBill = TcDataServiceHelper.loadSingle(tradeBillId, tradeEntityName, "billno");
            //该交易存在未审核的业务单据，请先处理
            result.put("flag", Boolean.FALSE);
            result.put("tip", ResManager.loadKDString("交易[%s]存在未审核的业务单据，请先处理", "AbstractBizFactory_0", "tmc-tm-business",
                    tradeBill.getString("billno")));
        }
    }
}
