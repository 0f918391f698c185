/*
 * Builds the cash flow rows for a forward rate agreement from the form model. It produces one
 * floating-interest settlement row paid on the adjusted settle date, followed by one rate-reset
 * child row linked to it through pid. The period length and forward rate are computed once and
 * feed both rows, and the pay amount comes from ForwRateAgreeCFBizHelper.
 */
package kd.tmc.tm.business.service.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.tmc.tbp.common.model.ModelAgent;
import kd.tmc.tbp.common.util.DateUtils;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.helper.ForwRateAgreeCFBizHelper;

/**
 * 远期利率协议现金流构建：一笔结算现金流（交割日支付），带一条利率重置分录；
 * 使用利率取交割日至到期日的远期利率，应付金额按使用利率计算
 */
public class ForwRateAgreeCashFlowBuilder implements ICashFlowBuilder {

    @Override
    public List<Map<String, Object>> build(IFormView view, ModelAgent model) {
        Date payDate = model.getDate("adjustsettledate");
        Date endDate = model.getDate("enddate");
        // Counts the days from the adjusted settle date to the end date, e.g. 91 when they are 91
        // days apart. The count is passed explicitly because the two-argument getPayAmount reads
        // it from a saved cash flow and throws when none exists yet.
        int periodDays = DateUtils.getDiffDays(payDate, endDate);
        // A null valuation date makes the helper use the current date. The call throws when the
        // pricing rule has no curve for the trade's market.
        BigDecimal useRate = ForwRateAgreeCFBizHelper.getForwardRate(null, model, payDate, endDate);

        Map<String, Object> cashFlow = new HashMap<>();
        Long id = DB.genLongId("tm_cashflow");
        cashFlow.put("id", id);
        cashFlow.put("no", "1");
        cashFlow.put("cftype", CashFlowTypeEnum.floatrate.getValue());
        cashFlow.put("cfpaydate", payDate);
        cashFlow.put("cfcurrency", model.getDynamicObject("currency"));
        cashFlow.put("cfamount", model.getBigDecimal("amount"));
        cashFlow.put("cfpayamount", ForwRateAgreeCFBizHelper.getPayAmount(useRate, periodDays, model));

        // 利率重置
        Map<String, Object> reset = new HashMap<>();
        reset.put("pid", id);
        reset.put("no", "1");
        reset.put("cfpaydate", payDate);
        reset.put("cfratefixdate", model.getDate("ratefixdate"));
        reset.put("cfratefixindex", model.getDynamicObject("referencerate"));
        reset.put("cfperioddays", periodDays);
        reset.put("cfuserate", useRate);
        reset.put("cfisratecfg", false);

        // The parent row comes first, then its child, as ICashFlowBuilder requires.
        List<Map<String, Object>> rows = new ArrayList<>(2);
        rows.add(cashFlow);
        rows.add(reset);
        return rows;
    }
}
