package kd.tmc.tm.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 银行账户帮助类
 */
public class TcAccountHelper {

    /**
     * 组织可用的银行账户（bd_accountbanks）的过滤条件：账户所属公司为该组织
     * @param orgId 组织id
     * @return 过滤条件（可继续追加条件）
     */
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
