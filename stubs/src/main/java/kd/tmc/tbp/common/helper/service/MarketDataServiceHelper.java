// Replacement of the treasury base app (kd.tmc.tbp): market data kept in the store: forex quotes of a quote source (md_forexquote), reference rates (md_referencerate).
package kd.tmc.tbp.common.helper.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.tbp.common.info.ForexQuoteInfo;
import kd.tmc.tbp.common.util.DateUtils;

/**
 * 市场数据服务。
 * 外汇行情存于行情源md_forexquote的分录entrys：报价方式fxquote（如USD/CNY）、行情日期quotedate、
 * 交割日valuedate（为空是即期，有值是到该日的远期）、买入价buyprice、卖出价sellprice。
 * 基准利率存于md_referencerate（编码number）的分录entrys：日期ratedate、利率rate（%）。
 */
public class MarketDataServiceHelper {

    private static final String ENTITY_FOREXQUOTE = "md_forexquote";
    private static final String ENTITY_REFERENCERATE = "md_referencerate";
    private static final int PRICE_SCALE = 6;

    /**
     * 取外汇行情。货币对没有行情时取反向货币对的行情，返回的报价方式为行情本身的报价方式，价格不做倒数。
     * @param forexQuoteId 行情源id
     * @param fxquote 货币对，如USD/CNY
     * @param quoteDate 行情日期：取该日（含）之前最新的行情；为空取最新行情
     * @param valueDate 交割日：为空取即期价，有值取到该日的远期价（按已有远期行情的交割日线性插值）
     * @return 行情，没有行情时返回null
     */
    public static ForexQuoteInfo getForexQuoteInfo(Long forexQuoteId, String fxquote, Date quoteDate, Date valueDate) {
        DynamicObject quoteSource = BusinessDataServiceHelper.loadSingleFromCache(forexQuoteId, ENTITY_FOREXQUOTE);
        if (quoteSource == null || fxquote == null) {
            return null;
        }
        String pair = fxquote.replace(" ", "");
        List<DynamicObject> quotes = getQuotes(quoteSource, pair, quoteDate);
        String[] currencies = pair.split("/");
        if (quotes.isEmpty() && currencies.length == 2) {
            pair = currencies[1] + "/" + currencies[0];
            quotes = getQuotes(quoteSource, pair, quoteDate);
        }
        if (quotes.isEmpty()) {
            return null;
        }
        Date issueTime = quotes.get(0).getDate("quotedate");
        DynamicObject spot = null;
        List<DynamicObject> forwards = new ArrayList<>();
        for (DynamicObject quote : quotes) {
            if (quote.getDate("valuedate") == null) {
                spot = quote;
            } else {
                forwards.add(quote);
            }
        }
        BigDecimal[] prices;
        if (valueDate == null) {
            if (spot == null) {
                return null;
            }
            prices = new BigDecimal[]{spot.getBigDecimal("buyprice"), spot.getBigDecimal("sellprice")};
        } else {
            prices = getForwardPrices(spot, forwards, issueTime, valueDate);
            if (prices == null) {
                return null;
            }
        }
        ForexQuoteInfo info = new ForexQuoteInfo();
        info.setFxquote(pair);
        info.setBuyPrice(prices[0]);
        info.setSellPrice(prices[1]);
        info.setMiddleprice(prices[0].add(prices[1]).divide(BigDecimal.valueOf(2)));
        info.setIssuetime(issueTime);
        return info;
    }

    /**
     * 取即期行情（最新）
     * @param view 视图
     * @param forexQuoteId 行情源id
     * @param quoteInfo 查询条件：报价方式fxquote为要取的货币对
     * @return 行情，没有行情时返回null
     */
    public static ForexQuoteInfo querySpotForexQuote(IFormView view, Long forexQuoteId, ForexQuoteInfo quoteInfo) {
        return getForexQuoteInfo(forexQuoteId, quoteInfo.getFxquote(), null, null);
    }

    /**
     * 基准利率在某日的利率（%）：取该日（含）之前最近一日的利率，没有时返回null
     * @param referRateNumber 基准利率编码
     * @param date 日期
     */
    public static BigDecimal referRate(String referRateNumber, Date date) {
        DynamicObject referRate = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_REFERENCERATE, "number,entrys",
                new QFilter[]{new QFilter("number", "=", referRateNumber)});
        if (referRate == null || date == null) {
            return null;
        }
        DynamicObject latest = null;
        for (DynamicObject rate : referRate.getDynamicObjectCollection("entrys")) {
            Date rateDate = rate.getDate("ratedate");
            if (rateDate != null && DateUtils.getDiffDays(rateDate, date) >= 0
                    && (latest == null || rateDate.after(latest.getDate("ratedate")))) {
                latest = rate;
            }
        }
        return latest == null ? null : latest.getBigDecimal("rate");
    }

    /** 行情源中该货币对在行情日期（含）之前最新一天的行情 */
    private static List<DynamicObject> getQuotes(DynamicObject quoteSource, String pair, Date quoteDate) {
        List<DynamicObject> quotes = new ArrayList<>();
        Date latest = null;
        for (DynamicObject quote : quoteSource.getDynamicObjectCollection("entrys")) {
            Date date = quote.getDate("quotedate");
            if (date == null || !pair.equalsIgnoreCase(quote.getString("fxquote").replace(" ", ""))
                    || (quoteDate != null && DateUtils.getDiffDays(date, quoteDate) < 0)) {
                continue;
            }
            if (latest == null || DateUtils.getDiffDays(latest, date) > 0) {
                latest = date;
                quotes.clear();
            }
            if (DateUtils.getDiffDays(latest, date) == 0) {
                quotes.add(quote);
            }
        }
        return quotes;
    }

    /**
     * 远期价：交割日正好有行情取该行情；否则在相邻两点间按天数线性插值（即期价视为行情日的点），
     * 早于第一个点取第一个点，晚于最后一个点取最后一个点
     */
    private static BigDecimal[] getForwardPrices(DynamicObject spot, List<DynamicObject> forwards, Date issueTime, Date valueDate) {
        List<Object[]> points = new ArrayList<>();
        if (spot != null) {
            points.add(new Object[]{issueTime, spot.getBigDecimal("buyprice"), spot.getBigDecimal("sellprice")});
        }
        forwards.sort(Comparator.comparing(quote -> quote.getDate("valuedate")));
        for (DynamicObject forward : forwards) {
            points.add(new Object[]{forward.getDate("valuedate"), forward.getBigDecimal("buyprice"), forward.getBigDecimal("sellprice")});
        }
        if (points.isEmpty()) {
            return null;
        }
        Object[] first = points.get(0);
        if (DateUtils.getDiffDays((Date) first[0], valueDate) <= 0) {
            return new BigDecimal[]{(BigDecimal) first[1], (BigDecimal) first[2]};
        }
        for (int i = 1; i < points.size(); i++) {
            Object[] before = points.get(i - 1);
            Object[] after = points.get(i);
            int toAfter = DateUtils.getDiffDays(valueDate, (Date) after[0]);
            if (toAfter == 0) {
                return new BigDecimal[]{(BigDecimal) after[1], (BigDecimal) after[2]};
            }
            if (toAfter > 0) {
                int span = DateUtils.getDiffDays((Date) before[0], (Date) after[0]);
                int passed = DateUtils.getDiffDays((Date) before[0], valueDate);
                return new BigDecimal[]{interpolate((BigDecimal) before[1], (BigDecimal) after[1], passed, span),
                        interpolate((BigDecimal) before[2], (BigDecimal) after[2], passed, span)};
            }
        }
        Object[] last = points.get(points.size() - 1);
        return new BigDecimal[]{(BigDecimal) last[1], (BigDecimal) last[2]};
    }

    private static BigDecimal interpolate(BigDecimal from, BigDecimal to, int passed, int span) {
        return from.add(to.subtract(from).multiply(BigDecimal.valueOf(passed)).divide(BigDecimal.valueOf(span), PRICE_SCALE, RoundingMode.HALF_UP));
    }
}
