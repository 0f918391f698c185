/*
 * Resolves an execution exchange rate for a trade and classifies far-leg operations. getExRate
 * finds the organization's enabled accrual config and takes its first enabled exchange-rate quote
 * source. It then fetches the quote for the trade's pair and lets PlHelper choose the bid or ask
 * side. isSwapFar decides from an operation code whether the far-leg side applies.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.tbp.common.info.ForexQuoteInfo;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;

/**
 * 业务交易单帮助类
 */
public class BusinessBillHelper {

    /**
     * 执行汇率：按计提配置的汇率来源，取交易货币对在业务日期的行情（交割日期为空时取即期），
     * 按持仓方向取买入价或卖出价，远端交易方向相反
     * @param tradebill 交易单据（org、pair、tradedirect、currency）
     * @param bizDate 业务日期（行情日期，为空时取最新行情）
     * @param deliveryDate 交割日期（为空时取即期）
     * @param isFar 是否远端交易
     * @return 执行汇率，未配置汇率来源或无行情时为空
     */
    public static BigDecimal getExRate(DynamicObject tradebill, Date bizDate, Date deliveryDate, boolean isFar) {
        // The trade's org must be set. A null result here, or a missing quote below, makes the
        // method return null rather than throw.
        DynamicObject forexquote = getPlForexQuote(tradebill.getDynamicObject("org").getLong("id"));
        if (EmptyUtil.isEmpty(forexquote)) {
            return null;
        }
        ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(forexquote.getLong("id"),
                tradebill.getString("pair"), bizDate, deliveryDate);
        // The far flag flips the position direction inside PlHelper, so a far leg reads the
        // opposite price side from a near leg of the same trade.
        return EmptyUtil.isEmpty(fqInfo) ? null : PlHelper.getReferExrate(isFar ? "forw" : "spot", tradebill, fqInfo);
    }

    /**
     * 是否远端交易（掉期远端的业务操作）
     * @param operate 业务操作
     */
    public static boolean isSwapFar(String operate) {
        // Only these five far-leg codes return true; near-leg, plain and null operations all
        // return false.
        return BizOperateEnum.expiredey_f.getValue().equals(operate)
                || BizOperateEnum.bdelivery_f.getValue().equals(operate)
                || BizOperateEnum.flat_f.getValue().equals(operate)
                || BizOperateEnum.defer_f.getValue().equals(operate)
                || BizOperateEnum.maudate_f.getValue().equals(operate);
    }

    /**
     * 组织的计提配置中的外汇汇率来源
     */
    private static DynamicObject getPlForexQuote(Long orgId) {
        QFilter qFilter = new QFilter("org.fbasedataid", "in", orgId);
        qFilter.and("enable", "=", "1");
        DynamicObject plConfig = TcDataServiceHelper.loadSingleFromCache("tbo_plconfig", qFilter.toArray());
        if (EmptyUtil.isEmpty(plConfig)) {
            return null;
        }
        DynamicObjectCollection entry = plConfig.getDynamicObjectCollection("entryentity");
        for (DynamicObject plConfigEntry : entry) {
            DynamicObject forexquote = plConfigEntry.getDynamicObject("forexquote");
            // Entries are scanned in order. The first one with biztype ffexrate whose quote source
            // exists and is enabled wins, and later matches are ignored.
            if ("ffexrate".equals(plConfigEntry.getString("biztype")) && forexquote != null
                    && forexquote.getBoolean("enable")) {
                return forexquote;
            }
        }
        return null;
    }
}
