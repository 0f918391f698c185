/*
 * Picks the default settlement configuration from tm_settleconfig for an organization,
 * counterparty and currency. It first tries an exact counterparty match, then falls back to the
 * organization-and-currency row that has no counterparty. Both lookups start from the filter built
 * by getOrgCurrencyFilter.
 */
package kd.tmc.tm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.util.EmptyUtil;

/**
 * 结算信息帮助类
 */
public class SettleInfoHelper {

    private static final String ENTITY_SETTLECONFIG = "tm_settleconfig";

    /**
     * Including bankaccount.bank loads the account's bank together with the configuration.
     */
    private static final String SELECTOR = "org,counterparty,currency,settletype,bankaccount,bankaccount.bank";

    /**
     * 默认结算信息（tm_settleconfig）：先取组织、交易对手、币种都匹配的配置，
     * 没有时取该组织该币种未指定交易对手的配置
     * @param org 组织
     * @param counterparty 交易对手
     * @param currency 币种
     * @return 结算配置（settletype 结算方式、bankaccount 银行账户），没有时为空
     */
    public static DynamicObject getSettleConfig(DynamicObject org, DynamicObject counterparty, DynamicObject currency) {
        DynamicObject config = null;
        // An empty counterparty skips the exact lookup, so only the fallback query runs.
        if (EmptyUtil.isNoEmpty(counterparty)) {
            QFilter filter = getOrgCurrencyFilter(org, currency).and("counterparty", "=", counterparty.getPkValue());
            config = TcDataServiceHelper.loadSingle(ENTITY_SETTLECONFIG, SELECTOR, filter.toArray());
        }
        // The fallback also runs when a counterparty was given but no exact configuration exists.
        if (config == null) {
            QFilter filter = getOrgCurrencyFilter(org, currency).and(QFilter.isNull("counterparty"));
            config = TcDataServiceHelper.loadSingle(ENTITY_SETTLECONFIG, SELECTOR, filter.toArray());
        }
        return config;
    }

    /**
     * Both org and currency must be non-null, since getPkValue is called on each directly.
     */
    private static QFilter getOrgCurrencyFilter(DynamicObject org, DynamicObject currency) {
        QFilter filter = new QFilter("org", "=", org.getPkValue());
        return filter.and("currency", "=", currency.getPkValue());
    }
}
