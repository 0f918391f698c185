// Replacement of the treasury base app (kd.tmc.tbp): what the credit-limit list returns (the chosen credit limit).
package kd.tmc.tbp.common.model;

import java.io.Serializable;

/**
 * 授信额度F7返回结果
 */
public class CreditLimitF7ResBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 选中的授信额度id */
    private Long creditLimitId;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }
}
