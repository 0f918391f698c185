/*
 * Drives the edit form of a maturity or close-out business bill whose source trade is a deposit, a
 * structured deposit or another contract. On binding, a structured-deposit source gets an
 * original-contract card, a two-row close-out result entry (principal, then interest) and defaults
 * for dates, currencies and local-currency profit or loss. A new bill from a fixed deposit instead
 * copies the first unpaid source cash flow, in load order. Field changes then recompute
 * settleamount from the result rows, the cash flows or a spot quote, and baseplamt from baseexrate
 * and basefq. All methods share state only through the form model, and calcSettlementAmount relies
 * on the result entry already holding its two rows.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.tbp.common.constant.Constants;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.helper.TcViewInputHelper;
import kd.tmc.tbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.tbp.common.info.ForexQuoteInfo;
import kd.tmc.tbp.common.util.DateUtils;
import kd.tmc.tbp.common.util.EmptyUtil;

/**
 * 到期、平仓交易业务
 */
public class PayBizBillEdit extends BusinessBillEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The parent's binding runs first; the source entity type of the trade then picks which
        // branch prepares the bill.
        String srcEntityType = this.getSrcEntityType();
        if ("tm_structdeposit".equals(srcEntityType)) {
            // 结构存款平仓
            this.structDeposit_load();
        }
        // 来源为定期存款的新增单据
        if ("tm_deposit".equals(srcEntityType)
                && OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
            // The trade bill must be set here; its primary key selects the deposit's cash flows
            // through billid.
            DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");   // 现金流来源单据
            QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());
            DynamicObject[] cashflow_deposit = TcDataServiceHelper.load("tm_cashflow",
                    "cftype,cfpaydate,cfcurrency,cfpayamount,cfispay,entrys.cfisratecfg",
                    new QFilter[]{filter_cashflow});
            // 只取第一条未付款的现金流
            for (DynamicObject payInfo : cashflow_deposit) {
                // Paid flows are skipped; the first unpaid one becomes srcbillid and replaces the
                // whole cashflow entry with a single row, and the return ends the loop. If every
                // flow is paid, the bill is left as bound.
                if (!payInfo.getBoolean("cfispay")) {
                    this.getModel().setValue("srcbillid", payInfo.getPkValue());
                    this.getModel().deleteEntryData("cashflow");
                    this.addCashFlow(payInfo);
                    return;
                }
            }
            return;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Card 0 is the original-contract card when structDeposit_buildCard has run; for other
        // sources it is whatever row 0 of entrybiz holds.
        super.afterBindData(e);
        // 选中原合约卡片
        ((CardEntry) this.getView().getControl("entrybiz")).selectCard(0);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            case "settlecurrency":
                String srcEntityType = this.getConvertSrcEntityType();
                // Structured-deposit bills skip this, so setting settlecurrency inside
                // structDeposit_load does not clear fxquote_c and spotrate_c.
                if (!"tm_structdeposit".equals(srcEntityType)) {
                    settleCurrencyChangeEvt();
                }
                break;
            case "fxquote_c":
            case "spotrate_c":
                // A new quote pair or spot rate recomputes settleamount from the pay amount.
                calSettleAmt();
                break;
            case "cfpayamount":
                // 当结算币种现金流付款金额变更时，改变结算金额
                DynamicObjectCollection cashFlows = this.getModel().getEntryEntity("cashflow");
                // The total starts at zero, so an empty cashflow entry yields a settlement amount
                // of zero; rows of 100 and 50.25 give 150.25.
                BigDecimal settleAmt = Constants.ZERO;
                for (DynamicObject cash : cashFlows) {
                    settleAmt = settleAmt.add(cash.getBigDecimal("cfpayamount"));
                }
                this.getModel().setValue("settleamount", settleAmt);
                break;
            case "bizamt_detail":
                // Editing either close-out row's amount re-adds both rows and refreshes plamt and
                // restamt2.
                this.calcSettlementAmount();
                break;
            case "plamt":
            case "baseexrate":
                // baseplamt follows any change of the profit-or-loss amount or its conversion
                // rate.
                calFloatPlLocalAmt();
                break;
        }
    }

    /**
     * 保存、提交后刷新单据，重新加载数据
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "save":   //保存
            case "submit":
                // Only save and submit reload the bill; every other operation leaves the view
                // unchanged.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * @description: 计算结算金额
     */
    private void calSettleAmt() {
        DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
        String fxquote = (String) this.getModel().getValue("fxquote_c");
        BigDecimal spotRate = (BigDecimal) this.getModel().getValue("spotrate_c");
        BigDecimal payAmount = (BigDecimal) this.getModel().getValue("cfpayamount");
        // With a settle currency, a quote pair and a rate present, the pair reads BASE/TERM;
        // otherwise the pay amount passes through unconverted.
        if (EmptyUtil.isNoEmpty(settleCurrency) && EmptyUtil.isNoEmpty(fxquote) && EmptyUtil.isNoEmpty(spotRate)) {
            // Example with fxquote_c "USD/CNY" and rate 7: settling in USD divides 700 into
            // 100.000000 (6 decimals, half-up); settling in CNY multiplies 100 into 700,
            // unrounded.
            if (settleCurrency.getString("number").equals(fxquote.split("/")[0])) {    //结算币种==前面
//                当结算币种为基础币 取反 然后除
                this.getModel().setValue("settleamount", payAmount.divide(spotRate, 6, RoundingMode.HALF_UP));
            } else {
                this.getModel().setValue("settleamount", payAmount.multiply(spotRate));
            }
        } else {
            this.getModel().setValue("settleamount", payAmount);
        }
    }


    /**
     * 结算币种变更事件
     */
    private void settleCurrencyChangeEvt() {
        String srcEntityType = this.getSrcEntityType();
        // 获取合约币种
        DynamicObject tradeCurrency = (DynamicObject) this.getModel().getValue("buycurrency_init");
        // 获取结算币种
        DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
        // Only a forward rate agreement whose trade and settle currencies are both set and differ
        // looks up a quote, e.g. settle USD against trade CNY asks for "USD/CNY"; any other case
        // resets the pair and sets the rate to zero.
        if ("tm_forwrateagree".equals(srcEntityType) && !EmptyUtil.isAnyoneEmpty(tradeCurrency, settleCurrency)
                && !tradeCurrency.getPkValue().equals(settleCurrency.getPkValue())) {
            this.setFxquote(settleCurrency.getString("number"), tradeCurrency.getString("number"));
        } else {
            this.getModel().setValue("fxquote_c", null);
            this.getModel().setValue("spotrate_c", Constants.ZERO);
        }
    }

    private void setFxquote(String basecurrency, String termcurrency) {
        // The trade bill is expected to be set; its price rule is reloaded from md_pricerule by id
        // to reach its forexquote reference.
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
        DynamicObject priceRule = tradeBill.getDynamicObject("pricerule");
        DynamicObject forexquote = EmptyUtil.isEmpty(priceRule) ? null
                : TcDataServiceHelper.loadSingle(priceRule.getLong("id"), "md_pricerule").getDynamicObject("forexquote");
        // Any missing price rule, quote source, currency or business date leaves fxquote_c and
        // spotrate_c untouched.
        if (EmptyUtil.isEmpty(priceRule) || EmptyUtil.isEmpty(forexquote) || EmptyUtil.isEmpty(basecurrency)
                || EmptyUtil.isEmpty(termcurrency) || EmptyUtil.isEmpty(bizDate)) {
            return;
        }
        ForexQuoteInfo forexQuote = new ForexQuoteInfo();
        forexQuote.setFxquote(basecurrency + "/" + termcurrency);
        // The stored pair, not the requested one, is what calSettleAmt later splits, so its
        // direction decides divide versus multiply.
        ForexQuoteInfo forexQuoteInfo = MarketDataServiceHelper.querySpotForexQuote(this.getView(), forexquote.getLong("id"), forexQuote);
        if (EmptyUtil.isNoEmpty(forexQuoteInfo)) {
            String fxquote = forexQuoteInfo.getFxquote();
            BigDecimal middleprice = forexQuoteInfo.getMiddleprice();
            this.getModel().setValue("fxquote_c", fxquote);
            this.getModel().setValue("spotrate_c", middleprice);
        } else {
            // With no quote found the rate becomes null, unlike the zero written by
            // settleCurrencyChangeEvt.
            this.getModel().setValue("fxquote_c", null);
            this.getModel().setValue("spotrate_c", null);
        }
    }

    /**
     * 生成流水新增现金流
     *
     * @param cashflow 原单据现金流
     */
    protected void addCashFlow(DynamicObject cashflow) {
        // Only type, pay date, currency and amount are copied into the new row at the returned
        // index; paid state is not.
        int index = this.getModel().createNewEntryRow("cashflow");
        this.getModel().setValue("cftype", cashflow.get("cftype"), index);
        this.getModel().setValue("cfpaydate", cashflow.get("cfpaydate"), index);
        this.getModel().setValue("cfcurrency", cashflow.get("cfcurrency"), index);
        this.getModel().setValue("cfpayamount", cashflow.get("cfpayamount"), index);
    }

    /**
     * 结构存款平仓
     */
    protected void structDeposit_load() {
        //源交易单
        DynamicObject sourceTradeBill = BusinessDataServiceHelper.loadSingle(
                ((DynamicObject) getModel().getValue("tradebill")).getPkValue(),
                "tm_structdeposit");
        // The structured deposit's rate-config business bill supplies the redeem day and contract
        // rate used below.
        DynamicObject rateCfgInfo = this.getRateCfgInfo(sourceTradeBill);
        //获取现金流
        DynamicObject[] cashFlows = TcDataServiceHelper.load("tm_cashflow", "billno,cfpayamount,cfpaydate,cfratefixdate",
                new QFilter[]{new QFilter("billid", "=", sourceTradeBill.getPkValue())});
        // get throws a business exception naming the number if the source has no cash flow "2";
        // its amount fills the interest row.
        DynamicObject cashFlow2 = get(cashFlows, "2");// 取编号为2的现金流
        //判断币种
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo((Long) ((DynamicObject) sourceTradeBill.get("org")).getPkValue());
        Long localCurrencyId = result.get("baseCurrencyID");
        // The accounting org's base currency is compared by id value; a match hides the local
        // profit-or-loss fields and skips the quote lookup.
        boolean isSameCurrency = (sourceTradeBill.getDynamicObject("currency").getLong("id") == localCurrencyId);
        DynamicObject row2 = structDeposit_dealControls(sourceTradeBill, rateCfgInfo, isSameCurrency, cashFlow2);
        //平仓类型、平仓期限（业务日期 - 赎回日期）
        getModel().setValue("structtype", sourceTradeBill.get("structtype"));
        // Without a redeem day the source term is kept; otherwise the term runs from the source
        // business date to the redeem day.
        getModel().setValue("term",
                EmptyUtil.isEmpty(rateCfgInfo.getDate("redeemday")) ?
                        sourceTradeBill.get("term")
                        : DateUtils.getDiffYMD(sourceTradeBill.getDate("bizdate"), rateCfgInfo.getDate("redeemday")));
        // Defaults are written only on a new bill, in this order: the interest amount goes onto
        // row 2 before calcSettlementAmount reads both rows, and plcurrency and basecurrency are
        // set before setValue_rate_fxQuote reads them.
        if (OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
            getModel().setValue("bizdate", cashFlow2.get("cfpaydate"));
            getModel().setValue("redeemday", rateCfgInfo.getDate("redeemday"));
            row2.set("bizamt_detail", cashFlow2.get("cfpayamount"));// 平仓结果分录：利息行金额
            getModel().setValue("plsettledate", cashFlow2.get("cfpaydate"));
            getModel().setValue("settlecurrency", sourceTradeBill.get("currency"));
            calcSettlementAmount();
            //本位币盈亏金额
            getModel().setValue("plcurrency", sourceTradeBill.get("currency"));
            getModel().setValue("basecurrency", BusinessDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency"));
            if (!isSameCurrency) {
                this.setValue_rate_fxQuote(sourceTradeBill, (DynamicObject) this.getModel().getValue("basecurrency"));
                this.calFloatPlLocalAmt();
            }
            //现金流默认记账币
            getModel().setValue("reccurrency", sourceTradeBill.get("currency"));
        } else {
            // Saved bills restore the interest amount from restamt2, which calcSettlementAmount
            // keeps in step with row 2.
            row2.set("bizamt_detail", getModel().getValue("restamt2"));
        }
        getView().setVisible(EmptyUtil.isNoEmpty(getModel().getValue("redeemday")), "redeemday");
        // Clearing the changed flag keeps the values written during loading from marking the bill
        // as edited.
        getModel().setDataChanged(false);
    }

    /**
     * Limits the close-out date to lie between the rate-fixing date of cash flow 2's first
     * sub-entry and the deposit's settle date, makes plsettledate and plamt required, then
     * rebuilds the card and result entry and returns the interest row.
     */
    private DynamicObject structDeposit_dealControls(
            DynamicObject sourceTradeBill,
            DynamicObject rateCfgInfo,
            boolean isSameCurrency,
            DynamicObject cashFlow2) {
        // 设置平仓日期 的 控件信息
        ((DateEdit) getView().getControl("bizdate")).setMinDate(
                cashFlow2.getDynamicObjectCollection("entrys").get(0).getDate("cfratefixdate"));
        // 最大 — 结构存款结束日期
        ((DateEdit) getView().getControl("bizdate")).setMaxDate(
                sourceTradeBill.getDate("settledate"));
        //本位币盈亏金额
        this.getView().setVisible(!isSameCurrency,
                "basefq", "baseexrate", "baseplamt");
        //必录
        TcViewInputHelper.registerMustInput(this.getView(),
                true, "plsettledate", "plamt");
        //合约卡片
        structDeposit_buildCard(sourceTradeBill, rateCfgInfo);
        // 构建平仓结果分录
        return structDeposit_buildEntry(sourceTradeBill);
    }

    /**
     * Rebuilds entrydetail with exactly two rows: index 0 is principal carrying the deposit
     * amount, index 1 is interest with only its currency; calcSettlementAmount reads them by these
     * positions.
     */
    private DynamicObject structDeposit_buildEntry(DynamicObject sourceTradeBill) {
        //平仓结果
        this.getModel().deleteEntryData("entrydetail");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entrydetail");
        DynamicObject row1 = entryEntity.addNew();
        DynamicObject row2 = entryEntity.addNew();
        row1.set("rateorprincipal", "principal");
        row1.set("currency_detail", sourceTradeBill.get("currency"));
        row1.set("bizamt_detail", sourceTradeBill.get("amount"));

        row2.set("rateorprincipal", "rate");
        row2.set("currency_detail", sourceTradeBill.get("currency"));
        return row2;
    }

    /**
     * Rebuilds entrybiz as one original-contract card holding the deposit's settle date, the
     * rate-config rate, the deposit amount and its currency.
     */
    private void structDeposit_buildCard(DynamicObject sourceTradeBill, DynamicObject rateCfgInfo) {
        getModel().deleteEntryData("entrybiz");
        DynamicObjectCollection lifeCycleCards = getModel().getEntryEntity("entrybiz");
        DynamicObject lifeCycleCard;
        // 原合约
        lifeCycleCard = lifeCycleCards.addNew();
        lifeCycleCard.set("title_biz", ResManager.loadKDString("原合约",
                "PayBizBillEdit_0", "tmc-tm-formplugin"));
        lifeCycleCard.set("date_biz", sourceTradeBill.get("settledate"));// 结算日期
        lifeCycleCard.set("exrate_biz", rateCfgInfo.get("rate"));// 结算价格
        lifeCycleCard.set("restamt_biz", sourceTradeBill.get("amount"));// 结算金额
        lifeCycleCard.set("currency_biz", sourceTradeBill.get("currency"));// 币种

        // 选中原合约卡片
        ((CardEntry) this.getView().getControl("entrybiz")).selectCard(0);
    }

    private void setValue_rate_fxQuote(DynamicObject sourceTradeBill, DynamicObject baseCurrency) {
        DynamicObject priceRule = sourceTradeBill.getDynamicObject("pricerule");
        // Without a price rule or quote source, baseexrate and basefq stay unset, and
        // calFloatPlLocalAmt then returns early on the empty basefq.
        if (EmptyUtil.isEmpty(priceRule)) {
            return;
        }
        DynamicObject forexQuote = priceRule.getDynamicObject("forexquote");
        if (EmptyUtil.isEmpty(forexQuote)) {
            return;
        }
        DynamicObject currency_pl = (DynamicObject) getModel().getValue("plcurrency");
        // The requested pair is profit-or-loss currency over base currency, e.g. "USD/CNY", quoted
        // on the bill's business date.
        String fxQuote = currency_pl.get("number") + "/" + baseCurrency.get("number");
        Date bizDate = (Date) getModel().getValue("bizdate");
        ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(forexQuote.getLong("id"), fxQuote, bizDate, null);

        // 盈亏币种在报价左侧时取买入价，否则取卖出价
        BigDecimal exRate;
        // The side is taken from the returned pair, so a quote stored the other way round switches
        // from buy price to sell price.
        if (currency_pl.getString("number").equals(fqInfo.getFxquote().split("/")[0])) {
            exRate = fqInfo.getBuyPrice();
        } else {
            exRate = fqInfo.getSellPrice();
        }

        getModel().setValue("baseexrate", exRate);
        // basefq is written without raising a property change, so only the baseexrate write above
        // recomputes baseplamt.
        TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "basefq", fqInfo.getFxquote());// 本币报价
    }

    private void calFloatPlLocalAmt() {
        DynamicObject currency_pl = (DynamicObject) getModel().getValue("plcurrency");
        if (currency_pl == null)
            return;
        BigDecimal rate = (BigDecimal) getModel().getValue("baseexrate");
        BigDecimal plAmt = (BigDecimal) getModel().getValue("plamt");
        String fxQuote = (String) getModel().getValue("basefq");
        if (EmptyUtil.isEmpty(fxQuote))
            return;
        BigDecimal plLocalAmt;
        // Example with basefq "USD/CNY", plcurrency USD, plamt 10 and rate 7: 10 × 7 = 70; were
        // the pair "CNY/USD", 10 ÷ 7 to 10 decimals, half-up.
        if (currency_pl.getString("number").equals(fxQuote.split("/")[0])) {
            plLocalAmt = plAmt.multiply(rate);
        } else if (BigDecimal.ZERO.compareTo(rate) == 0) {
            plLocalAmt = BigDecimal.ZERO;
        } else {
            plLocalAmt = plAmt.divide(rate, 10, RoundingMode.HALF_UP);
        }
        getModel().setValue("baseplamt", plLocalAmt);
    }

    private DynamicObject getRateCfgInfo(DynamicObject sourceTradeBill) {
        //从业务单中获取结算日期、赎回日期、结算价格
        QFilter rateCfgFilter = new QFilter("tradebill", "=", sourceTradeBill.getPkValue())
                .and(new QFilter("operate", "=", "ratecfg"));
        // Selects the trade's business bills with operation "ratecfg"; at least one must exist,
        // and the first returned is used.
        DynamicObject[] result = TcDataServiceHelper.load("tm_businessbill", "plsettledate,redeemday,rate",
                new QFilter[]{rateCfgFilter});
        return result[0];
    }

    private void calcSettlementAmount() {
        // Expects the two rows built by structDeposit_buildEntry; with principal 10000 and
        // interest 150, settleamount is 10150 while plamt and restamt2 are 150.
        DynamicObject row1 = this.getModel().getEntryEntity("entrydetail").get(0);
        DynamicObject row2 = this.getModel().getEntryEntity("entrydetail").get(1);
        //结算金额：本金分录(分录1）的平仓金额 + 利息分录(分录2）的平仓金额
        this.getModel().setValue("settleamount", row1.getBigDecimal("bizamt_detail").add(row2.getBigDecimal("bizamt_detail")));
        //盈亏金额：分录2的金额
        getModel().setValue("plamt", row2.get("bizamt_detail"));
        getModel().setValue("restamt2", row2.get("bizamt_detail"));
    }

    /**
     * Linear search on the cash-flow number as a string; the first match wins.
     */
    private DynamicObject get(DynamicObject[] cashFlows, String billNo) {
        for (DynamicObject cashFlow : cashFlows) {
            if (billNo.equals(cashFlow.get("billno"))) {
                return cashFlow;
            }
        }
        throw new KDBizException(ResManager.loadKDString("对应编号的现金流数据不存在：%s", "PayBizBillEdit_1", "tmc-tm-formplugin", new Object[]{billNo}));
    }

}
