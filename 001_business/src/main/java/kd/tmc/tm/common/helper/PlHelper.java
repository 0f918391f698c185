/*
 * Profit-and-loss accrual helpers for foreign exchange trades. A position is judged long or short
 * in the quote's base currency from the trade direction, the far-leg flag and the currency
 * involved. That judgement picks the bid or ask side for the reference rate and the sign of
 * floating profit. Floating profit is computed in the quote's term currency, then converted to the
 * accrual currency and, by fillLocalInfo_PlInfo, to the local currency.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.tbp.common.enums.TradeDirectionEnum;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.tbp.common.info.ForexQuoteInfo;
import kd.tmc.tbp.common.util.EmptyUtil;

/**
 * 损益（计提）帮助类
 */
public class PlHelper {

    /** 远端交易 */
    private static final String FLAG_FORW = "forw";

    /**
     * 参考汇率：按持仓方向取行情的买入价或卖出价
     * 持有报价基准币种（多头）取卖出价，否则取买入价；远端交易的方向与交易方向相反
     * @param flag spot：近端/单笔，forw：远端
     * @param tradeBill 交易单据（tradedirect、currency、fxquote）
     * @param fqInfo 行情（按其报价方式判断基准币种）
     * @return 参考汇率
     */
    public static BigDecimal getReferExrate(String flag, DynamicObject tradeBill, ForexQuoteInfo fqInfo) {
        // A long position reads the sell price and any other position reads the buy price. For
        // example, on USD/CNY, buying USD or selling CNY on a near leg is long and uses the sell
        // price.
        if (isLongQuoteBase(flag, tradeBill, tradeBill.getDynamicObject("currency"), fqInfo.getFxquote())) {
            return fqInfo.getSellPrice();
        }
        return fqInfo.getBuyPrice();
    }

    /**
     * 浮动损益金额（损益币种）
     * 报价计价币种的损益 = ±（参考汇率 - 成交汇率）✖ 基准币种金额，多头为正，空头为负；
     * 金额币种为计价币种时，基准币种金额 = 金额 / 成交汇率；再折算为损益币种
     * @param flag spot：近端/单笔，forw：远端
     * @param tradeBill 交易单据
     * @param plInfo 计提信息（referexrate、plcurrency、forexquote）
     * @param bizRecord 生命周期记录（exrate 成交汇率、restamt 存续金额、currency 金额币种）
     * @return 浮动损益金额
     */
    public static BigDecimal calFloatPlAmt(String flag, DynamicObject tradeBill, DynamicObject plInfo, DynamicObject bizRecord) {
        BigDecimal referExrate = plInfo.getBigDecimal("referexrate");
        BigDecimal exrate = bizRecord.getBigDecimal("exrate");
        BigDecimal restAmt = bizRecord.getBigDecimal("restamt");
        DynamicObject currency = bizRecord.getDynamicObject("currency");
        String[] quote = splitQuote(tradeBill.getString("fxquote"));
        // 基准币种金额
        BigDecimal baseAmt = restAmt;
        // Example: quote USD/CNY and record currency CNY, with 710000 remaining at a deal rate of
        // 7.1, give a base amount of 100000 USD.
        if (!quote[0].equals(currency.getString("number").trim())) {
            baseAmt = restAmt.divide(exrate, 10, RoundingMode.HALF_UP);
        }
        // 计价币种的损益
        BigDecimal floatPlAmt = referExrate.subtract(exrate).multiply(baseAmt);
        if (!isLongQuoteBase(flag, tradeBill, currency, tradeBill.getString("fxquote"))) {
            floatPlAmt = floatPlAmt.negate();
        }
        // 折算为损益币种
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        String plCurNumber = plCurrency.getString("number").trim();
        // Profit in the term currency is returned as is. Profit in the base currency divides by
        // the reference rate, e.g. 10000 / 7.2 ≈ 1388.89.
        if (plCurNumber.equals(quote[1])) {
            return floatPlAmt;
        }
        if (plCurNumber.equals(quote[0])) {
            return floatPlAmt.divide(referExrate, 10, RoundingMode.HALF_UP);
        }
        // 损益币种不在交易货币对中：按计价币种/损益币种的即期行情折算
        DynamicObject forexquote = plInfo.getDynamicObject("forexquote");
        // The cross quote is requested as term currency / accrual currency, with null for both
        // date arguments.
        ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(forexquote.getLong("id"),
                quote[1] + "/" + plCurNumber, null, null);
        // The returned quote may run in either direction. When the accrual currency is its base,
        // divide by the sell price; otherwise multiply by the buy price.
        if (plCurNumber.equals(splitQuote(fqInfo.getFxquote())[0])) {
            return floatPlAmt.divide(fqInfo.getSellPrice(), 10, RoundingMode.HALF_UP);
        }
        return floatPlAmt.multiply(fqInfo.getBuyPrice());
    }

    /**
     * 填充本位币的汇率相关信息：损益币种与本位币不一致时，按本位币汇率来源取“损益币种/本位币”的即期行情，
     * 设置本位币报价方式、行情时间、次日汇率及浮动损益金额-本币；一致时汇率为1，本币金额等于损益金额
     * @param plInfo 计提信息（plcurrency、localcurrency、forexquote_local、floatplamt）
     */
    public static void fillLocalInfo_PlInfo(DynamicObject plInfo) {
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        DynamicObject localCurrency = plInfo.getDynamicObject("localcurrency");
        // Without both currencies, nothing is written.
        if (plCurrency == null || localCurrency == null) {
            return;
        }
        BigDecimal floatPlAmt = plInfo.getBigDecimal("floatplamt");
        // When the two currencies share a primary key, the rate is 1 and no quote is looked up.
        if (plCurrency.getPkValue().equals(localCurrency.getPkValue())) {
            plInfo.set("exrate_local", BigDecimal.ONE);
            plInfo.set("floatpllocalamt", floatPlAmt);
            return;
        }
        // Written first as accrual/local, then overwritten below with the direction the actual
        // quote uses. It keeps the first form if no local quote source is set.
        plInfo.set("fxquote_local", getFxQuoteLocal(plCurrency, localCurrency));
        DynamicObject fqLocal = plInfo.getDynamicObject("forexquote_local");
        if (EmptyUtil.isEmpty(fqLocal)) {
            return;
        }
        Long fqLocalId = fqLocal.getLong("id");
        DynamicObject fq = TcDataServiceHelper.loadSingle(fqLocalId, "md_forexquote", "issuetime");
        plInfo.set("issuedate_local", fq.getDate("issuetime"));
        ForexQuoteInfo fqInfoLocal = getForexQuoteInfo_Local(fqLocalId, plCurrency, localCurrency, null);
        plInfo.set("fxquote_local", fqInfoLocal.getFxquote());
        BigDecimal exrateLocal = getExrate_Local(plCurrency, fqInfoLocal);
        BigDecimal floatPlLocalAmt;
        // Example: accrual currency USD, local currency CNY and quote USD/CNY with a buy price of
        // 7.0 turn 10000 into 70000. On a CNY/USD quote the amount is divided by the sell price
        // instead.
        if (isQuoteBase(plCurrency, fqInfoLocal)) {
            floatPlLocalAmt = floatPlAmt.multiply(exrateLocal);
        } else {
            floatPlLocalAmt = floatPlAmt.divide(exrateLocal, 10, RoundingMode.HALF_UP);
        }
        plInfo.set("exrate_local", exrateLocal);
        plInfo.set("floatpllocalamt", floatPlLocalAmt);
    }

    /**
     * 本位币行情：按本位币汇率来源取“损益币种/本位币”的即期行情（报价方式以行情为准）
     * @param forexQuoteLocalId 本位币汇率来源（行情源id）
     * @param quoteDate 行情日期，为空取最新行情
     * @return 行情，没有行情时返回null
     */
    public static ForexQuoteInfo getForexQuoteInfo_Local(Long forexQuoteLocalId, DynamicObject plCurrency,
            DynamicObject localCurrency, Date quoteDate) {
        return MarketDataServiceHelper.getForexQuoteInfo(forexQuoteLocalId, getFxQuoteLocal(plCurrency, localCurrency), quoteDate, null);
    }

    /**
     * 本币汇率：损益币种为本位币行情的报价基准币种时取买入价，否则取卖出价
     */
    public static BigDecimal getExrate_Local(DynamicObject plCurrency, ForexQuoteInfo fqInfoLocal) {
        return isQuoteBase(plCurrency, fqInfoLocal) ? fqInfoLocal.getBuyPrice() : fqInfoLocal.getSellPrice();
    }

    private static String getFxQuoteLocal(DynamicObject plCurrency, DynamicObject localCurrency) {
        // Builds accrual/local, e.g. USD/CNY, from the trimmed currency numbers.
        return plCurrency.getString("number").trim() + "/" + localCurrency.getString("number").trim();
    }

    private static boolean isQuoteBase(DynamicObject currency, ForexQuoteInfo fqInfo) {
        return currency.getString("number").trim().equals(splitQuote(fqInfo.getFxquote())[0]);
    }

    /**
     * 外汇掉期到期交割是否需要计算损益：按掉期详细类型，即远掉期只有远端需要，远远掉期两端都需要
     * @param tradeBillId 外汇掉期交易单据id
     * @param operate 业务操作（近端/远端）
     * @return 是否需要损益
     */
    public static boolean isNeedPl_ForexSwapExpireDey(long tradeBillId, String operate) {
        // FwdToFwd always needs profit and loss. SpotToFwd needs it only for far-leg operations as
        // judged by BusinessBillHelper.isSwapFar, and any other swap type returns false.
        DynamicObject tradeBill = TcDataServiceHelper.loadSingle(tradeBillId, "tm_forex_swaps", "swaptype");
        String swapType = tradeBill.getString("swaptype");
        if ("FwdToFwd".equals(swapType)) {
            return true;
        }
        return "SpotToFwd".equals(swapType) && BusinessBillHelper.isSwapFar(operate);
    }

    /**
     * 是否持有报价基准币种（多头）
     * @param flag spot：近端/单笔，forw：远端（方向相反）
     * @param tradeBill 交易单据
     * @param currency 交易方向所指的币种
     * @param fxQuote 报价方式 BASE/TERM
     */
    private static boolean isLongQuoteBase(String flag, DynamicObject tradeBill, DynamicObject currency, String fxQuote) {
        // Example: selling CNY on USD/CNY has isBuy false and isQuoteBase false, so the position
        // is long the base. The forw flag inverts isBuy first, which turns that far leg short.
        boolean isBuy = TradeDirectionEnum.buy.getValue().equals(tradeBill.getString("tradedirect"));
        if (FLAG_FORW.equals(flag)) {
            isBuy = !isBuy;
        }
        boolean isQuoteBase = splitQuote(fxQuote)[0].equals(currency.getString("number").trim());
        return isBuy == isQuoteBase;
    }

    /**
     * 拆分报价方式 BASE/TERM
     */
    static String[] splitQuote(String fxQuote) {
        // Example: USD / CNY becomes [USD, CNY]. Text without a slash yields the whole trimmed
        // text and an empty term currency.
        String[] quote = fxQuote.split("/");
        return new String[]{quote[0].trim(), quote.length > 1 ? quote[1].trim() : ""};
    }
}
