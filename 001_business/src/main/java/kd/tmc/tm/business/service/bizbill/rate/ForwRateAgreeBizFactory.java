/*
 * Runs two follow-up operations on a forward rate agreement trade: rate confirmation and interest
 * payment. getBizBillTypeId maps an operation code to a business bill type. verifyBeforeDo checks
 * the trade status and the confirmation flag on the first cash-flow entry before either operation
 * starts. auditBusinessBill sends an audited business bill to the matching handler. Each handler
 * saves a backup of the trade's cash flows, rewrites those cash flows, appends a row to the
 * business record and saves the trade; the payment handler also closes the trade and updates its
 * payment plan. When a cash flow exists, payment is refused until rate confirmation has set the
 * flag.
 */
package kd.tmc.tm.business.service.bizbill.rate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.tbp.common.enums.BillStatusEnum;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.model.ModelAgent;
import kd.tmc.tbp.common.util.DateUtils;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.bizbill.AbstractBizFactory;
import kd.tmc.tm.common.enums.BizBillTypeEnum;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.helper.CashFlowHelper;
import kd.tmc.tm.common.helper.ForwRateAgreeCFBizHelper;

public class ForwRateAgreeBizFactory extends AbstractBizFactory {
    /**
     * Entity key of the trade bill; verifyBeforeDo uses it both to load the status and in the
     * inherited downstream-bill check.
     */
    private String entityName = "tm_forwrateagree";
    @Override
    public String getBizBillTypeId(String op) {
        // Any operation code other than ratecfg or interestpay gets null, so callers must allow
        // for no bill type.
        if (BizOperateEnum.ratecfg.getValue().equals(op)) {
            return BizBillTypeEnum.forwrateagree_rate.getId();
        } else if (BizOperateEnum.interestpay.getValue().equals(op)) {
            return BizBillTypeEnum.forwrateagree_pay.getId();
        }
        return null;
    }

    @Override
    public Map<String, Object> verifyBeforeDo(Long id, String op) {
        // A rejection is written as flag=false plus a localized tip and returned at once; if every
        // check passes, only checkUnAuditDownBizBill can add entries.
        Map<String, Object> result = new HashMap<>(16);

        // Only billstatus is loaded, because the checks below need nothing else from the trade.
        DynamicObject bill = TcDataServiceHelper.loadSingle(id, entityName, "billstatus");

        String billstatus = bill.getString("billstatus");
        if (BizOperateEnum.ratecfg.getValue().equals(op)) {
            if (!BillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
                //只能对存续状态的交易进行操作，请重新选择数据
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据", "Check_Survival", "tmc-tm-business"));
                return result;
            }
            // The trade's cash flow is found through its billid; if none is found, the
            // confirmation check is skipped and the operation continues.
            QFilter filter_cashflow = new QFilter("billid", "=", bill.getPkValue());
            DynamicObject cashflow = TcDataServiceHelper.loadSingle("tm_cashflow", "entrys.cfisratecfg", new QFilter[]{filter_cashflow});
            if (EmptyUtil.isNoEmpty(cashflow)) {
                // Only the first entry's cfisratecfg is read. True means the rate is already
                // confirmed, so a second rate confirmation is rejected.
                if (cashflow.getDynamicObjectCollection("entrys").get(0).getBoolean("cfisratecfg"))
                {
                    //该交易当前无需利率确认，请重新选择数据
                    result.put("flag", Boolean.FALSE);
                    result.put("tip", ResManager.loadKDString("该交易当前无需利率确认，请重新选择数据", "ForwRateAgreeBizFactory_0", "tmc-tm-business"));
                    return result;
                }
            }
        }
        if (BizOperateEnum.interestpay.getValue().equals(op)) {
            if (!BillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
                //只能对存续状态的交易进行操作，请重新选择数据
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据", "Check_Survival", "tmc-tm-business"));
                return result;
            }
            QFilter filter_cashflow = new QFilter("billid", "=", bill.getPkValue());
            DynamicObject cashflow = TcDataServiceHelper.loadSingle("tm_cashflow", "entrys.cfisratecfg", new QFilter[]{filter_cashflow});
            if (EmptyUtil.isNoEmpty(cashflow)) {
                // This is the inverse of the rate check: interest payment is allowed only once the
                // first entry has cfisratecfg set.
                if (!cashflow.getDynamicObjectCollection("entrys").get(0).getBoolean("cfisratecfg"))
                {
                    //只能对已利率确认的交易进行操作，请选择其他单据
                    result.put("flag", Boolean.FALSE);
                    result.put("tip", ResManager.loadKDString("只能对已利率确认的交易进行操作，请选择其他单据", "Check_RateCfg", "tmc-tm-business"));
                    return result;
                }
            }
        }
        // Reached only when no check above returned early; the inherited check can still add to
        // the same result map.
        checkUnAuditDownBizBill(entityName, id, result);
        return result;
    }

    @Override
    public void auditBusinessBill(DynamicObject tradebill, DynamicObject bill) {
        String operate = bill.getString("operate");
        // valueOf throws on a code that is not a constant name; constants other than the two cases
        // fall through the switch and nothing is done.
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case ratecfg:
                rateCfg_forwRateAgree(tradebill, bill);
                break;
            case interestpay:
                pay_forwRateAgree(tradebill, bill);
                break;
        }
    }

    /**
     * 利率确定：备份原交易现金流后，重算现金流的应付金额、theta、折现因子和净现值，
     * 并将利率确定单的定盘日期和本期利率写入现金流分录。
     * @param tradebill 原交易
     * @param bill  利率确定单
     */
    protected void rateCfg_forwRateAgree(DynamicObject tradebill, DynamicObject bill) {


        // The same filter is used for the backup and for the load, so the backup covers exactly
        // the rows about to be rewritten.
        QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());

        //备份原交易现金流
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow}, bill.getLong("id"));
        // The backup copies are tied to this business bill's id and saved before any cash flow
        // changes.
        SaveServiceHelper.save(bak);

        //加载现金流
        DynamicObject[] cashflowCol = TcDataServiceHelper.load("tm_cashflow",
                "cfpaydate,cfpayamount,cftheta,cfdiscfactor,cfpv,entrys.cfpaydate,entrys.cfisratecfg,entrys.cfratefixdate,entrys.cffixrate,entrys.cfuserate,cfamount",
                new QFilter[]{filter_cashflow});
        BigDecimal fixRate = bill.getBigDecimal("fixedrate_pay");
        //现金流赋值
        for (DynamicObject cashflow : cashflowCol) {
            //现金流中“应付金额”赋值
            BigDecimal payAmount = ForwRateAgreeCFBizHelper.getPayAmount(fixRate, new ModelAgent(tradebill));
            cashflow.set("cfpayamount", payAmount);
            /**
             * 按新的应付金额重新计算theta、折现因子和现金流净现值
             */
            Date paydate = cashflow.getDate("cfpaydate");
            //付息日前一日
            Date lastPaydate = DateUtils.getLastDay(paydate, 1);
            // Discount factors are fetched for the pay date and the day before it. Example:
            // DF(pay)=0.98, DF(prior)=0.9799, amount 1000 give theta = -(0.0001×1000) = -0.1,
            // discount factor 0.98 and pv 980.
            Map<Date, BigDecimal> DFs = ForwRateAgreeCFBizHelper.getDFs(null, new ModelAgent(tradebill), paydate, lastPaydate);

            cashflow.set("cftheta",
                    DFs.get(paydate).subtract(DFs.get(lastPaydate))
                            .multiply(payAmount)
                            .negate());
            cashflow.set("cfdiscfactor", DFs.get(paydate));
            cashflow.set("cfpv", DFs.get(paydate).multiply(payAmount));

            /**
             * 利率确定
             */
            DynamicObject resetRow = cashflow.getDynamicObjectCollection("entrys").get(0);
            //利差的是否利率确定赋值为是
            resetRow.set("cfisratecfg", true);
            //利差的定盘日期赋值为利率确定单的“定盘日期”
            resetRow.set("cfratefixdate", bill.get("ratefixdate_pay"));
            //利差的确定利率赋值为利率确定单的“本期利率(PQ)”；
            resetRow.set("cffixrate", fixRate);
            //利差的约定利率赋值为利率确定单的“本期利率(PQ)”；
            resetRow.set("cfuserate", fixRate);
        }
        // All modified cash flows are saved together after the loop.
        SaveServiceHelper.save(cashflowCol);

        /**
         * 生成一条【利率确定】类型的业务操作记录，业务操作记录的“业务日期”取交易单的“调整结算日”
         */
        Long bizRecordId = bill.getLong("bizrecordid");
        // The record's business date comes from the trade's adjusted settle date, while the new
        // row's operation date comes from this bill's business date.
        DynamicObject bizRecord = TcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
        bizRecord.set("bizdate",tradebill.get("adjustsettledate"));
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) bizRecord.get("entryentity");
        // The new row's seq continues the existing numbering; for example, 2 existing rows give
        // seq 3.
        int seq = entryEntity.size() + 1;
        DynamicObject rowEntry = entryEntity.addNew();
        rowEntry.set("seq", seq);
        rowEntry.set("bizop", BizOperateEnum.ratecfg.getValue());
        rowEntry.set("bizbillid", bill.getLong("id"));
        rowEntry.set("opdate",bill.get("bizdate"));
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});
        //业务操作-利率确定
        tradebill.set("bizop", BizOperateEnum.ratecfg.getValue());
        // The trade's last business operation is marked as rate confirmation.
        SaveServiceHelper.save(new DynamicObject[]{tradebill});
      
    }

    protected void pay_forwRateAgree(DynamicObject tradebill, DynamicObject bill) {
        //备份
        QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow}, bill.getLong("id"));
        SaveServiceHelper.save(bak);

        DynamicObject[] cashflowCol = TcDataServiceHelper.load("tm_cashflow",
                "cfishis,cfispay,cfpaydate,cfcurrency,cfpayamount,cfexchangerate,cftheta,cfdiscfactor,cfpv",
                new QFilter[]{filter_cashflow});
        //现金流赋值
        for (DynamicObject cashflow : cashflowCol) {
            // The payment amount from the bill is applied to every cash flow of the trade,
            // replacing the computed pay amount.
            BigDecimal payamount = bill.getBigDecimal("plamt");
            cashflow.set("cfispay", true);
            //现金流中“实际付息日期”=利息缴款确认日期
            cashflow.set("cfpaydate", bill.get("plsettledate"));
            //现金流中“币种” = 利息缴款确认单 “币种”;
            cashflow.set("cfcurrency", bill.get("plcurrency"));
            //现金流中“应付金额”=利息缴款确认单“缴款金额”;
            cashflow.set("cfpayamount", payamount);
            //现金流中“是否历史”=是
            cashflow.set("cfishis", true);

            /**
             * 按缴款金额重新计算theta、折现因子和现金流净现值
             */
            Date paydate = cashflow.getDate("cfpaydate");
            //付息日前一日
            Date lastPaydate = DateUtils.getLastDay(paydate, 1);
            // cfpaydate was just set to the bill's settle date, so the discount factors, theta and
            // pv below are valued at the actual settle date, not the planned one.
            Map<Date, BigDecimal> DFs = ForwRateAgreeCFBizHelper.getDFs(null, new ModelAgent(tradebill), paydate, lastPaydate);

            cashflow.set("cftheta",
                    DFs.get(paydate).subtract(DFs.get(lastPaydate))
                            .multiply(payamount)
                            .negate());
            cashflow.set("cfdiscfactor", DFs.get(paydate));
            cashflow.set("cfpv", DFs.get(paydate).multiply(payamount));
        }
        SaveServiceHelper.save(cashflowCol);

        /**
         * 原交易：
         */
        //业务操作-利息缴款
        tradebill.set("bizop", BizOperateEnum.interestpay.getValue());
        //原交易单的“业务余额”=零
        tradebill.set("bizrestamt", BigDecimal.ZERO);
        //原交易单的“单据状态”=完结
        tradebill.set("billstatus", BillStatusEnum.FINISH.getValue());
        // The payment ends the trade: its business balance is set to zero and its status to
        // finished.
        SaveServiceHelper.save(new DynamicObject[]{tradebill});

        /**
         * 生成一条【利息缴款】类型的业务操作记录
         */
        //操作日期取利息缴款确认单的“业务日期”
        Object bizdate = bill.get("bizdate");
        Long bizRecordId = bill.getLong("bizrecordid");
        // The record's remaining amount is zeroed, and the new row also stores the paid amount,
        // unlike the rate-confirmation row.
        DynamicObject bizRecord = TcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
        //业务操作记录的余额置为0
        bizRecord.set("restamt", BigDecimal.ZERO);
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) bizRecord.get("entryentity");
        int seq = entryEntity.size() + 1;
        DynamicObject rowEntry = entryEntity.addNew();
        rowEntry.set("seq", seq);
        rowEntry.set("bizop", BizOperateEnum.interestpay.getValue());
        rowEntry.set("bizbillid", bill.getLong("id"));
        rowEntry.set("opdate", bizdate);
        rowEntry.set("amount", bill.get("plamt"));
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});
        
        
        /**
         * 缴款计划相关字段变更：
         * 1、计划信息-头区“变动金额”字段更新赋值为0；
         * 2、插入一条利息缴款的缴款计划明细数据
         */
        //插入缴款计划明细数据
        QFilter filterPlInfo = new QFilter("tradebill", "=", tradebill.getPkValue());
        // The payment plan is found by its tradebill link; the field list includes the entry
        // fields set below so they are kept on save.
        DynamicObject plInfo = BusinessDataServiceHelper.loadSingle("tbo_plinfo",
                "id,floatplamt,floatpllocalamt,entrys.bizbillid,entrys.biztype,entrys.bizdate,plamt_sum,pllocalamt_sum,entrys.settledate,entrys.plamt,entrys.pllocalamt,yieldcurve", new QFilter[]{filterPlInfo});
        DynamicObjectCollection entrys = (DynamicObjectCollection) plInfo.get("entrys");
        // The new plan row records this bill, its settle date and both the original and
        // base-currency amounts; no seq is set on it here.
        DynamicObject plInfoEntryRow = entrys.addNew();
        plInfoEntryRow.set("bizbillid", bill.getLong("id"));
        plInfoEntryRow.set("biztype", BizOperateEnum.interestpay.getValue());
        plInfoEntryRow.set("bizdate", bizdate);
        plInfoEntryRow.set("settledate", bill.get("plsettledate"));
        plInfoEntryRow.set("plamt", bill.get("plamt"));
        plInfoEntryRow.set("pllocalamt", bill.get("baseplamt"));

        //头区的收益率曲线清空，“变动金额”复位
        plInfo.set("yieldcurve", null);
        plInfo.set("floatplamt", BigDecimal.ZERO);
        plInfo.set("floatpllocalamt", BigDecimal.ZERO);
        //更新头区为最新的缴款计划和已缴款
        plInfo.set("plamt_sum", bill.get("plamt"));
        plInfo.set("pllocalamt_sum", bill.get("baseplamt"));
        SaveServiceHelper.save(new DynamicObject[]{plInfo});
    }


}
