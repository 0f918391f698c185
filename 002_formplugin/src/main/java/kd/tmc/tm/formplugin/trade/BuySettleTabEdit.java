/*
 * Keeps the purchase-settlement tab of bond, structured-deposit and forex-option trade bills in
 * step with the main trade fields, limits the paying bank account lookup, and rebuilds the
 * settlecashflow entry. registerListener attaches the lookup and tab listeners. tabSelected and
 * afterBindData fill defaults and call createSettleCashflow. propertyChanged copies source fields
 * into buysettledate and buysettleamt and rebuilds the cash flow when buysettledate changes.
 * afterDoOperation locks or unlocks the settlement fields after a successful settle or unsettle.
 * All state lives in the form model, and the dirty flag is saved and restored around writes made
 * by the code so that filling defaults does not by itself mark the bill as changed.
 */
package kd.tmc.tm.formplugin.trade;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.tmc.tbp.common.enums.BillStatusEnum;
import kd.tmc.tbp.common.enums.TradeDirectionEnum;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.helper.TcViewInputHelper;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tbp.formplugin.edit.AbstractBillEdit;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.helper.TcAccountHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * One plugin serves several bill types, so the entity type name read from the model decides which
 * source fields feed the settlement tab in each handler.
 */
public class BuySettleTabEdit extends AbstractBillEdit implements BeforeF7SelectListener,TabSelectListener {
	@Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit payBankAcct = this.getView().getControl("paybankacct");
		// The account field or the tab container may be missing from a given layout, so listeners
		// are attached only when the control is found.
		if (EmptyUtil.isNoEmpty(payBankAcct)) {
        	payBankAcct.addBeforeF7SelectListener(this);
        }
		Tab tabap = this.getView().getControl("tabap");
		if (tabap != null) {
			tabap.addTabSelectListener(this);
		}
        
	}
	@Override
	public void tabSelected(TabSelectEvent e) {
		// Work runs only for the settlement tab; defaults are copied only while buysettledate is
		// still empty, so a date already entered is kept.
		if (e.getTabKey().equals("tabsettle")) {
        	// The flag is captured before any values are written so that it can be put back after
        	// the rebuild.
        	boolean isDataChange = this.getModel().getDataChanged();
        	if (EmptyUtil.isEmpty(this.getModel().getValue("buysettledate"))) {
        		String entity = this.getModel().getDataEntityType().getName();
        		// Bonds default to settledate and totalproceeds, structured deposits default to
        		// intdate and amount, and any other entity gets no defaults.
        		switch (entity) {
        		case "tm_bond_fix":
        		case "tm_bond_float":
        			TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "buysettledate", this.getModel().getValue("settledate"));
        			TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "buysettleamt", this.getModel().getValue("totalproceeds"));
        			break;
        		case "tm_structdeposit":
        			TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "buysettledate", this.getModel().getValue("intdate"));
        			TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "buysettleamt", this.getModel().getValue("amount"));
        			break;
            	default:
            		break;
        		}
        		
        	}

        	// The rebuild runs on every visit to the tab, even when the date was already set, so
        	// the rows reflect the current trade values.
        	this.createSettleCashflow();
        	this.getModel().setDataChanged(isDataChange);
        }
	}
	
	@Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
       
        // The filter keeps accounts of the bill's org with acctstatus normal and finorgtype other
        // than "1"; when no org is chosen the org id used is 0.
        if ("paybankacct".equals(event.getProperty().getName())) {
        	DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        	long orgId = org == null ? 0 : Long.parseLong(org.getPkValue().toString());
            
        	QFilter qFilter = TcAccountHelper.getAccountBankFilterByOrg(orgId);
        	qFilter.and(new QFilter("acctstatus", "=", "normal"));
        	qFilter.and(new QFilter("finorgtype", "!=", "1"));
            //只显示与交易币种一致的银行账户
            String entity = this.getModel().getDataEntityType().getName();
            // Forex options match accounts on premiumcurrency, and other bills match on currency;
            // when no currency is chosen, no currency condition is added.
            if ("tm_forex_options".equals(entity)) {
            	DynamicObject premiumCurrency = (DynamicObject) this.getModel().getValue("premiumcurrency");
            	if (EmptyUtil.isNoEmpty(premiumCurrency)) {
                	qFilter = qFilter.and(new QFilter("currency.fbasedataid", "=", premiumCurrency.getPkValue()));
            	}
            }else {
            	DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            	if (EmptyUtil.isNoEmpty(currency)) {
            		qFilter = qFilter.and(new QFilter("currency.fbasedataid", "=", currency.getPkValue()));
            	}
            }
            // With a payment settlement type chosen, an account passes if its settlementtype
            // values include that type or are empty; the two conditions are ORed and then ANDed
            // onto the rest.
            DynamicObject settletype = this.getModel().getDataEntity().getDynamicObject("paysettletype");
            if(settletype != null) {
            	QFilter qFilter1 = new QFilter("settlementtype.fbasedataid.id", "=", settletype.getPkValue());
            	QFilter qFilter2 = new QFilter("settlementtype.fbasedataid.id", "is null", null);
            	qFilter = qFilter.and(qFilter1.or(qFilter2));
            }
            
           // The finished filter is set as the list filter of the lookup form before it opens.
           ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
           showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }
	
	@Override
    public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String propName = args.getProperty().getName();
		String entity = this.getModel().getDataEntityType().getName();
		// The first switch copies entity-specific source fields. Dates are written through the
		// helper, while amounts go through setValue.
		switch (entity) {
		case "tm_bond_fix":
		case "tm_bond_float":
			switch (propName) {
				case "settledate":
					TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "buysettledate", this.getModel().getValue("settledate"));
					break;
				case "totalproceeds":
					this.getModel().setValue("buysettleamt",this.getModel().getValue("totalproceeds"));
					break;
				default:
					break;
			}
			break;
		case "tm_structdeposit":
			switch (propName) {
				case "intdate":
					TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "buysettledate", this.getModel().getValue("intdate"));
					break;
				case "amount":
					this.getModel().setValue("buysettleamt",this.getModel().getValue("amount"));
					break;
				default:
					break;
			}
			break;
		case "tm_forex_options":
			switch (propName) {
				case "premiumdate":
					TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "buysettledate", this.getModel().getValue(propName));
					break;
				case "tradedirect":
				case "premium":
					// For forex options the sign of buysettleamt follows the trade direction: a
					// premium of 1000 or -1000 gives -1000 for buy and 1000 for sell. Any other
					// direction leaves the amount unchanged.
					String tradeDir = (String) this.getModel().getValue("tradedirect");
					BigDecimal premium = (BigDecimal) this.getModel().getValue("premium");
					
					if (TradeDirectionEnum.buy.getValue().equals(tradeDir)) {
						this.getModel().setValue("buysettleamt", premium.abs().negate());
					}
					if (TradeDirectionEnum.sell.getValue().equals(tradeDir)) {
						this.getModel().setValue("buysettleamt", premium.abs());
					}
					break;
				default:
					break;
			}
			break;
		default:
			break;
		}
		
        // This second switch applies to every entity type, after the entity-specific copying
        // above.
        switch (propName) {
        	case "paybankacct":
                DynamicObject payBankAcct = (DynamicObject) this.getModel().getValue("paybankacct");
                if (EmptyUtil.isNoEmpty(payBankAcct)) {
                	// paybank takes the id of the chosen account's bank; clearing the account
                	// leaves paybank as it was.
                	this.getModel().setValue("paybank", payBankAcct.getDynamicObject("bank").getLong("id"));
                }
                break;
		   // A new settlement date rebuilds the settlement cash-flow rows with that date.
		   case "buysettledate":
			   this.createSettleCashflow();
               break;
		   case "counterparty":
	           	// Changing the counterparty clears the settlement type and the bank accounts and
	           	// banks of both sides, so choices made for the earlier counterparty are not kept.
	           	this.getModel().setValue("paysettletype", null);
	        	this.getModel().setValue("paybankacct", null);
	           	this.getModel().setValue("paybank", null);
	           	this.getModel().setValue("opppaybankacct", null);
	           	this.getModel().setValue("opppaybank", null);	
	           	break;
           case "paysettletype":
        	
        	   // The account lookup filter depends on paysettletype, so a new settlement type
        	   // clears the account and its bank.
        	   this.getModel().setValue("paybankacct", null);
        	   this.getModel().setValue("paybank", null);
        	   break;
           default:
               break;
        }
	}
	
	/* 生成付款结算现金流 */
	private void createSettleCashflow() {
		 // Nothing is rebuilt until buysettledate is set. Each branch clears settlecashflow first,
		 // so rows are replaced, never appended, and every row gets buysettledate as its pay date.
		 Date buysettledate = (Date) this.getModel().getValue("buysettledate");
		 if (EmptyUtil.isEmpty(buysettledate)) {
			 return;
		 }
		 String entity = this.getModel().getDataEntityType().getName();
    	 int rowIndex;
		 // Forex options get one row of type premium, in premiumcurrency, for buysettleamt as
		 // already signed by propertyChanged.
		 if ("tm_forex_options".equals(entity)) {
			 this.getModel().deleteEntryData("settlecashflow");
			 rowIndex = this.getModel().createNewEntryRow("settlecashflow");
			 this.getModel().setValue("cftype_settle", "premium", rowIndex);
			 this.getModel().setValue("cfpaydate_settle", buysettledate, rowIndex);
			 this.getModel().setValue("cfcurrency_settle", this.getModel().getValue("premiumcurrency"), rowIndex);
			 this.getModel().setValue("cfpayamount_settle", this.getModel().getValue("buysettleamt"), rowIndex);
		}else if ("tm_structdeposit".equals(entity)) {
			this.getModel().deleteEntryData("settlecashflow");
			rowIndex = this.getModel().createNewEntryRow("settlecashflow");
			this.getModel().setValue("cftype_settle", CashFlowTypeEnum.capital.getValue(), rowIndex);
			this.getModel().setValue("cfpaydate_settle", buysettledate, rowIndex);
			this.getModel().setValue("cfcurrency_settle", this.getModel().getValue("currency"), rowIndex);
			this.getModel().setValue("cfpayamount_settle", ((BigDecimal)this.getModel().getValue("amount")).negate(), rowIndex);
		}else if (entity.equals("tm_bond_fix") || entity.equals("tm_bond_float")) {
			// 分录现金流
			DynamicObjectCollection cashflowCol = this.getModel().getEntryEntity("cashflow");
			// Bonds get two rows copied from the first two rows of the cashflow entry or, when
			// that entry is empty, from the first two tm_cashflow records whose billid is this
			// bill's primary key.
			if (EmptyUtil.isEmpty(cashflowCol)) {
				// 分录为空时从现金流单据加载
				QFilter filter = new QFilter("billid", "=", this.getModel().getDataEntity().getPkValue());
				DynamicObject[] cashFlow = TcDataServiceHelper.load("tm_cashflow", "cftype,cfcurrency,cfpayamount", new QFilter[] { filter });
				// When no stored cash-flow records are found, the existing settlement rows are
				// left untouched.
				if(EmptyUtil.isNoEmpty(cashFlow)) {
					this.getModel().deleteEntryData("settlecashflow");
					rowIndex = this.getModel().createNewEntryRow("settlecashflow");
					this.getModel().setValue("cftype_settle", cashFlow[0].get("cftype"), rowIndex);
					this.getModel().setValue("cfpaydate_settle", buysettledate, rowIndex);
					this.getModel().setValue("cfcurrency_settle", cashFlow[0].get("cfcurrency"), rowIndex);
					this.getModel().setValue("cfpayamount_settle", cashFlow[0].get("cfpayamount"), rowIndex);
					rowIndex = this.getModel().createNewEntryRow("settlecashflow");
					this.getModel().setValue("cftype_settle", cashFlow[1].get("cftype"), rowIndex);
					this.getModel().setValue("cfpaydate_settle", buysettledate, rowIndex);
					this.getModel().setValue("cfcurrency_settle", cashFlow[1].get("cfcurrency"), rowIndex);
					this.getModel().setValue("cfpayamount_settle", cashFlow[1].get("cfpayamount"), rowIndex);
					}	
			}else {
				this.getModel().deleteEntryData("settlecashflow");
				rowIndex = this.getModel().createNewEntryRow("settlecashflow");
				this.getModel().setValue("cftype_settle", cashflowCol.get(0).get("cftype"), rowIndex);
				this.getModel().setValue("cfpaydate_settle", buysettledate, rowIndex);
				this.getModel().setValue("cfcurrency_settle", cashflowCol.get(0).get("cfcurrency"), rowIndex);
				this.getModel().setValue("cfpayamount_settle", cashflowCol.get(0).get("cfpayamount"), rowIndex);
				
				rowIndex = this.getModel().createNewEntryRow("settlecashflow");
				this.getModel().setValue("cftype_settle", cashflowCol.get(1).get("cftype"), rowIndex);
				this.getModel().setValue("cfpaydate_settle", buysettledate, rowIndex);
				this.getModel().setValue("cfcurrency_settle", cashflowCol.get(1).get("cfcurrency"), rowIndex);
				this.getModel().setValue("cfpayamount_settle", cashflowCol.get(1).get("cfpayamount"), rowIndex);
			}
		}
	}
	
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        
        // The payment settlement fields are editable only while isbuysettle is false.
        getView().setEnable(!((Boolean)getModel().getValue("isbuysettle")), "paysettletype", "paybankacct","opppaybankacct","opppaybank","buysettledate");
        //外汇期权：非存续、非完成且未结算时可修改期权费信息
        String entity = this.getModel().getDataEntityType().getName();
        if ("tm_forex_options".equals(entity)) {
        	// Premium fields on forex options are editable only when billstatus is neither
        	// SURVIVAL nor FINISH and the bill is not yet settled.
        	getView().setEnable(!BillStatusEnum.SURVIVAL.getValue().equals(this.getModel().getValue("billstatus"))
        			&& !BillStatusEnum.FINISH.getValue().equals(this.getModel().getValue("billstatus"))
        			&& !((Boolean)getModel().getValue("isbuysettle")), "premium","premiumcurrency","premiumdate");
        }
        this.createSettleCashflow();
        // After loading and rebuilding, the dirty flag is reset so that a freshly opened bill
        // counts as unchanged.
        this.getModel().setDataChanged(false);
    }
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // A successful settle locks the same fields that afterBindData locks for a settled bill; a
        // failed result or a missing result changes nothing.
        if (StringUtils.equals("settle", formOperate.getOperateKey()) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
        	getView().setEnable(false, "paysettletype", "paybankacct","opppaybankacct","opppaybank","buysettledate");
        	String entity = this.getModel().getDataEntityType().getName();
            if ("tm_forex_options".equals(entity)) {
            	getView().setEnable(false, "premium","premiumcurrency","premiumdate");
            }
        }

        // A successful unsettle enables the settlement fields again, and for forex options the
        // premium fields as well unless billstatus is SURVIVAL or FINISH.
        if (StringUtils.equals("unsettle", formOperate.getOperateKey()) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
        	getView().setEnable(true, "paysettletype", "paybankacct","opppaybankacct","opppaybank","buysettledate");
        	String entity = this.getModel().getDataEntityType().getName();
        	if ("tm_forex_options".equals(entity)) {
        		getView().setEnable(!BillStatusEnum.SURVIVAL.getValue().equals(this.getModel().getValue("billstatus"))
        				&& !BillStatusEnum.FINISH.getValue().equals(this.getModel().getValue("billstatus")), "premium","premiumcurrency","premiumdate");
        	}
        }
    }
	

}
