// Replacement of the treasury base app (kd.tmc.tbp): a forex quote (pair as quoted by the market, prices, quote date).
package kd.tmc.tbp.common.info;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 外汇行情：fxquote为行情的报价方式（基准币/报价币，如USD/CNY）
 */
public class ForexQuoteInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 报价方式 */
    private String fxquote;
    /** 买入价 */
    private BigDecimal buyPrice;
    /** 卖出价 */
    private BigDecimal sellPrice;
    /** 中间价 */
    private BigDecimal middleprice;
    /** 行情时间 */
    private Date issuetime;

    public String getFxquote() {
        return fxquote;
    }

    public void setFxquote(String fxquote) {
        this.fxquote = fxquote;
    }

    public BigDecimal getBuyPrice() {
        return buyPrice;
    }

    public void setBuyPrice(BigDecimal buyPrice) {
        this.buyPrice = buyPrice;
    }

    public BigDecimal getSellPrice() {
        return sellPrice;
    }

    public void setSellPrice(BigDecimal sellPrice) {
        this.sellPrice = sellPrice;
    }

    public BigDecimal getMiddleprice() {
        return middleprice;
    }

    public void setMiddleprice(BigDecimal middleprice) {
        this.middleprice = middleprice;
    }

    public Date getIssuetime() {
        return issuetime;
    }

    public void setIssuetime(Date issuetime) {
        this.issuetime = issuetime;
    }
}
