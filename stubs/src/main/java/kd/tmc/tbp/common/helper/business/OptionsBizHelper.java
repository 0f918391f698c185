// Replacement of the treasury base app (kd.tmc.tbp): the reference premium (fair value) of a forex option trade.
package kd.tmc.tbp.common.helper.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.tmc.tbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.tbp.common.model.ModelAgent;
import kd.tmc.tbp.common.util.DateUtils;

/**
 * 期权业务
 */
public class OptionsBizHelper {

    private static final int SCALE = 10;

    /**
     * 参考期权费：按远期汇率的Black模型计算存续金额的期权价值（未折现），以损益币种计：
     * 净额交割取结算币种settlecurrency，否则取卖出币种sellcurrency；该币种为货币对基准币种时按即期汇率由计价币种折算。
     * 取单据的货币对pair、报价方式fxquote（两者不一致时汇率取倒数）、买权卖权tradetype、约定汇率exchangerate、
     * 存续金额bizrestamt（交易币种currency，不是货币对基准币种时按约定汇率折算）、调整后到期日adjexpiredate、波动率volatility（%）。
     * 已到期按即期汇率取内在价值；波动率为0按远期汇率取内在价值。
     * @param bill 期权交易单
     * @param spotRate 即期汇率（报价方式下）
     * @param forwardRate 到期交割日的远期汇率（报价方式下）
     * @param valuationDate 估值日，为空取当前日期
     */
    public static BigDecimal getReferPremiumOption(ModelAgent bill, BigDecimal spotRate, BigDecimal forwardRate, Date valuationDate) {
        boolean isCall = OptionsTradeTypeEnum.call.getValue().equals(bill.getString("tradetype"));
        boolean isDirect = bill.getString("pair").equals(bill.getString("fxquote"));
        double strike = rate(bill.getBigDecimal("exchangerate"), isDirect);
        double forward = rate(forwardRate, isDirect);
        double spot = rate(spotRate, isDirect);
        double volatility = bill.getBigDecimal("volatility").doubleValue() / 100d;
        Date date = valuationDate == null ? DateUtils.getCurrentDate() : valuationDate;
        double years = DateUtils.getDiffDays(date, bill.getDate("adjexpiredate")) / 365d;

        double price;
        if (years <= 0) {
            price = isCall ? Math.max(spot - strike, 0d) : Math.max(strike - spot, 0d);
        } else if (volatility <= 0) {
            price = isCall ? Math.max(forward - strike, 0d) : Math.max(strike - forward, 0d);
        } else {
            double stdDev = volatility * Math.sqrt(years);
            double d1 = (Math.log(forward / strike) + stdDev * stdDev / 2d) / stdDev;
            double d2 = d1 - stdDev;
            price = isCall ? forward * normalCdf(d1) - strike * normalCdf(d2)
                    : strike * normalCdf(-d2) - forward * normalCdf(-d1);
        }
        // 存续金额折为货币对基准币种的金额：交易币种不是基准币种时按约定汇率折算
        BigDecimal amount = bill.getBigDecimal("bizrestamt");
        String currency = bill.getString("currency.number");
        if (currency != null && !bill.getString("pair").split("/")[0].trim().equals(currency.trim())) {
            amount = amount.divide(BigDecimal.valueOf(strike), SCALE, RoundingMode.HALF_UP);
        }
        BigDecimal premium = BigDecimal.valueOf(price).setScale(SCALE, RoundingMode.HALF_UP).multiply(amount);
        String plCurrency = "non_deliverable".equals(bill.getString("deliveryway"))
                ? bill.getString("settlecurrency.number") : bill.getString("sellcurrency.number");
        if (plCurrency != null && bill.getString("pair").split("/")[0].trim().equals(plCurrency.trim())) {
            premium = premium.divide(BigDecimal.valueOf(spot), SCALE, RoundingMode.HALF_UP);
        }
        return premium;
    }

    private static double rate(BigDecimal rate, boolean isDirect) {
        return isDirect ? rate.doubleValue() : 1d / rate.doubleValue();
    }

    /** 标准正态分布函数（Abramowitz-Stegun 26.2.17，误差小于7.5e-8） */
    private static double normalCdf(double x) {
        double t = 1d / (1d + 0.2316419d * Math.abs(x));
        double density = Math.exp(-x * x / 2d) / Math.sqrt(2d * Math.PI);
        double tail = density * t * (0.319381530d + t * (-0.356563782d + t * (1.781477937d + t * (-1.821255978d + t * 1.330274429d))));
        return x >= 0 ? 1d - tail : tail;
    }
}
