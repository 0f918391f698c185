/*
 * Cash flow calculations for forward rate agreements, built on one yield curve. The curve is
 * chosen by matching the trade's market against the yield entries of its pricing rule.
 * getForwardRate reads a forward rate from that curve, getPayAmount turns a fixed rate into the
 * discounted settlement amount, and getDFs produces discount factors for a set of dates. The curve
 * lookup and the period-day lookup both throw KDBizException with the trade's bill number when
 * their data is missing.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.tbp.common.constant.Constants;
import kd.tmc.tbp.common.enums.BasisEnum;
import kd.tmc.tbp.common.enums.ReturnValTypeEnum;
import kd.tmc.tbp.common.enums.TradeDirectionEnum;
import kd.tmc.tbp.common.enums.YieldTypeEnum;
import kd.tmc.tbp.common.helper.MarketDataHelper;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.tbp.common.model.ModelAgent;
import kd.tmc.tbp.common.util.DateUtils;

/**
 * 远期利率协议现金流帮助类
 */
public class ForwRateAgreeCFBizHelper {

    /** 收益率曲线的天数基准（实际/365） */
    private static final BigDecimal CURVE_YEAR_DAYS = new BigDecimal("365");

    /**
     * 应付金额（结算金额）：
     * ±本金 ✖（确定利率 - 合约利率）/100 ✖ 计息天数/基础天数 /（1 + 确定利率/100 ✖ 计息天数/基础天数），
     * 买入为正，卖出为负；计息天数取交易的现金流利率重置分录
     * @param fixRate 确定利率（%）
     * @param tradeBill 远期利率协议（id、amount、contractrate、basis、tradedirect、adjustsettledate）
     */
    public static BigDecimal getPayAmount(BigDecimal fixRate, ModelAgent tradeBill) {
        return getPayAmount(fixRate, getPeriodDays(tradeBill), tradeBill);
    }

    /**
     * 折现因子：按交易定价规则中对应市场的收益率曲线，取估值日至各日期的远期利率 r，
     * DF = 1 /（1 + r/100 ✖ 天数/365）；不晚于估值日的日期为1
     * @param valuationDate 估值日，为空时取当前日期
     * @param tradeBill 远期利率协议（pricerule、market）
     * @param dates 日期
     * @return 各日期的折现因子
     */
    public static Map<Date, BigDecimal> getDFs(Date valuationDate, ModelAgent tradeBill, Date... dates) {
        // Each date gets its own entry keyed by the Date object, so duplicate dates overwrite the
        // same key.
        Date valDate = valuationDate == null ? DateUtils.getCurrentDate() : valuationDate;
        Map<Date, BigDecimal> dfs = new HashMap<>(dates.length);
        Long curveId = null;
        for (Date date : dates) {
            int days = DateUtils.getDiffDays(valDate, date);
            // The curve is resolved lazily below. A call whose dates all fall on or before the
            // valuation date therefore needs no pricing rule and cannot throw for a missing curve.
            if (days <= 0) {
                dfs.put(date, BigDecimal.ONE);
                continue;
            }
            if (curveId == null) {
                curveId = getYieldCurveId(tradeBill);
            }
            BigDecimal rate = MarketDataHelper.yieldCurve(curveId, YieldTypeEnum.ref, ReturnValTypeEnum.furrate, valDate, valDate, date);
            // Example: a forward rate of 4 over 73 days gives 1 + 0.04 × 73 / 365 = 1.008, so the
            // factor is 1 / 1.008 ≈ 0.9920635.
            BigDecimal factor = BigDecimal.ONE.add(rate.divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(days)).divide(CURVE_YEAR_DAYS, 10, RoundingMode.HALF_UP));
            dfs.put(date, BigDecimal.ONE.divide(factor, 10, RoundingMode.HALF_UP));
        }
        return dfs;
    }

    /**
     * 计息天数：交易现金流的利率重置分录的计息周期天数
     */
    private static int getPeriodDays(ModelAgent tradeBill) {
        // The cash flow is matched on billid equal to the trade id, and only the first reset
        // entry's cfperioddays is used.
        DynamicObject cashFlow = TcDataServiceHelper.loadSingle("tm_cashflow", "entrys.cfperioddays",
                new QFilter[]{new QFilter("billid", "=", tradeBill.getLong("id"))});
        if (cashFlow == null || cashFlow.getDynamicObjectCollection("entrys").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("交易[%s]的现金流数据不存在，无法计算应付金额。",
                    "ForwRateAgreeCFBizHelper_0", "tmc-tm-common", tradeBill.getString("billno")));
        }
        return cashFlow.getDynamicObjectCollection("entrys").get(0).getInt("cfperioddays");
    }

    /**
     * 定价规则中与交易市场对应的收益率曲线
     */
    private static Long getYieldCurveId(ModelAgent tradeBill) {
        // The first yield entry whose market primary key equals the trade's market wins. Entries
        // that lack a market or a curve are skipped.
        DynamicObject priceRule = tradeBill.getDynamicObject("pricerule");
        DynamicObject market = tradeBill.getDynamicObject("market");
        if (priceRule != null && market != null) {
            DynamicObjectCollection yields = priceRule.getDynamicObjectCollection("yield");
            for (DynamicObject yield : yields) {
                DynamicObject yieldMarket = yield.getDynamicObject("market");
                DynamicObject curve = yield.getDynamicObject("yields");
                if (yieldMarket != null && curve != null && yieldMarket.getPkValue().equals(market.getPkValue())) {
                    return (Long) curve.getPkValue();
                }
            }
        }
        // Reached when the pricing rule or the market is unset, or when no entry matches.
        throw new KDBizException(ResManager.loadKDString("交易[%s]的定价规则中没有该市场的收益率曲线，无法计算折现因子。",
                "ForwRateAgreeCFBizHelper_1", "tmc-tm-common", tradeBill.getString("billno")));
    }

    /**
     * 应付金额：公式同getPayAmount(fixRate, tradeBill)，计息天数由调用方给出（构建现金流时交易尚无现金流）
     */
    public static BigDecimal getPayAmount(BigDecimal fixRate, int periodDays, ModelAgent tradeBill) {
        BigDecimal amount = tradeBill.getBigDecimal("amount");
        BigDecimal contractRate = tradeBill.getBigDecimal("contractrate");
        // The year stays 0 when adjustsettledate is empty. It is passed with the day-count basis
        // to get the number of days in the year.
        int year = 0;
        Date settleDate = tradeBill.getDate("adjustsettledate");
        if (settleDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(settleDate);
            year = calendar.get(Calendar.YEAR);
        }
        int yrBasis = TradeBusinessHelper.getBasis_YearDay(year, BasisEnum.getEnum(tradeBill.getString("basis")));
        // 计息期间的年化比例
        BigDecimal yearFraction = BigDecimal.valueOf(periodDays).divide(BigDecimal.valueOf(yrBasis), 10, RoundingMode.HALF_UP);
        // Example: amount 1000000, fixed rate 3.5 and contract rate 3.0 with a fraction of 0.25
        // give 0.5 × 1000000 / 100 × 0.25 = 1250.
        BigDecimal interestDiff = fixRate.subtract(contractRate).multiply(amount)
                .divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP).multiply(yearFraction);
        BigDecimal discount = BigDecimal.ONE.add(fixRate.divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP).multiply(yearFraction));
        // With a fixed rate of 3.5 the discount is 1 + 0.035 × 0.25 = 1.00875, so 1250 / 1.00875 ≈
        // 1239.16. Intermediate steps round half-up to 10 decimals.
        BigDecimal payAmount = interestDiff.divide(discount, 10, RoundingMode.HALF_UP);
        // Only the buy direction keeps the sign. Sell, and any other direction code, return the
        // negated amount, e.g. −1239.16.
        if (TradeDirectionEnum.buy.getValue().equals(tradeBill.getString("tradedirect"))) {
            return payAmount;
        }
        return payAmount.negate();
    }

    /**
     * 远期利率（%）：定价规则中对应市场的收益率曲线上起始日至到期日的远期利率
     * @param valuationDate 估值日，为空时取当前日期
     * @param tradeBill 远期利率协议（pricerule、market）
     */
    public static BigDecimal getForwardRate(Date valuationDate, ModelAgent tradeBill, Date startDate, Date endDate) {
        // Unlike getDFs, this resolves the curve on every call, so a missing curve always throws
        // here.
        Date valDate = valuationDate == null ? DateUtils.getCurrentDate() : valuationDate;
        return MarketDataHelper.yieldCurve(getYieldCurveId(tradeBill), YieldTypeEnum.ref, ReturnValTypeEnum.furrate,
                valDate, startDate, endDate);
    }
}
