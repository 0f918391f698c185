/*
 * Drives the edit form of a business transaction bill that is linked to a source trade bill. It
 * decides which settlement sections (pay, receive, or both) apply and which currencies they use.
 * The decision depends on the trade bill's product type, the operation stored in "operate", and
 * the sign of the P/L or settlement amount. Binding hooks and field changes call setSettleInfo and
 * setTabSettleVisible. Selecting the settlement tab uses getSettlePanelVisible, which repeats the
 * same case split as two flags, to prefill a default settle type and bank account. Bank account
 * pickers are filtered by org, currency and settle type. Protected helpers convert P/L amounts
 * between the trade, P/L and base currencies from the current model values.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.tbp.common.enums.BillStatusEnum;
import kd.tmc.tbp.common.enums.ProductTypeEnum;
import kd.tmc.tbp.common.enums.TradeDirectionEnum;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.helper.TcViewInputHelper;
import kd.tmc.tbp.common.info.ForexQuoteInfo;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tbp.formplugin.edit.AbstractBillEdit;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.PlHelper;
import kd.tmc.tm.common.helper.SettleInfoHelper;
import kd.tmc.tm.common.helper.TcAccountHelper;

import org.apache.commons.lang3.StringUtils;

/**
* @Description 业务交易单
*/
public class BusinessBillEdit extends AbstractBillEdit implements BeforeF7SelectListener, TabSelectListener {

    /**
     * Handles the toolbar item BAR_UP_TRACE by opening the linked trade bill read-only in a new
     * main tab; other item keys are ignored here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Both the trade bill and its product type are needed, because the product type decides
        // which form id opens the trade bill; missing either only shows a 1.5 second tip.
        if (BAR_UP_TRACE.equals(evt.getItemKey())) {
            DynamicObject tradeBill = (DynamicObject) getModel().getValue("tradebill");
            DynamicObject protectType = (DynamicObject) getModel().getValue("protecttype");
            if (tradeBill == null || protectType == null) {
                getView().showTipNotification(ResManager.loadKDString("上查交易单，无数据。",
                        "BusinessBillEdit_0", "tmc-tm-formplugin"), 1500);
                return;
            }
            Object tradeId = tradeBill.getPkValue();
            // The product type primary key is assumed to be a Long and is turned into a string
            // because getEnumById is looked up by the id as text.
            Long protectTypeId = (Long) protectType.getPkValue();
            ProductTypeEnum productType = ProductTypeEnum.getEnumById(protectTypeId.toString());
            String tradeEntity = productType.getEntity();

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(tradeEntity);
            showParameter.setPkId(tradeId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(showParameter);
        }
    }

    /**
     * Attaches this class as F7 listener to both bank account fields and as tab listener to
     * "tabap". Each control is checked first so that layouts without it do not fail.
     */
    @Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit payBankAcct = getView().getControl("paybankacct");
		if (EmptyUtil.isNoEmpty(payBankAcct))
			payBankAcct.addBeforeF7SelectListener(this);
		BasedataEdit recBankAcct = getView().getControl("recbankacct");
		if (EmptyUtil.isNoEmpty(recBankAcct))
			recBankAcct.addBeforeF7SelectListener(this);
        Tab tabap = this.getView().getControl("tabap");
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
	}

    /**
     * Prefills default settlement data when the "tabsettle" tab is opened. It only acts on bills
     * that are new or still in SAVE status and that have a trade bill, since org and counterparty
     * for the config lookup come from that trade bill.
     */
    @Override
    public void tabSelected(TabSelectEvent e) {
        if (e.getTabKey().equals("tabsettle")) {
            String billStatus = (String) getModel().getValue("billstatus");
            //未关联交易单时无默认结算信息可带出
            if ((EmptyUtil.isEmpty(billStatus) || BillStatusEnum.SAVE.getValue().equals(billStatus))
                    && EmptyUtil.isNoEmpty(getModel().getValue("tradebill"))) {
                //根据业务场景判断收付方向，并带出默认结算信息
                Map<String,Boolean> result = getSettlePanelVisible();
                // The Boolean flags are unboxed in the if tests below; getSettlePanelVisible
                // always puts both keys, starting from true.
                Boolean isPay = result.get("isPay");
                Boolean isRec = result.get("isRec");

                DynamicObject paySettleType = (DynamicObject) getModel().getValue("paysettletype");
                DynamicObject payBankAcct = (DynamicObject) getModel().getValue("paybankacct");
                DynamicObject payCurrency = (DynamicObject) getModel().getValue("paycurrency");
                DynamicObject recSettleType = (DynamicObject) getModel().getValue("recsettletype");
                DynamicObject recBankAcct = (DynamicObject) getModel().getValue("recbankacct");
                DynamicObject recCurrency = (DynamicObject) getModel().getValue("reccurrency");
                DynamicObject tradeBill = (DynamicObject) getModel().getValue("tradebill");
                DynamicObject cp = tradeBill.getDynamicObject("counterparty");
                DynamicObject org = tradeBill.getDynamicObject("org");

                // Each side is filled only when its currency is known and both its settle type and
                // bank account are still empty, so values the user already entered are kept.
                if (isPay && isRec) {
                    if (EmptyUtil.isNoEmpty(payCurrency) && EmptyUtil.isEmpty(paySettleType) && EmptyUtil.isEmpty(payBankAcct)) {
                        //根据付款币别获取结算方式及付款银行账号
                        DynamicObject config = SettleInfoHelper.getSettleConfig(org, cp, payCurrency);
                        if (EmptyUtil.isNoEmpty(config)) {
                            // The settle type is written before the bank account on purpose.
                            // Setting "paysettletype" runs the propertyChanged branch that clears
                            // "paybankacct" and "paybank", so the reverse order would wipe the
                            // account just filled.
                            getModel().setValue("paysettletype", config.get("settletype"));
                            getModel().setValue("paybankacct", config.get("bankaccount"));
                            // The bank is set explicitly from the config's account; the
                            // "paybankacct" change handler also derives it, so both paths give the
                            // same bank.
                            getModel().setValue("paybank", config.getDynamicObject("bankaccount").get("bank"));
                        }
                    }
                    if (EmptyUtil.isNoEmpty(recCurrency)&&EmptyUtil.isEmpty(recSettleType) && EmptyUtil.isEmpty(recBankAcct)) {
                        DynamicObject config = SettleInfoHelper.getSettleConfig(org, cp, recCurrency);
                        if (EmptyUtil.isNoEmpty(config)) {
                            getModel().setValue("recsettletype", config.get("settletype"));
                            getModel().setValue("recbankacct", config.get("bankaccount"));
                            getModel().setValue("recbank", config.getDynamicObject("bankaccount").get("bank"));
                        }
                    }
                } else if (isPay) {
                    if (EmptyUtil.isNoEmpty(payCurrency) && EmptyUtil.isEmpty(paySettleType) && EmptyUtil.isEmpty(payBankAcct)) {
                        //根据付款币别获取结算方式及付款银行账号
                        DynamicObject config = SettleInfoHelper.getSettleConfig(org, cp, payCurrency);
                        if (EmptyUtil.isNoEmpty(config)) {
                            getModel().setValue("paysettletype", config.get("settletype"));
                            getModel().setValue("paybankacct", config.get("bankaccount"));
                            getModel().setValue("paybank", config.getDynamicObject("bankaccount").get("bank"));
                        }
                    }
                    getModel().setValue("recsettletype", null);
                    getModel().setValue("recbankacct", null);
                    getModel().setValue("recbank", null);
                    getModel().setValue("opprecbankacct", null);
                    getModel().setValue("opprecbank", null);
                } else if (isRec) {
                    if (EmptyUtil.isNoEmpty(recCurrency)&&EmptyUtil.isEmpty(recSettleType) && EmptyUtil.isEmpty(recBankAcct)) {
                        DynamicObject config = SettleInfoHelper.getSettleConfig(org, cp, recCurrency);
                        if (EmptyUtil.isNoEmpty(config)) {
                            getModel().setValue("recsettletype", config.get("settletype"));
                            getModel().setValue("recbankacct", config.get("bankaccount"));
                            getModel().setValue("recbank", config.getDynamicObject("bankaccount").get("bank"));
                        }
                    }
                    getModel().setValue("paysettletype", null);
                    getModel().setValue("paybankacct", null);
                    getModel().setValue("paybank", null);
                    getModel().setValue("opppaybankacct", null);
                    getModel().setValue("opppaybank", null);
                }else {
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
                }
            }
        }
    }

    /**
     * Keeps dependent fields in step. A bank account change drives its bank, amount or P/L
     * currency changes re-run setSettleInfo, the rate calculation method re-evaluates the
     * settlement tab, and a settle type change clears the matching account and bank.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            case "paybankacct":
                DynamicObject payBankAcct = (DynamicObject) getModel().getValue("paybankacct");
                if (EmptyUtil.isNoEmpty(payBankAcct)) {
                	// The bank field is written with the id of the account's bank; an account
                	// without a bank object would fail here.
                	getModel().setValue("paybank", payBankAcct.getDynamicObject("bank").getLong("id"));
                } else {
                	getModel().setValue("paybank", null);
                }
                break;
            case "recbankacct":
                DynamicObject recBankAcct = (DynamicObject) getModel().getValue("recbankacct");
                if (EmptyUtil.isNoEmpty(recBankAcct)) {
                	getModel().setValue("recbank", recBankAcct.getDynamicObject("bank").getLong("id"));
                } else {
                	getModel().setValue("recbank", null);
                }
                break;
            // plcurrency, plamt and settleamount all feed setSettleInfo, which picks pay or
            // receive by the sign of these amounts. Any of them changing can flip the visible
            // side.
            case "plcurrency":
            case "plamt":
            case "settleamount":
                setSettleInfo();
                break;
            case "exratecalmtd":
                setTabSettleVisible();
                break;
            // A new settle type can make the chosen account invalid under the settle type filter
            // in beforeF7Select, so the account and its bank are reset.
            case "paysettletype":
                getModel().setValue("paybankacct",null);
                getModel().setValue("paybank",null);
                break;
            case "recsettletype":
                getModel().setValue("recbankacct",null);
                getModel().setValue("recbank",null);
                break;
            default:
                break;
        }
    }

    /**
     * Restricts the bank account picker for both "paybankacct" and "recbankacct". The org's
     * accounts are limited to status "normal" with finorgtype not "1", and then narrowed by the
     * side's currency and settle type. The org field must be set, because its id is read without a
     * null check.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        QFilter qFilter = TcAccountHelper.getAccountBankFilterByOrg(((DynamicObject) getModel().getValue("org")).getLong("id"));
        qFilter.and(new QFilter("acctstatus", QCP.equals, "normal"));
        qFilter.and(new QFilter("finorgtype",QCP.not_equals,"1"));
        DynamicObject currency =null;
        DynamicObject settletype =null;
        // The property name selects which side's currency and settle type are used; for any other
        // property both stay null and only the base filter applies.
        if ("paybankacct".equals(event.getProperty().getName()))
        {
            currency = (DynamicObject) getModel().getValue("paycurrency");
            settletype = getModel().getDataEntity().getDynamicObject("paysettletype");
        }

        if("recbankacct".equals(event.getProperty().getName()))
        {
            currency = (DynamicObject) getModel().getValue("reccurrency");
            settletype = getModel().getDataEntity().getDynamicObject("recsettletype");
        }

        if(currency!=null)
        {
            // Currency is a multi-value base data field, so the match is on its fbasedataid. Only
            // accounts that hold the bill currency are offered.
            qFilter=qFilter.and(new QFilter("currency.fbasedataid",QCP.equals,currency.getPkValue()));
        }

        if(settletype!=null)
        {
            // Accounts either match the chosen settle type or have no settle type at all. For
            // example, with settle type Y, an account limited to Y and an unrestricted account
            // both appear, but an account limited to Z does not.
            QFilter qFilter1 = new QFilter("settlementtype.fbasedataid.id",QCP.equals,settletype.getPkValue());
            QFilter qFilter2 = new QFilter("settlementtype.fbasedataid.id",QCP.is_null,null);
            qFilter = qFilter.and(qFilter1.or(qFilter2));
        }
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

   
    /**
	  * 操作前处理
	  */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only entity operations get the variable. It passes the source trade bill's form id as
		// "srcEntityType" in the operation options, so the operation side can tell which trade
		// bill type it came from.
		if (args.getSource() instanceof EntityOperate) {
			EntityOperate operate = (EntityOperate)args.getSource();
			DynamicObject tradeBill = (DynamicObject)getModel().getValue("tradebill");
			if (EmptyUtil.isEmpty(tradeBill)) {
				return;
			}
			DynamicObject productType = tradeBill.getDynamicObject("protecttype"); 
			// Unlike itemClick, the enum is looked up by the product type's number rather than its
			// id; a number with no enum entry would fail on getEntity.
			String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
			operate.getOption().setVariableValue("srcEntityType", entityType);
		}
	}

	/**
	 * 绑定数据前执行
	 */
	@Override
	public void beforeBindData(EventObject e) {
		// Copies the product type from the trade bill onto this bill before binding, so itemClick
		// and the form can use it without going through the trade bill again.
		super.beforeBindData(e);
		DynamicObject tradeBill = (DynamicObject) getModel().getValue("tradebill");
		if (EmptyUtil.isEmpty(tradeBill)) {
			return;
		}
		getModel().setValue("protecttype", tradeBill.get("protecttype"));
		//加载数据后请勿改变单据状态
		getModel().setDataChanged(false);
	}

    /**
     * Sets the pay and receive currencies and which settlement panels show, based on product type
     * and operation. Deliveries move the actual currencies, while P/L-based operations go through
     * setSettleInfoByPl. The trade bill and its product type must be present, because the product
     * type is read without a further check.
     */
    private void setSettleInfo() {
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");//交易单
        if (EmptyUtil.isEmpty(tradebill)) {
            return;
        }
        DynamicObject protectType = tradebill.getDynamicObject("protecttype"); //产品类型
        String bizop = (String) getModel().getValue("operate");
        String dir = tradebill.getString("tradedirect");

        DynamicObject buyCurrency ;
        DynamicObject sellCurrency;
        // The buy and sell currencies are taken from the trader's view. For a buy trade,
        // "currency" is what is bought and "sellcurrency" is what is sold; for any other direction
        // the two are swapped. The bill then receives the buy currency and pays the sell currency.
        if(TradeDirectionEnum.buy.getValue().equals(dir)) {
            buyCurrency = tradebill.getDynamicObject("currency");
            sellCurrency = tradebill.getDynamicObject("sellcurrency");
        }else {
            buyCurrency = tradebill.getDynamicObject("sellcurrency");
            sellCurrency = tradebill.getDynamicObject("currency");
        }

        //即期外汇
        if (ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))) {
            // expiredey on a FOREXSPOT delivers the full amounts, so both panels show. flat
            // settles only the P/L difference, so the P/L sign picks one side.
            if (BizOperateEnum.expiredey.getValue().equals(bizop)) {
                getModel().setValue("reccurrency", buyCurrency);
                getModel().setValue("paycurrency", sellCurrency);
                getView().setVisible(true, "panelrec", "panelpay");
            }
            if (BizOperateEnum.flat.getValue().equals(bizop)) {
               setSettleInfoByPl();
            }
        }

        if(ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))){
            String deliveryWay = tradebill.getString("deliveryway");
            if (BizOperateEnum.expiredey.getValue().equals(bizop)) {
                // For FOREXFORWARD expiry, a deliverable trade exchanges both currencies. A
                // non_deliverable trade settles only the P/L, so it uses the P/L path.
                if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                    getModel().setValue("reccurrency", buyCurrency);
                    getModel().setValue("paycurrency", sellCurrency);
                    getView().setVisible(true, "panelrec", "panelpay");
                }
                if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
                    setSettleInfoByPl();
                }
            }
            if(BizOperateEnum.flat.getValue().equals(bizop)
                ||BizOperateEnum.defer.getValue().equals(bizop)
                ||BizOperateEnum.maudate.getValue().equals(bizop)){
                setSettleInfoByPl();
            }
            if(BizOperateEnum.bdelivery.getValue().equals(bizop)) {
                getModel().setValue("reccurrency", buyCurrency);
                getModel().setValue("paycurrency", sellCurrency);
                getView().setVisible(true, "panelrec", "panelpay");
            }
        }
        if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
            // FOREXSWAPS near-leg operations (_n) receive the buy currency and pay the sell
            // currency. The far-leg ones (_f) reverse this, because the far leg unwinds the
            // near-leg exchange.
            if (BizOperateEnum.expiredey_n.getValue().equals(bizop)
                    ||BizOperateEnum.bdelivery_n.getValue().equals(bizop)) {
                getModel().setValue("reccurrency", buyCurrency);
                getModel().setValue("paycurrency", sellCurrency);
                getView().setVisible(true, "panelrec", "panelpay");
            }

            if (BizOperateEnum.expiredey_f.getValue().equals(bizop)
                ||BizOperateEnum.bdelivery_f.getValue().equals(bizop)) {
                getModel().setValue("reccurrency", sellCurrency);
                getModel().setValue("paycurrency", buyCurrency);
                getView().setVisible(true, "panelrec", "panelpay");
            }

            if (BizOperateEnum.flat_f.getValue().equals(bizop)
                || BizOperateEnum.flat_n.getValue().equals(bizop)
                || BizOperateEnum.defer_f.getValue().equals(bizop)
                || BizOperateEnum.defer_n.getValue().equals(bizop)
                || BizOperateEnum.maudate_f.getValue().equals(bizop)
                || BizOperateEnum.maudate_n.getValue().equals(bizop)
                ) {
               setSettleInfoByPl();
            }
        }

        if (ProductTypeEnum.FOREXOPTION.getId().equals(protectType.getString("id"))) {
            if (BizOperateEnum.exercise.getValue().equals(bizop)) {
                setSettleInfoBySettleAmt();
            }
        }

        // SWAP interest payment. When both cash flows exist on a rate swap, only the net
        // settlement amount moves, and its sign picks the side. For example, 200 means receive,
        // -200 means pay, and 0 hides the whole settlement tab.
        if (ProductTypeEnum.SWAP.getId().equals(protectType.getString("id"))) {
            if(BizOperateEnum.interestpay.getValue().equals(bizop)){
                Long cashflow_pay = (Long)getModel().getValue("cashflow_pay");
                Long cashflow_rec = (Long)getModel().getValue("cashflow_rec");
                if(!EmptyUtil.isAnyoneEmpty(cashflow_pay,cashflow_rec)){
                    String rateswapType = tradebill.getString("rateswaptype");
                    if(SwapTypeEnum.rate.getValue().equals(rateswapType)){
                        BigDecimal settleAmt = (BigDecimal) getModel().getValue("settleamount");//结算金额
                        if(BigDecimal.ZERO.compareTo(settleAmt) < 0 ){
                            getModel().setValue("reccurrency", tradebill.getDynamicObject("reccurrency"));
                            getView().setVisible(true,"tabsettle","panelrec");
                            getView().setVisible(false,"panelpay");
                        }else if (BigDecimal.ZERO.compareTo(settleAmt) > 0){
                            getModel().setValue("paycurrency", tradebill.getDynamicObject("currency"));
                            getView().setVisible(true,"tabsettle","panelpay");
                            getView().setVisible(false,"panelrec");
                        }else {
                            getView().setVisible(false,"tabsettle");
                        }
                    }
                    // A currency swap pays and receives in different currencies, so both sides
                    // show regardless of the amount sign.
                    if (SwapTypeEnum.currency.getValue().equals(rateswapType)) {
                            getModel().setValue("reccurrency", tradebill.getDynamicObject("reccurrency"));
                            getModel().setValue("paycurrency", tradebill.getDynamicObject("currency"));
                            getView().setVisible(true,"tabsettle", "panelpay","panelrec");
                    }

                }else if(EmptyUtil.isNoEmpty(cashflow_pay)){
                    getModel().setValue("paycurrency", tradebill.getDynamicObject("currency"));
                    getView().setVisible(true,"tabsettle", "panelpay");
                    getView().setVisible(false,"panelrec");
                }else if(EmptyUtil.isNoEmpty(cashflow_rec)){
                    getModel().setValue("reccurrency", tradebill.getDynamicObject("reccurrency"));
                    getView().setVisible(true,"tabsettle", "panelrec");
                    getView().setVisible(false,"panelpay");
                }
            }
            // capitalpay only sets both currencies and leaves panel visibility as it was.
            if(BizOperateEnum.capitalpay.getValue().equals(bizop)){
                getModel().setValue("paycurrency",tradebill.getDynamicObject("currency"));
                getModel().setValue("reccurrency",tradebill.getDynamicObject("reccurrency"));
            }
        }

        if (ProductTypeEnum.FORWRATEAGREE.getId().equals(protectType.getString("id"))) {
            if(BizOperateEnum.interestpay.getValue().equals(bizop)){
                // The P/L currency comes from the trade bill's "tbo_plinfo" record; a trade bill
                // without such a record would fail on the next line.
                DynamicObject plInfo = TcDataServiceHelper.loadSingle("tbo_plinfo","plcurrency",
                        new QFilter[] { new QFilter("tradebill", QCP.equals, tradebill.getLong("id")) });
                getModel().setValue("plcurrency",plInfo.getDynamicObject("plcurrency"));
                DynamicObjectCollection entrydetails =getModel().getEntryEntity("entrydetail");
                // Direction comes from the first "entrydetail" row only. "pay" shows the pay
                // panel, and any other value is treated as receive, both in the P/L currency. If
                // the entry is empty, visibility and currencies stay unchanged.
                if(EmptyUtil.isNoEmpty(entrydetails)){
                    DynamicObject entrydetail = entrydetails.get(0);
                    String direct = entrydetail.getString("direct_detail");
                    DynamicObject plcurrency = plInfo.getDynamicObject("plcurrency");
                    if("pay".equals(direct)){
                        getView().setVisible(true,"panelpay");
                        getView().setVisible(false,"panelrec");
                        getModel().setValue("paycurrency",plcurrency);
                    }else{
                        getView().setVisible(false,"panelpay");
                        getView().setVisible(true,"panelrec");
                        getModel().setValue("reccurrency",plcurrency);
                    }
                }
            }
        }
    }

    /**
     * Settles by the P/L amount sign in the P/L currency. For example, plamt 500 shows only the
     * receive panel, -500 shows only the pay panel, and 0 hides both. It expects "plamt" to hold a
     * value, because compareTo is called on it directly.
     */
    private void setSettleInfoByPl() {
        BigDecimal plAmt = (BigDecimal) getModel().getValue("plamt");
        if (BigDecimal.ZERO.compareTo(plAmt) < 0) {
            getModel().setValue("reccurrency", getModel().getValue("plcurrency"));
            getView().setVisible(true, "panelrec");
            getView().setVisible(false, "panelpay");
        } else if (BigDecimal.ZERO.compareTo(plAmt) > 0) {
             getModel().setValue("paycurrency", getModel().getValue("plcurrency"));
            getView().setVisible(false, "panelrec");
            getView().setVisible(true, "panelpay");
        }else {
             getView().setVisible(false, "panelrec", "panelpay");
        }
    }

    /**
     * Used for FOREXOPTION exercise. A deliverable option shows both panels. A non_deliverable
     * option shows receive for a positive settlement amount and pay for a negative one, for
     * example 300 shows receive, -300 shows pay, and 0 shows neither. Any other delivery way hides
     * both.
     */
    private void setSettleInfoBySettleAmt() {
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        String deliveryWay = tradebill.getString("deliveryway");
        BigDecimal settleAmount = (BigDecimal) getModel().getValue("settleamount");
        if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)||(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) &&BigDecimal.ZERO.compareTo(settleAmount) < 0)) {
            getView().setVisible(true,"panelrec");
        } else {
             getView().setVisible(false,"panelrec");
        }
        if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)||(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) &&BigDecimal.ZERO.compareTo(settleAmount) > 0)){
            getView().setVisible(true,"panelpay");
        } else {
            getView().setVisible(false,"panelpay");
        }
    }

    /**
     * Tab visibility is set first and setSettleInfo second, because setSettleInfo can hide
     * "tabsettle" again (SWAP rate swap with zero settlement). The reverse order would let
     * setTabSettleVisible show the tab again.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setTabSettleVisible();
        setSettleInfo();
    }

    /**
     * For defer and maudate operations in all their leg variants, the settlement tab shows only
     * when "exratecalmtd" is RatePlusFwdPips; any other or empty method hides it. Every other
     * operation always shows the tab.
     */
    private void setTabSettleVisible() {
        String bizop = (String) getModel().getValue("operate");
        if(BizOperateEnum.defer.getValue().equals(bizop)
                ||BizOperateEnum.maudate.getValue().equals(bizop)
                ||BizOperateEnum.defer_n.getValue().equals(bizop)
                ||BizOperateEnum.maudate_n.getValue().equals(bizop)
			   	||BizOperateEnum.defer_f.getValue().equals(bizop)
                ||BizOperateEnum.maudate_f.getValue().equals(bizop)){
            String exrateCalMtd = (String) getModel().getValue("exratecalmtd");
            boolean isView = ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd);
            getView().setVisible(isView,"tabsettle");
        }else {
            getView().setVisible(true,"tabsettle");
        }
    }

    @Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// The source is cast to FormOperate for every operation. Only a successful save or submit
		// resets the changed flag, so the form does not ask about unsaved changes right after
		// saving.
		FormOperate formOperate = (FormOperate) args.getSource();
		if ((StringUtils.equals("save", formOperate.getOperateKey())
				|| StringUtils.equals("submit", formOperate.getOperateKey()))
				&& args.getOperationResult() != null
				&& args.getOperationResult().isSuccess()) {
			getModel().setDataChanged(false);
		}
	}


	/**
	* @Description 获取结算面板的显示性
	**/
	protected Map<String,Boolean> getSettlePanelVisible() {
        // Returns the same pay/receive decision as setSettleInfo, but as flags under keys "isPay"
        // and "isRec" instead of changing the view. Both start as true, so any case not handled
        // below, such as deliveries, FOREXSPOT expiredey or a SWAP currency swap, means both
        // sides. The caller must ensure a trade bill is set.
        Map<String,Boolean> result = new HashMap<>();
        boolean isPay = true;
        boolean isRec = true;
	    DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
	    DynamicObject protectType = tradebill.getDynamicObject("protecttype");
        String bizop = (String) getModel().getValue("operate");
        BigDecimal plAmt = (BigDecimal) getModel().getValue("plamt");
        if (ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id")) && BizOperateEnum.flat.getValue().equals(bizop)) {
            // The P/L sign decides the side. For example, plamt -80 gives isPay true and isRec
            // false, and plamt 0 gives both false, which makes tabSelected clear every settlement
            // field.
            isPay = BigDecimal.ZERO.compareTo(plAmt) > 0 ;
            isRec = BigDecimal.ZERO.compareTo(plAmt) < 0;
        }

        if(ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))){
            String deliveryWay = tradebill.getString("deliveryway");
            if (BizOperateEnum.expiredey.getValue().equals(bizop) && DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
                isPay = BigDecimal.ZERO.compareTo(plAmt) > 0;
                isRec = BigDecimal.ZERO.compareTo(plAmt) < 0;
            }
            if(BizOperateEnum.flat.getValue().equals(bizop)
                    ||BizOperateEnum.defer.getValue().equals(bizop)
                    ||BizOperateEnum.maudate.getValue().equals(bizop)){
                isPay = BigDecimal.ZERO.compareTo(plAmt) > 0;
                isRec = BigDecimal.ZERO.compareTo(plAmt) < 0;
            }
        }
        if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
            if (BizOperateEnum.flat_f.getValue().equals(bizop)
                    || BizOperateEnum.flat_n.getValue().equals(bizop)
                    || BizOperateEnum.defer_f.getValue().equals(bizop)
                    || BizOperateEnum.defer_n.getValue().equals(bizop)
                    || BizOperateEnum.maudate_f.getValue().equals(bizop)
                    || BizOperateEnum.maudate_n.getValue().equals(bizop)
            ) {
                isPay = BigDecimal.ZERO.compareTo(plAmt) > 0;
                isRec = BigDecimal.ZERO.compareTo(plAmt) < 0;
            }
        }

        if (ProductTypeEnum.FOREXOPTION.getId().equals(protectType.getString("id"))) {
            if (BizOperateEnum.exercise.getValue().equals(bizop)) {
                String deliveryWay = tradebill.getString("deliveryway");
                BigDecimal settleAmount = (BigDecimal) getModel().getValue("settleamount");
                // Same rule as setSettleInfoBySettleAmt: deliverable sets both flags, and
                // non_deliverable sets only the flag matching the settlement amount's sign.
                isRec = DeliveryWayEnum.deliverable.getValue().equals(deliveryWay) || (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) && BigDecimal.ZERO.compareTo(settleAmount) < 0);
                isPay = DeliveryWayEnum.deliverable.getValue().equals(deliveryWay) || (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) && BigDecimal.ZERO.compareTo(settleAmount) > 0);
            }
        }

        if (ProductTypeEnum.SWAP.getId().equals(protectType.getString("id"))) {
            if(BizOperateEnum.interestpay.getValue().equals(bizop)){
                Long cashflow_pay = (Long)getModel().getValue("cashflow_pay");
                Long cashflow_rec = (Long)getModel().getValue("cashflow_rec");
                // When both cash flows exist and the swap is not a rate swap, both flags stay
                // true, which matches the currency swap branch of setSettleInfo that shows both
                // panels.
                if(!EmptyUtil.isAnyoneEmpty(cashflow_pay,cashflow_rec)){
                    String rateswapType = tradebill.getString("rateswaptype");
                    if(SwapTypeEnum.rate.getValue().equals(rateswapType)){
                        BigDecimal settleAmt = (BigDecimal) getModel().getValue("settleamount");//结算金额
                        isPay = BigDecimal.ZERO.compareTo(settleAmt) > 0;
                        isRec = BigDecimal.ZERO.compareTo(settleAmt) < 0 ;
                    }
                }else if(EmptyUtil.isNoEmpty(cashflow_pay)){
                    isPay = true;
                    isRec =false;
                }else if(EmptyUtil.isNoEmpty(cashflow_rec)){
                    isPay = false;
                    isRec =true;
                }
            }
        }

        if (ProductTypeEnum.FORWRATEAGREE.getId().equals(protectType.getString("id"))) {
            if(BizOperateEnum.interestpay.getValue().equals(bizop)){
                DynamicObjectCollection entrydetails =getModel().getEntryEntity("entrydetail");
                if(EmptyUtil.isNoEmpty(entrydetails)){
                    DynamicObject entrydetail = entrydetails.get(0);
                    String direct = entrydetail.getString("direct_detail");
                    // Only the first detail row's "direct_detail" counts, as in setSettleInfo; an
                    // empty entry leaves both flags true.
                    if("pay".equals(direct)){
                        isPay = true;
                        isRec=false;
                    }else{
                        isPay=false;
                        isRec = true;
                    }
                }
            }
        }
        result.put("isPay",isPay);
        result.put("isRec",isRec);
	    return result;
    }

    /**
     * 来源交易单据类型：交易单的产品类型对应的单据
     */
    protected String getSrcEntityType() {
        // Returns null when there is no trade bill, no product type, or no enum entry for the
        // product type's number; otherwise it returns the form id of that product type's trade
        // bill.
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        if (EmptyUtil.isEmpty(tradebill) || EmptyUtil.isEmpty(tradebill.getDynamicObject("protecttype"))) {
            return null;
        }
        ProductTypeEnum productType = ProductTypeEnum.getEnumByValue(tradebill.getDynamicObject("protecttype").getString("number"));
        return productType == null ? null : productType.getEntity();
    }

    /**
     * 转换来源单据类型：下推生成业务单时传入的来源单据类型(srcEntityType)，未传入时取交易单的单据类型
     */
    protected String getConvertSrcEntityType() {
        // A "srcEntityType" custom parameter passed when the form is opened takes precedence.
        // Without it, the type is derived from the linked trade bill.
        Object srcEntityType = getView().getFormShowParameter().getCustomParams().get("srcEntityType");
        if (EmptyUtil.isNoEmpty(srcEntityType)) {
            return (String) srcEntityType;
        }
        return getSrcEntityType();
    }

    /**
     * 按执行汇率与原汇率计算损益金额（损益币种）
     * 外汇金额为交易币种金额：报价为 交易币种/对手币种 时，对手币种损益 = 金额 × (执行汇率 - 原汇率)；
     * 报价为 对手币种/交易币种 时，对手币种损益 = 金额 ÷ 执行汇率 - 金额 ÷ 原汇率；卖出时取反；
     * 损益币种为交易币种时，按执行汇率折算
     * @param execExrate 执行汇率
     * @param srcExrate 原汇率
     */
    protected BigDecimal calPlAmtWithPlCurrency(BigDecimal execExrate, BigDecimal srcExrate) {
        // The amount is "bizamt1", in the trade currency. Any missing amount, rate or trade bill
        // gives zero instead of a partial result.
        BigDecimal amount = (BigDecimal) getModel().getValue("bizamt1");
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        if (EmptyUtil.isAnyoneEmpty(amount, execExrate, srcExrate) || EmptyUtil.isEmpty(tradebill)) {
            return BigDecimal.ZERO;
        }
        // The trade bill is reloaded from its own form type with only currency, direction and
        // quote, because the model's reference may not carry these fields.
        tradebill = TcDataServiceHelper.loadSingle(tradebill.getPkValue(), getSrcEntityType(), "currency,tradedirect,fxquote");
        DynamicObject currency = tradebill.getDynamicObject("currency");
        // The quote is direct when the trade currency's number is the part before "/" in
        // "fxquote". A quote without "/" makes the whole string the left part.
        boolean isDirect = currency.getString("number").equals(tradebill.getString("fxquote").split("/")[0]);
        BigDecimal plAmt;
        if (isDirect) {
            // Direct quote, P/L in the counter currency: for example, amount 1000, execution rate
            // 7.2 and source rate 7.1 give 1000 × 0.1 = 100.
            plAmt = amount.multiply(execExrate.subtract(srcExrate));
        } else {
            // Indirect quote: each amount is converted at 10 decimals with HALF_UP before
            // subtracting. For example, amount 1000 with execution rate 0.2 and source rate 0.25
            // gives 5000 − 4000 = 1000.
            plAmt = amount.divide(execExrate, 10, RoundingMode.HALF_UP)
                    .subtract(amount.divide(srcExrate, 10, RoundingMode.HALF_UP));
        }
        // Sell trades negate the result, so 100 becomes −100. This happens before any conversion
        // below.
        if (TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect"))) {
            plAmt = plAmt.negate();
        }
        DynamicObject plCurrency = (DynamicObject) getModel().getValue("plcurrency");
        // When the P/L currency is the trade currency itself, the counter-currency result is
        // converted back at the execution rate. For example, the direct 100 becomes 100 ÷ 7.2 =
        // 13.8888888889, and the indirect 1000 becomes 1000 × 0.2 = 200.
        if (EmptyUtil.isNoEmpty(plCurrency) && plCurrency.getPkValue().equals(currency.getPkValue())) {
            plAmt = isDirect ? plAmt.divide(execExrate, 10, RoundingMode.HALF_UP) : plAmt.multiply(execExrate);
        }
        return plAmt;
    }

    /**
     * 基础损益金额：损益金额按本币汇率折算为本位币
     */
    protected BigDecimal calBaseAmt_PL() {
        // Zero is returned when the P/L amount or either currency is missing, and also when the
        // rate or quote is missing below. Callers therefore cannot tell zero P/L from missing
        // input.
        BigDecimal plAmt = (BigDecimal) getModel().getValue("plamt");
        DynamicObject plCurrency = (DynamicObject) getModel().getValue("plcurrency");
        DynamicObject baseCurrency = (DynamicObject) getModel().getValue("basecurrency");
        if (EmptyUtil.isAnyoneEmpty(plAmt, plCurrency, baseCurrency)) {
            return BigDecimal.ZERO;
        }
        // The same P/L and base currency needs no rate, so the P/L amount is returned unchanged.
        if (plCurrency.getPkValue().equals(baseCurrency.getPkValue())) {
            return plAmt;
        }
        BigDecimal rate = (BigDecimal) getModel().getValue("baseexrate");
        String fxQuote = (String) getModel().getValue("basefq");
        if (EmptyUtil.isAnyoneEmpty(rate, fxQuote)) {
            return BigDecimal.ZERO;
        }
        // If the P/L currency is the left side of "basefq", the amount is multiplied. For example,
        // plamt 100 with rate 7 gives 700. Otherwise it is divided at 10 decimals HALF_UP, so 700
        // with rate 7 gives 100.
        if (plCurrency.getString("number").equals(fxQuote.split("/")[0])) {
            return plAmt.multiply(rate);
        }
        return plAmt.divide(rate, 10, RoundingMode.HALF_UP);
    }

    /**
     * 基础损益信息：本位币、本币报价、本币汇率（损益币种在报价左侧时取买入价，否则取卖出价）及基础损益金额
     * @param tradebill 交易单
     */
    protected void setBaseInfo_PL(DynamicObject tradebill) {
        // The base currency comes from the trade bill org's accounting setup and is written even
        // when it is null.
        DynamicObject baseCurrency = getBaseCurrency(tradebill);
        getModel().setValue("basecurrency", baseCurrency);
        DynamicObject plCurrency = (DynamicObject) getModel().getValue("plcurrency");
        if (EmptyUtil.isAnyoneEmpty(plCurrency, baseCurrency)) {
            return;
        }
        // Same currency: the quote is cleared without firing change events and the rate is set to
        // 1, so baseplamt below equals plamt.
        if (plCurrency.getPkValue().equals(baseCurrency.getPkValue())) {
            TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "basefq", null);
            getModel().setValue("baseexrate", BigDecimal.ONE);
        } else {
            // Otherwise the local quote source is read from the trade bill's "tbo_plinfo" record.
            // If the record, the quote or the quote info for the business date is missing, the
            // method returns early and leaves "baseplamt" as it was.
            DynamicObject plInfo = TcDataServiceHelper.loadSingle("tbo_plinfo", "forexquote_local",
                    new QFilter[]{new QFilter("tradebill", QCP.equals, tradebill.getLong("id"))});
            DynamicObject forexQuote = EmptyUtil.isEmpty(plInfo) ? null : plInfo.getDynamicObject("forexquote_local");
            if (EmptyUtil.isEmpty(forexQuote)) {
                return;
            }
            Date bizDate = (Date) getModel().getValue("bizdate");
            ForexQuoteInfo fqInfo = PlHelper.getForexQuoteInfo_Local(forexQuote.getLong("id"), plCurrency, baseCurrency, bizDate);
            if (EmptyUtil.isEmpty(fqInfo)) {
                return;
            }
            // "basefq" is written before calBaseAmt_PL runs, because that method reads the quote
            // to choose between multiplying and dividing.
            TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "basefq", fqInfo.getFxquote());
            getModel().setValue("baseexrate", PlHelper.getExrate_Local(plCurrency, fqInfo));
        }
        // The base P/L amount is computed last, after both the rate and the quote are in the
        // model.
        getModel().setValue("baseplamt", calBaseAmt_PL());
    }

    /**
     * 损益控件：损益币种与本位币不同时显示本币报价、本币汇率及基础损益金额，本币汇率必录
     */
    protected void initControl_PL() {
        // When the base currency is not yet on the bill, it is derived from the trade bill's org
        // so the control state can be set before setBaseInfo_PL has run.
        DynamicObject plCurrency = (DynamicObject) getModel().getValue("plcurrency");
        DynamicObject baseCurrency = (DynamicObject) getModel().getValue("basecurrency");
        if (EmptyUtil.isEmpty(baseCurrency)) {
            baseCurrency = getBaseCurrency((DynamicObject) getModel().getValue("tradebill"));
        }
        // A missing P/L or base currency counts as the same currency, so the base rate fields are
        // hidden and not required until both are known.
        boolean isSameCurrency = EmptyUtil.isAnyoneEmpty(plCurrency, baseCurrency)
                || plCurrency.getPkValue().equals(baseCurrency.getPkValue());
        getView().setVisible(!isSameCurrency, "basefq", "baseexrate", "baseplamt");
        TcViewInputHelper.registerMustInput(getView(), !isSameCurrency, "baseexrate");
    }

    /**
     * Returns null when the trade bill or its org is missing, or when the org's accounting info
     * has no "baseCurrencyID". Otherwise the currency is loaded from the "bd_currency" cache.
     */
    private DynamicObject getBaseCurrency(DynamicObject tradebill) {
        if (EmptyUtil.isEmpty(tradebill) || EmptyUtil.isEmpty(tradebill.getDynamicObject("org"))) {
            return null;
        }
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo((Long) tradebill.getDynamicObject("org").getPkValue());
        Long baseCurrencyId = result.get("baseCurrencyID");
        return EmptyUtil.isEmpty(baseCurrencyId) ? null : BusinessDataServiceHelper.loadSingleFromCache(baseCurrencyId, "bd_currency");
    }

    /**
     * Toolbar item key compared in itemClick to open the linked trade bill.
     */
    private static final String BAR_UP_TRACE = "bar_uptrace";
}
