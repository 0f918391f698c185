/*
 * Payoff helpers for foreign exchange options. Two predicates classify a combination of trade
 * direction and call or put. Two payoff methods compute exercise income in the pair's term
 * currency, first converting the trade amount to the pair's base currency through the agreed rate.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.tmc.tbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.tbp.common.enums.TradeDirectionEnum;
import kd.tmc.tbp.common.model.ModelAgent;

/**
 * 外汇期权帮助类
 */
public class ForexOptionsHelper {

    /**
     * 买权买入或卖权卖出
     * @param dir 交易方向
     * @param tradeType 买权/卖权
     */
    public static boolean callAndBuyORPutAndsell(String dir, String tradeType) {
        // True for buying a call or selling a put. Any other combination, including unrecognized
        // codes, yields false.
        return OptionsTradeTypeEnum.call.getValue().equals(tradeType) && TradeDirectionEnum.buy.getValue().equals(dir)
                || OptionsTradeTypeEnum.put.getValue().equals(tradeType) && TradeDirectionEnum.sell.getValue().equals(dir);
    }

    /**
     * 买权卖出或卖权买入
     * @param dir 交易方向
     * @param tradeType 买权/卖权
     */
    public static boolean callAndSellORPutAndBuy(String dir, String tradeType) {
        return OptionsTradeTypeEnum.call.getValue().equals(tradeType) && TradeDirectionEnum.sell.getValue().equals(dir)
                || OptionsTradeTypeEnum.put.getValue().equals(tradeType) && TradeDirectionEnum.buy.getValue().equals(dir);
    }

    /**
     * 行权收益（交易货币对与报价方式一致）：max(汇率1 - 汇率2, 0) ✖ 货币对基准币种金额，单位为货币对的计价币种
     * 买权传入（参考汇率，约定汇率），卖权传入（约定汇率，参考汇率）
     * @param exrate1 汇率1
     * @param exrate2 汇率2
     * @param amount 金额（交易币种）
     * @param tradeBill 交易单据（pair、currency、exchangerate）
     */
    public static BigDecimal calAmountForwardDirection(BigDecimal exrate1, BigDecimal exrate2, BigDecimal amount, ModelAgent tradeBill) {
        // Negative differences are floored at zero. Example: rates 7.2 and 7.0 with a base amount
        // of 100000 give 0.2 × 100000 = 20000.
        BigDecimal income = exrate1.subtract(exrate2).max(BigDecimal.ZERO);
        return income.multiply(getPairBaseAmount(amount, tradeBill, true));
    }

    /**
     * 行权收益（交易货币对与报价方式相反，汇率按报价方式，即货币对计价币种/基准币种）：
     * max(1/汇率1 - 1/汇率2, 0) ✖ 货币对基准币种金额，单位为货币对的计价币种
     * 买权传入（参考汇率，约定汇率），卖权传入（约定汇率，参考汇率）
     * @param exrate1 汇率1
     * @param exrate2 汇率2
     * @param amount 金额（交易币种）
     * @param tradeBill 交易单据（pair、currency、exchangerate）
     */
    public static BigDecimal calAmountReverseDirection(BigDecimal exrate1, BigDecimal exrate2, BigDecimal amount, ModelAgent tradeBill) {
        // Each reciprocal is rounded to 10 decimals before the subtraction. Example: rates 6.8 and
        // 7.0 give 0.1470588235 − 0.1428571429 = 0.0042016806 per base unit.
        BigDecimal income = BigDecimal.ONE.divide(exrate1, 10, RoundingMode.HALF_UP)
                .subtract(BigDecimal.ONE.divide(exrate2, 10, RoundingMode.HALF_UP)).max(BigDecimal.ZERO);
        return income.multiply(getPairBaseAmount(amount, tradeBill, false));
    }

    /**
     * 货币对基准币种的金额：交易币种为货币对基准币种时即为金额，否则按约定汇率折算
     * @param isDirect 交易货币对与报价方式是否一致
     */
    private static BigDecimal getPairBaseAmount(BigDecimal amount, ModelAgent tradeBill, boolean isDirect) {
        String pairBase = PlHelper.splitQuote(tradeBill.getString("pair"))[0];
        String currency = tradeBill.getString("currency.number");
        // The pair base comes trimmed from splitQuote, and the currency number is trimmed before
        // the comparison.
        if (pairBase.equals(currency.trim())) {
            return amount;
        }
        // 约定汇率按报价方式，折算为货币对方向（计价币种/基准币种）的汇率
        BigDecimal exchangeRate = tradeBill.getBigDecimal("exchangerate");
        // Direct quotes divide and reversed quotes multiply. Example: pair USD/CNY, trade currency
        // CNY, amount 700000 and agreed rate 7.0 give 100000 in the direct case.
        if (isDirect) {
            return amount.divide(exchangeRate, 10, RoundingMode.HALF_UP);
        }
        return amount.multiply(exchangeRate);
    }
}
