/*
 * Computes a trade bill's floating profit or loss as the sum of the present values of its unpaid
 * cash flows. The three public calc methods differ only in the direction filter they pass to
 * sumCashFlowPv. sumCashFlowPv loads the bill's tm_cashflow rows and converts each cfpv into the
 * P&L currency through toPlCurrency, using the quote type and reference rate held on the P&L info.
 * If any one flow cannot be converted, the whole result is null rather than a partial total.
 * isIntMultiple stands apart: it compares a term and a frequency as month/day pairs.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.tbp.common.enums.TradeDirectionEnum;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tbp.common.util.TermUtils;

/**
 * 利率互换帮助类
 */
public class RateSwapHelper {

    /**
     * 浮动损益金额：未支付现金流的净现值之和（现金流金额带方向，收正付负），折算为损益币种
     * @param plInfo 计提信息（plcurrency、fxquotetype、referexrate）
     * @param tradeBillId 交易单据id
     */
    public static BigDecimal calFloatPlAmt(DynamicObject plInfo, long tradeBillId) {
        // With no direction filter, the pay and receive flows are summed together, so the total
        // equals the pay sum plus the receive sum. In the rate-swap test this gives -19000 + 12000
        // = -7000.
        return sumCashFlowPv(plInfo, tradeBillId, null);
    }

    /**
     * 浮动损益金额-支付：支付端（cfdirection=buy）未支付现金流的净现值之和
     */
    public static BigDecimal calPayFloatPlAmt(DynamicObject plInfo, long tradeBillId) {
        // The buy value selects the pay side only; a single unconvertible flow still makes the
        // result null.
        return sumCashFlowPv(plInfo, tradeBillId, TradeDirectionEnum.buy.getValue());
    }

    /**
     * 浮动损益金额-收取：收取端（cfdirection=sell）未支付现金流的净现值之和
     */
    public static BigDecimal calRecFloatPlAmt(DynamicObject plInfo, long tradeBillId) {
        return sumCashFlowPv(plInfo, tradeBillId, TradeDirectionEnum.sell.getValue());
    }

    /**
     * 期限是否为频率的整数倍（不存在付息残段）
     * @param term 期限，如 1y6m、90d
     * @param frequency 频率，如 3m、1y、7d
     */
    public static boolean isIntMultiple(String term, String frequency) {
        // Each array is read as [months, days]. A null from either parse yields false below.
        int[] termYMD = TermUtils.getMonthsAndDays(term);
        int[] freqYMD = TermUtils.getMonthsAndDays(frequency);
        if (termYMD == null || freqYMD == null) {
            return false;
        }
        int termMonths = termYMD[0];
        int termDays = termYMD[1];
        int freqMonths = freqYMD[0];
        int freqDays = freqYMD[1];
        // A zero frequency is rejected here, before the modulo steps below would divide by zero.
        if (freqMonths == 0 && freqDays == 0) {
            return false;
        }
        // Example: a term of 18 months and 0 days with a 3-month frequency gives 18 % 3 = 0, so
        // true. Any days in the term make it false.
        if (freqMonths > 0 && freqDays == 0) {
            // 按月频率：期限不含日，且月数为频率月数的整数倍
            return termDays == 0 && termMonths % freqMonths == 0;
        }
        if (freqMonths == 0) {
            // 按日频率：每日付息总是整数倍，否则期限只能按日计算
            if (freqDays == 1) {
                return true;
            }
            // Example: a 90-day term with a 7-day frequency leaves 90 % 7 = 6, so false. Any
            // months in the term also give false.
            return termMonths == 0 && termDays % freqDays == 0;
        }
        // 频率含月和日：期限须为其整数倍
        if (termMonths % freqMonths != 0) {
            return false;
        }
        int times = termMonths / freqMonths;
        return times > 0 && termDays == times * freqDays;
    }

    /**
     * 未支付现金流的净现值之和（损益币种）
     * @param direction 现金流方向，为空时取全部
     * @return 净现值之和；存在无法折算为损益币种的现金流时为空
     */
    private static BigDecimal sumCashFlowPv(DynamicObject plInfo, long tradeBillId, String direction) {
        // Only flows not yet paid (cfispay false) count toward floating P&L.
        QFilter filter = new QFilter("billid", "=", tradeBillId);
        filter.and("cfispay", "=", Boolean.FALSE);
        if (direction != null) {
            filter.and("cfdirection", "=", direction);
        }
        DynamicObject[] cashFlows = TcDataServiceHelper.load("tm_cashflow", "cfdirection,cfcurrency,cfpv", filter.toArray());
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject cashFlow : cashFlows) {
            BigDecimal pv = toPlCurrency(plInfo, cashFlow.getDynamicObject("cfcurrency"), cashFlow.getBigDecimal("cfpv"));
            // A null stops the loop at once and skips the remaining flows, so the caller gets null
            // rather than a partial sum.
            if (pv == null) {
                return null;
            }
            sum = sum.add(pv);
        }
        return sum;
    }

    /**
     * 按计提信息的参考汇率（报价方式 fxquotetype）把金额折算为损益币种
     * @return 折算后的金额；币种与损益币种不同且无可用汇率时为空
     */
    private static BigDecimal toPlCurrency(DynamicObject plInfo, DynamicObject currency, BigDecimal amount) {
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        // No conversion is done when either currency is missing or both have the same primary key;
        // the amount is returned unchanged.
        if (currency == null || plCurrency == null || currency.getPkValue().equals(plCurrency.getPkValue())) {
            return amount;
        }
        String fxQuoteType = plInfo.getString("fxquotetype");
        BigDecimal referExrate = plInfo.getBigDecimal("referexrate");
        // Without a quote type or reference rate no conversion is possible. Returning null makes
        // sumCashFlowPv return null too.
        if (EmptyUtil.isEmpty(fxQuoteType) || EmptyUtil.isEmpty(referExrate)) {
            return null;
        }
        // quote[0] is treated as the base currency and quote[1] as the quoted one. Example: quote
        // USD/CNY at 7.10, a USD flow of 1000 with CNY as P&L currency gives 7100. The reverse
        // case divides 7100 by 7.10 to get 1000.
        String[] quote = PlHelper.splitQuote(fxQuoteType);
        // Numbers are trimmed because they are compared as plain strings against the split quote.
        String curNumber = currency.getString("number").trim();
        String plCurNumber = plCurrency.getString("number").trim();
        if (curNumber.equals(quote[0]) && plCurNumber.equals(quote[1])) {
            return amount.multiply(referExrate);
        }
        if (curNumber.equals(quote[1]) && plCurNumber.equals(quote[0])) {
            // Division keeps 10 decimals, rounded HALF_UP.
            return amount.divide(referExrate, 10, RoundingMode.HALF_UP);
        }
        // The flow's currency fits neither side of the quote, for example a third currency, so it
        // cannot be converted.
        return null;
    }
}
