/*
 * Adapts the shared cash-flow tab of AbstractCashFlowPlugin to forward rate agreements. It names
 * the cash flow entry table and tab and supplies ForwRateAgreeCashFlowBuilder to build the flows.
 * It also lists the trade fields used to build them and reports itself as the only cash-flow
 * plugin.
 */
package kd.tmc.tm.formplugin.cashflow;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.tmc.tm.business.service.builder.ForwRateAgreeCashFlowBuilder;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;

/**
 * 远期利率协议现金流页签插件
 */
public class ForwRateAgreeCashFlowPlugin extends AbstractCashFlowPlugin {

    @Override
    protected String getCashFlowTable() {
        return "cashflow";
    }

    @Override
    protected String getCashFlowTabName() {
        return "tabcashflow";
    }

    @Override
    protected ICashFlowBuilder getCashFlowBuilder() {
        return new ForwRateAgreeCashFlowBuilder();
    }

    @Override
    protected List<String> allCashFlowPlugin() {
        return Collections.singletonList(this.getClass().getName());
    }

    @Override
    protected List<String> getPropToBuildCashFlow() {
        return Arrays.asList("currency", "amount", "contractrate", "basis", "tradedirect", "adjustsettledate",
                "enddate", "ratefixdate", "referencerate", "pricerule", "market");
    }
}
