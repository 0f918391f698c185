// Replacement of the treasury base app (kd.tmc.tbp): the credit-limit use a bill asks the credit-limit list for.
package kd.tmc.tbp.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 授信额度使用参数
 */
public class CreditLimitUseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 使用单据id */
    private Long pkId;
    /** 使用单据类型（表单标识） */
    private String entityName;
    /** 组织 */
    private Long orgId;
    /** 合作金融机构 */
    private Long finOrgId;
    /** 币种 */
    private Long currencyId;
    /** 授信类别 */
    private Long creditTypeId;
    /** 授信品种 */
    private Long creditVariety;
    /** 是否预占 */
    private boolean preOccupy;
    /** 来源单据id */
    private Long sourceBillId;
    /** 来源单据类型 */
    private String sourceType;
    /** 占用开始日期 */
    private Date startDate;
    /** 占用结束日期 */
    private Date endDate;
    /** 授信最大使用金额 */
    private BigDecimal maxAmt;
    /** 授信折算比例（%） */
    private int creditRatio;
    /** 业务发生金额 */
    private BigDecimal bizAmt;
    /** 实际占用比例 */
    private BigDecimal realScale;
    /** 要扣减的授信额度id */
    private Long creditLimitId;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCreditTypeId() {
        return creditTypeId;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public void setCreditVariety(Long creditVariety) {
        this.creditVariety = creditVariety;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getMaxAmt() {
        return maxAmt;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
    }

    public int getCreditRatio() {
        return creditRatio;
    }

    public void setCreditRatio(int creditRatio) {
        this.creditRatio = creditRatio;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public void setRealScale(BigDecimal realScale) {
        this.realScale = realScale;
    }

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }
}
