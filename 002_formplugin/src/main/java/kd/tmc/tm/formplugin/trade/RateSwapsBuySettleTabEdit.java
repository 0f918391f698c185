/*
 * Drives the settlement tab of a swap trade bill, and does so only when the swap type is currency
 * and the initial principal is actually exchanged. Opening the tab fills in defaults and rebuilds
 * a two-row settlement cashflow from the pay and receive principals. Field changes feed a chain: a
 * pricing rule's forex quote gives the spot rate, the spot rate and the principals give the
 * profit/loss amount in the chosen currency, and that amount with a base exchange rate gives the
 * base-currency amount. Lookup filters limit bank accounts and the profit/loss currency, and
 * visibility and enabled states follow binding, audit and settle operations.
 */
package kd.tmc.tm.formplugin.trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.tbp.common.helper.TcViewInputHelper;
import kd.tmc.tbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.tbp.common.info.ForexQuoteInfo;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tbp.formplugin.edit.AbstractBillEdit;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.TcAccountHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName: RateSwapsBuySettleTabEdit
 * @Description: 利率互换交易-交割页签
 */
public class RateSwapsBuySettleTabEdit extends AbstractBillEdit implements BeforeF7SelectListener, TabSelectListener {
    @Override
    public void registerListener(EventObject e) {
        // The parent registration runs first so this plugin only adds listeners. Each control is
        // null-checked because a form layout may leave any of these fields or the tab container
        // out.
        super.registerListener(e);
        BasedataEdit payBankAcct = this.getView().getControl("paybankacct");
        if (EmptyUtil.isNoEmpty(payBankAcct)) {
            payBankAcct.addBeforeF7SelectListener(this);
        }
        BasedataEdit recBankAcct = this.getView().getControl("recbankacct");
        if (EmptyUtil.isNoEmpty(recBankAcct)) {
            recBankAcct.addBeforeF7SelectListener(this);

        }
        BasedataEdit settleCurrency = this.getView().getControl("plcurrency");
        if(EmptyUtil.isNoEmpty(settleCurrency)){
            settleCurrency.addBeforeF7SelectListener(this);
        }
        Tab tabap = this.getView().getControl("tabap");
        if(tabap != null) {
            tabap.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // Defaults are filled only when the settlement tab is the one selected; selecting other
        // tabs of the same container does nothing here.
        if(e.getTabKey().equals("tabsettle")) {
            // The dirty flag is taken before any defaults are written so it can be put back
            // afterwards. Merely opening the tab on an unchanged bill then does not mark it as
            // modified.
            boolean isChanged = this.getModel().getDataChanged();
            // An empty settlement date defaults to the trade start date, and it must be set before
            // createSettleCashflow, which does nothing without a date.
            if(EmptyUtil.isEmpty(getModel().getValue("buysettledate"))) {
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buysettledate", getModel().getValue("startdate"));
            }
            createSettleCashflow();
            // The profit/loss currency must be set before setSpotRate, because setSpotRate reads
            // it to choose between the sell and buy price. initBasePlInfo then uses the result.
            if(EmptyUtil.isEmpty(getModel().getValue("plcurrency"))) {
                getModel().setValue("plcurrency", getModel().getValue("reccurrency"));
                setSpotRate();
                initBasePlInfo();
            }
            if(!isChanged) {
                this.getModel().setDataChanged(false);
            }
            //注册交割环节的结算类型必录
            TcViewInputHelper.registerMustInput(this.getView(), true, "paysettletype", "recsettletype");
        }
    }

    /**
     * Converts the receive-side principal into the profit/loss currency when that is the pay
     * currency, otherwise converts the pay-side principal, and stores their sum as plamt. Nothing
     * is written unless the spot rate, both currencies and both principals are present. Example
     * with fxquote "USD/CNY", spot 7, pay 100 USD and receive 700 CNY: if the P&L currency is USD,
     * 700 / 7 = 100 and plamt = 200; if it is CNY, 100 * 7 = 700 and plamt = 1400.
     */
    private void setPlAmt(){
        BigDecimal amtPay = (BigDecimal)getModel().getValue("initexamount");
        BigDecimal amtRec = (BigDecimal)getModel().getValue("recinitexamount");
        DynamicObject plCurrency = (DynamicObject)getModel().getValue("plcurrency");
        DynamicObject payCurrency = (DynamicObject)getModel().getValue("currency");
        String fxquote = (String)getModel().getValue("fxquote");
        BigDecimal spotrate = (BigDecimal)getModel().getValue("spotrate");
        if(!EmptyUtil.isAnyoneEmpty(spotrate, plCurrency, payCurrency, amtPay, amtRec)){
            // When the P&L currency differs from the pay currency it is treated as the receive
            // currency; the plcurrency lookup filter limits choices to these two.
            if(plCurrency.getLong("id") == payCurrency.getLong("id")){
                // The first code of the quote pair is its base currency. When the target currency
                // is that base, dividing by the rate converts into it, and otherwise multiplying
                // does. Divisions keep 10 decimal places with HALF_UP rounding.
                if(plCurrency.getString("number").equals(fxquote.split("/")[0])){
                    amtRec = amtRec.divide(spotrate, 10, RoundingMode.HALF_UP);
                }else{
                    amtRec = amtRec.multiply(spotrate);
                }
            }else {
                if(plCurrency.getString("number").equals(fxquote.split("/")[0])){
                    amtPay = amtPay.divide(spotrate, 10, RoundingMode.HALF_UP);
                }else{
                    amtPay = amtPay.multiply(spotrate);
                }
            }
            getModel().setValue("plamt", amtRec.add(amtPay));
        }
    }

    /**
     * The base-currency fields are only shown when both currencies are known and the P&L currency
     * differs from the accounting base currency; in every other case they are hidden.
     */
    private void setVisiblePlInfo(){
        DynamicObject plCurrency = (DynamicObject)getModel().getValue("plcurrency");
        DynamicObject baseCurrency = (DynamicObject)getModel().getValue("basecurrency");
        if(!EmptyUtil.isAnyoneEmpty(plCurrency, baseCurrency)){
            boolean isShow = plCurrency.getLong("id") != baseCurrency.getLong("id");
            this.getView().setVisible(isShow, "basefq", "baseexrate", "baseplamt");
        }else{
            this.getView().setVisible(false, "basefq", "baseexrate", "baseplamt");
        }
    }

    /**
     * Looks up a quote for the base/P&L currency pair from the pricing rule's forex quote source,
     * dated by settledate, and derives the base exchange rate and base P&L amount. The base fields
     * are cleared when either currency is missing, when the two are the same, or when there is no
     * pricing rule. A rule without a forex quote only shows an error and leaves the fields as they
     * were.
     */
    private void initBasePlInfo(){
        DynamicObject plCurrency = (DynamicObject)getModel().getValue("plcurrency");
        DynamicObject baseCurrency = (DynamicObject)getModel().getValue("basecurrency");
        if(!EmptyUtil.isAnyoneEmpty(plCurrency, baseCurrency)){
            if(plCurrency.getLong("id") != baseCurrency.getLong("id")){
                DynamicObject priceRule = (DynamicObject)getModel().getValue("pricerule");
                if(EmptyUtil.isEmpty(priceRule)) {
                    getModel().setValue("basefq", null);
                    getModel().setValue("baseexrate", null);
                    getModel().setValue("baseplamt", null);
                    return;
                }
                if(EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))){
                    this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价", "PriceRuleWithoutFX", "tmc-tm-formplugin"));
                    return;
                }
                String pair = baseCurrency.getString("number") + "/" + plCurrency.getString("number");
                Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
                Date bizdate = (Date) this.getModel().getValue("settledate");
                // The returned quote string may list either currency first, so the code below
                // tests which side the P&L currency is on rather than trusting the requested pair
                // order.
                ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, bizdate, null);
                getModel().setValue("basefq", fqInfo.getFxquote());

                BigDecimal amt_pl = (BigDecimal)this.getModel().getValue("plamt");
                BigDecimal baseExrate, baseAmt;
                // Example: quote "USD/CNY", P&L currency USD, buy price 7.1, plamt 200 gives
                // baseexrate 7.1 and baseplamt 1420. With P&L currency CNY the sell price is used
                // instead and plamt is divided by it.
                if(plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])){
                    baseExrate =  fqInfo.getBuyPrice();
                    baseAmt = amt_pl.multiply(baseExrate);
                }else{
                    baseExrate = fqInfo.getSellPrice();
                    baseAmt = amt_pl.divide(baseExrate, 10, RoundingMode.HALF_UP);
                }
                // Rate and amount go through TcViewInputHelper rather than plain setValue, unlike
                // basefq above.
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseexrate", baseExrate);
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseplamt", baseAmt);

            }else{
                getModel().setValue("basefq", null);
                getModel().setValue("baseexrate", null);
                getModel().setValue("baseplamt", null);
            }
        }
        else{
            this.getModel().setValue("basefq", null);
            this.getModel().setValue("baseexrate", null);
            this.getModel().setValue("baseplamt", null);
        }
    }

    /**
     * Reads the forex quote for the pay/receive currency pair with no date and stores the quote
     * string and the spot rate. The sell price is taken when the P&L currency is the quote's first
     * currency, and otherwise the buy price, including when no P&L currency is set. Nothing
     * changes if the pay currency, receive currency or pricing rule is missing.
     */
    private void setSpotRate(){
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        DynamicObject recCurrency = (DynamicObject)getModel().getValue("reccurrency");
        DynamicObject priceRule = (DynamicObject)getModel().getValue("pricerule");
        if(!EmptyUtil.isAnyoneEmpty(currency, recCurrency, priceRule)){
            if(EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))){
                this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价", "PriceRuleWithoutFX", "tmc-tm-formplugin"));
                return;
            }
            Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
            String pair = currency.getString("number") + "/" + recCurrency.getString("number");
            ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, null, null);
            getModel().setValue("fxquote", fqInfo.getFxquote());
            DynamicObject plCurrency = (DynamicObject)this.getModel().getValue("plcurrency");
            BigDecimal spotrate;
            if(plCurrency != null && plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])){
                spotrate =  fqInfo.getSellPrice();
            }else{
                spotrate = fqInfo.getBuyPrice();
            }

            getModel().setValue("spotrate", spotrate);
        }

    }

    /**
     * Recomputes the base P&L amount from the stored rate and quote string with the same
     * base-currency rule as initBasePlInfo, and does not fetch a new quote. It clears baseplamt
     * when the currency, rate or quote string is missing.
     */
    private void setBasePlAmt() {
        DynamicObject plCurrency = (DynamicObject)getModel().getValue("plcurrency");
        BigDecimal baseExrate = (BigDecimal)getModel().getValue("baseexrate");
        String basefq = (String) getModel().getValue("basefq");
        if(EmptyUtil.isAnyoneEmpty(plCurrency, baseExrate, basefq)){
            getModel().setValue("baseplamt", null);
        }else {
            BigDecimal amt_pl = (BigDecimal)this.getModel().getValue("plamt");
            BigDecimal baseAmt;
            if(plCurrency.getString("number").equals(basefq.split("/")[0])) {
                baseAmt = amt_pl.multiply(baseExrate);
            } else {
                baseAmt = amt_pl.divide(baseExrate, 10, RoundingMode.HALF_UP);
            }
            getModel().setValue("baseplamt", baseAmt);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The pay-side account list is filtered by the receive currency and the pay settlement
        // type. The receive-side list further down uses the pay currency and the receive
        // settlement type.
        if("paybankacct".equals(event.getProperty().getName())){
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(this.getBankAcctFilter("reccurrency", "paysettletype"));
        }
        if("recbankacct".equals(event.getProperty().getName())){
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(this.getBankAcctFilter("currency", "recsettletype"));
        }
        // The P&L currency may only be one of the two swap currencies. The lookup stays unfiltered
        // until both are chosen.
        if("plcurrency".equals(event.getProperty().getName())){
            DynamicObject currency= (DynamicObject)getModel().getValue("currency");
            DynamicObject recCurrency = (DynamicObject) getModel().getValue("reccurrency");
            if(EmptyUtil.isNoEmpty(currency) && EmptyUtil.isNoEmpty(recCurrency)){
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                QFilter qFilter = new QFilter("id", "=", currency.getPkValue());
                qFilter.or("id", "=", recCurrency.getPkValue());
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    /**
     * Builds the account filter: accounts of the bill's organisation in normal status, matching
     * the given currency when one is set, and excluding finorgtype "1". When a settlement type is
     * set, accounts with that type or with none are allowed. The org field must be filled, since
     * its id is read without a check.
     */
    private QFilter getBankAcctFilter(String curyName, String settleType) {
        QFilter qFilter = TcAccountHelper.getAccountBankFilterByOrg(((DynamicObject) getModel().getValue("org")).getLong("id"));
        // 只能选择使用状态为可用的银行账号
        qFilter.and(new QFilter("acctstatus","=", "normal"));
        DynamicObject currency = (DynamicObject) getModel().getValue(curyName);
        if(currency != null) {
            qFilter = qFilter.and(new QFilter("currency.fbasedataid","=", currency.getPkValue()));
        }
        qFilter = qFilter.and(new QFilter("finorgtype","!=", "1"));
        //按结算类型过滤，未设置结算类型的账号也可选
        DynamicObject settletype = getModel().getDataEntity().getDynamicObject(settleType);
        if (settletype != null) {
            QFilter qFilter1 = new QFilter("settlementtype.fbasedataid.id", "=", settletype.getPkValue());
            QFilter qFilter2 = new QFilter("settlementtype.fbasedataid.id", "is null", null);
            qFilter = qFilter.and(qFilter1.or(qFilter2));
        }
        return qFilter;
    }

    /**
     * The parent handler always runs. The cases below are skipped for any bill that is not a
     * currency swap with actual principal exchange, so derived settlement fields are not
     * maintained for other trades.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty(). getName();
        String swapType = (String) this.getModel().getValue("rateswaptype");
        String initPriExType = (String) this.getModel().getValue("initpriextype");
        if(!SwapTypeEnum.currency.getValue().equals(swapType) || !SwapExchangeType.Actual.getValue().equals(initPriExType)){
            return;
        }
        switch (propName) {
            case "paybankacct":
                DynamicObject payBankAcct = (DynamicObject)this.getModel().getValue("paybankacct");
                // The bank is copied from the selected account only when an account is present;
                // clearing the account leaves the bank field unchanged.
                if(EmptyUtil.isNoEmpty(payBankAcct)){
                    this.getModel().setValue("paybank", payBankAcct.getDynamicObject("bank").getLong("id"));
                }
                break;
            case "recbankacct":
                DynamicObject recBankAcct = (DynamicObject) this.getModel().getValue("recbankacct");
                if (EmptyUtil.isNoEmpty(recBankAcct)) {
                    this.getModel().setValue("recbank", recBankAcct.getDynamicObject("bank").getLong("id"));
                }
                break;
            case "buysettledate":
                createSettleCashflow();
                break;
            case "startdate":
                // A new start date always overwrites the settlement date, even one the user
                // entered.
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buysettledate", getModel().getValue("startdate"));
                break;
            case "pricerule":
                setSpotRate();
                initBasePlInfo();
                break;
            case "plcurrency":
                setSpotRate();
                initBasePlInfo();
                setVisiblePlInfo();
                break;
            // These cases form a chain: the spot rate or either principal recomputes plamt, and
            // plamt or the base rate recomputes baseplamt.
            case "spotrate":
            case "initexamount":
            case "recinitexamount":
                setPlAmt();
                break;
            case "plamt":
            case "baseexrate":
                setBasePlAmt();
                break;
            case "currency":
                setSpotRate();
                break;
            case "reccurrency":
                // The P&L currency follows the receive currency, and that change goes through the
                // plcurrency case when the model raises change events for it.
                getModel().setValue("plcurrency", getModel().getValue("reccurrency"));
                break;
            // A new counterparty invalidates both sides' settlement types, own accounts and banks,
            // and the counterparty's accounts and banks, so all of them are cleared.
            case "counterparty":
                getModel().setValue("paysettletype", null);
                getModel().setValue("paybankacct", null);
                getModel().setValue("paybank", null);
                getModel().setValue("opppaybankacct", null);
                getModel().setValue("opppaybank", null);
                getModel().setValue("recsettletype", null);
                getModel().setValue("recbankacct", null);
                getModel().setValue("recbank", null);
                getModel().setValue("opprecbankacct", null);
                getModel().setValue("opprecbank", null);
                break;
            // An account chosen under the previous settlement type may not pass the new type's
            // filter, so the account and its bank are cleared.
            case "paysettletype":
                getModel().setValue("paybankacct", null);
                getModel().setValue("paybank", null);
                break;
            case "recsettletype":
                getModel().setValue("recbankacct", null);
                getModel().setValue("recbank", null);
                break;
            default:
                break;
        }
    }


    /**
     * Rebuilds the settlement cashflow entry from scratch, so repeated calls never add rows. Row 0
     * holds the paid principal in the pay currency and row 1 the received principal in the receive
     * currency, both on the settlement date. Without a settlement date the existing rows are left
     * as they are.
     */
    private void createSettleCashflow() {
        Date buysettledate = (Date) getModel().getValue("buysettledate");
        if (EmptyUtil.isEmpty(buysettledate)) {
            return;
        }
        getModel().deleteEntryData("settlecashflow");
        getModel().batchCreateNewEntryRow("settlecashflow", 2);
        //给付-本金
        getModel().setValue("cftype_settle", CashFlowTypeEnum.capital.getValue(), 0);
        getModel().setValue("cfpaydate_settle", buysettledate, 0);
        getModel().setValue("cfcurrency_settle", getModel().getValue("currency"), 0);
        getModel().setValue("cfpayamount_settle", getModel().getValue("initexamount"), 0);
        //收取-本金
        getModel().setValue("cftype_settle", CashFlowTypeEnum.capital.getValue(), 1);
        getModel().setValue("cfpaydate_settle", buysettledate, 1);
        getModel().setValue("cfcurrency_settle", getModel().getValue("reccurrency"), 1);
        getModel().setValue("cfpayamount_settle", getModel().getValue("recinitexamount"), 1);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Tab visibility and base-field visibility are refreshed each time data is bound, since
        // both depend on values that differ per bill.
        super.afterBindData(e);
        setSettleVisible();
        setVisiblePlInfo();
        // 已交割时禁用交割页签下的交割信息
        this.getView().setEnable(!(Boolean) this.getModel().getValue("isbuysettle"), "paysettletype", "paybankacct", "opppaybankacct", "opppaybank", "buysettledate",
                "recsettletype", "recbankacct", "opprecbankacct", "opprecbank",
                "flexpay", "flexrec", "flexsettledetail", "fp_plinfo");
    }

    /**
     * Both the tab and its toolbar are shown only for currency swaps whose principal is actually
     * exchanged; every other combination hides them.
     */
    private void setSettleVisible(){
        String swapType = (String) this.getModel().getValue("rateswaptype");
        String initPriExType = (String) this.getModel().getValue("initpriextype");
        //非货币互换或本金不实际交换：不显示交割页签
        if(!SwapTypeEnum.currency.getValue().equals(swapType) || !SwapExchangeType.Actual.getValue().equals(initPriExType)){
            this.getView().setVisible(false, "tabsettle", "barsettle");
        }else {
            this.getView().setVisible(true, "tabsettle", "barsettle");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only new bills get a base currency, taken from the organisation's accounting info under
        // "baseCurrencyID". Existing bills keep the stored value.
        if(this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(((DynamicObject) this.getModel().getValue("org")).getLong("id"));
            Long localCurrencyId = result.get("baseCurrencyID");
            this.getModel().setValue("basecurrency", localCurrencyId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Each reaction below runs only when the operation result exists and reports success.
        // Audit re-evaluates tab visibility, settle locks the settlement panels, and unsettle
        // unlocks them.
        if (StringUtils.equals("audit", formOperate.getOperateKey())) {
            if(args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                setSettleVisible();
            }
        }
        if (StringUtils.equals("settle", formOperate.getOperateKey())) {
            if(args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                this.getView().setEnable(false, "flexpay", "flexrec", "flexsettledetail", "fp_plinfo");
            }
        }
        if (StringUtils.equals("unsettle", formOperate.getOperateKey())) {
            if(args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                this.getView().setEnable(true, "flexpay", "flexrec", "flexsettledetail", "fp_plinfo");
            }
        }
    }

}
