/*
 * Fills in and limits the expiry delivery form for a forex trade bill, covering spot, forward and
 * swap deals. When the form binds, the source entity type picks one deal family. Defaults for
 * business date, delivery date, execution rate and profit and loss are written only for a new
 * bill, but the date pickers' limits are set every time. After that, field edits go through
 * propertyChanged: the business date feeds the execution rate, the rates and amount feed the P&L
 * amount, and the P&L amount or base rate feeds the base P&L amount. Every branch reads the trade
 * bill from the "tradebill" field.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.tmc.tbp.common.enums.ProductTypeEnum;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.helper.TcViewInputHelper;
import kd.tmc.tbp.common.util.DateUtils;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.PlHelper;

public class ForexExpireDeyEdit extends BusinessBillEdit {

	/**
	 * Chooses the deal family by the source entity key. A key that matches none of the three
	 * leaves defaults and controls untouched.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		String srcEntityType = this.getSrcEntityType();
		if ("tm_forex".equals(srcEntityType)){// 即期外汇
			initDefault_Forex();
			initControl_Forex();
		}
		
		if ("tm_forex_forward".equals(srcEntityType)){// 远期外汇
			initDefault_ForexFwd();
			initControl_ForexFwd();
		}
		
		if ("tm_forex_swaps".equals(srcEntityType)){// 掉期交易
			initDefault_ForexSwap();
			initControl_ForexSwap();
		}
	}
	
	/**
	 * Unlike beforeBindData, this picks the deal family from the trade bill's protecttype id. Both
	 * tradebill and its protecttype are read before the switch for every field, so both must be
	 * set.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String propName = args.getProperty().getName();
		
		DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
		DynamicObject protectType = tradebill.getDynamicObject("protecttype");
		
		switch (propName) {
			case "bizdate":{// 业务日期
				// For a forward, moving the business date also moves the delivery date to the same
				// day. It then stores the rate for that day as the execution rate.
				if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {// 远期外汇
					Date bizdate = (Date)this.getModel().getValue("bizdate");
					this.getModel().setValue("deliverydate", bizdate);
					
					BigDecimal exRate = BusinessBillHelper.getExRate(tradebill, bizdate, null, false);
					this.getModel().setValue("execexrate", exRate);
				}
				
				break;
			}
			// Any change to the spot rate, execution rate or amount recomputes the P&L amount. For
			// a swap this happens only when the trade bill and operation call for P&L.
			case "exrate_src":
			case "execexrate":
			case "bizamt1":{// 外汇金额
				if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {// 远期外汇
					setPlAmt_ForexFwd();
				}
				
				if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {// 掉期交易
					String operate = (String) this.getModel().getValue("operate");
					if(PlHelper.isNeedPl_ForexSwapExpireDey(tradebill.getLong("id"), operate)) {
						setPlAmt_ForexFwd();
					}
				}
				
				break;
			}
			// 基础损益金额
			case "plamt":
			// Both inputs of the base P&L amount lead here, which keeps baseplamt in step with
			// plamt and the base rate.
			case "baseexrate":{
				this.getModel().setValue("baseplamt", calBaseAmt_PL());
				break;
			}
			// Picking another business record reruns the defaults and date limits for the matching
			// family, whatever the form status.
			case "bizrecordid":{// 业务记录
				if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {// 远期外汇
					setDefault_ForexFwd();
					initControl_ForexFwd();
				}
				
				if (ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))) {// 即期外汇
					setDefault_Forex();
					initControl_Forex();
				}
				
				if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {// 掉期交易
					setDefault_ForexSwap();
					initControl_ForexSwap();
				}
			}
		}
		
	}

	/**
	 * 损益金额：按执行汇率与原汇率计算，远端交易取反
	 */
	private void setPlAmt_ForexFwd() {
		// The inherited calPlAmtWithPlCurrency works out the P&L from the execution rate and the
		// original spot rate. For a far-leg operation the sign flips, so a rate gap that gives 100
		// gives -100.
		BigDecimal execExrate = (BigDecimal)this.getModel().getValue("execexrate");
		BigDecimal spotExrate = (BigDecimal)this.getModel().getValue("exrate_src");
		BigDecimal plAmt = calPlAmtWithPlCurrency(execExrate, spotExrate);
		
		String operate = (String)this.getModel().getValue("operate");
		if (BusinessBillHelper.isSwapFar(operate)) {// 远端交易
			plAmt = plAmt.negate();
		}
		
		this.getModel().setValue("plamt", plAmt);
	}

	/**
	 * Defaults are written only when the form opens as a new bill, so a saved bill keeps its
	 * stored values when reopened.
	 */
	private void initDefault_ForexFwd() {
		if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
			setDefault_ForexFwd();
		}
	}

	/**
	 * 远期外汇
	 * 		1、业务日期 = 当前日期，当前日期不在有效期内时取 null
	 * 		2、执行汇率 = 该日期的汇率
	 * 		3、损益币种、损益金额及基础损益信息
	 */
	private void setDefault_ForexFwd() {
		DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
		Date curDate = DateUtils.getCurrentDate();
		// A non-empty end delivery date marks a range delivery. Otherwise the deal has a single
		// maturity date.
		Date endDateSrc = (Date)this.getModel().getValue("enddate_src");// 结束交割日
		boolean isDateRange = !EmptyUtil.isEmpty(endDateSrc);// 是否区间交割
		if(isDateRange) {// 区间交割
			Date minDate = tradebill.getDate("bizdate");// 最小日期（成交日期）
			// Both bounds are inclusive. With trade date 1 March and end date 31 March, opening on
			// 31 March stores today, while opening on 1 April leaves the date empty. Here the
			// value is written without a property change event, and the delivery date is not
			// touched.
			if(!curDate.after(endDateSrc) && !curDate.before(minDate)) {// 当前日期在有效期内
				TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", curDate);
			}else {
				TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", null);
			}
		}else {// 期限交割
			Date minDate = tradebill.getDate("bizdate");// 最小日期（成交日期）
			Date maxDate = (Date)this.getModel().getValue("date_src");// 最大日期（到期日期）

			// 当前日期不在有效期内时置空
			if (!curDate.after(maxDate) && !curDate.before(minDate)) {// 当前日期在有效期内
				// In the term branch the business date is written through the model, and the
				// delivery date is then set to maturity.
				this.getModel().setValue("bizdate", curDate);
			} else {
				this.getModel().setValue("bizdate", null);
			}
			
			// Setting delivery after the business date leaves maturity as the final value, even
			// though the bizdate case also writes deliverydate.
			this.getModel().setValue("deliverydate", maxDate);
		}
		
		// Reads bizdate back from the model, so the rate lookup uses whatever date the branch
		// above stored, including null.
		Date bizdate = (Date)this.getModel().getValue("bizdate");
		BigDecimal exRate = BusinessBillHelper.getExRate(tradebill, bizdate, null, false);
		this.getModel().setValue("execexrate", exRate);
		
		// The P&L currency comes from the trade bill's tbo_plinfo record. The result is used
		// without a null check, so that record must exist.
		DynamicObject plInfo = TcDataServiceHelper.loadSingle("tbo_plinfo",
				"plcurrency,plcurrency_s,forexquote_local", new QFilter[] { new QFilter("tradebill", "=", tradebill.getLong("id")) });
		this.getModel().setValue("plcurrency", plInfo.getDynamicObject("plcurrency"));
		
		// Runs after execexrate is stored, because it reads that rate back from the model.
		setPlAmt_ForexFwd();
		
		setBaseInfo_PL(tradebill);
	}
	
	/**
	 * For forwards, plsettledate is always hidden and the P&L controls are always set up, whereas
	 * swaps set them up only when P&L is needed.
	 */
	private void initControl_ForexFwd() {
		// 业务日期
		setControl_BizDate_ForexFwd();
		
		// 损益结算日期
		this.getView().setVisible(false, "plsettledate");
		
		// 初始化损益控件
		initControl_PL();
	}
	
	/**
	 * 业务日期
	 * 	期限：成交日期 <= 业务日期 <= 到期日期，交割日期 >= 到期日期
	 * 	区间：成交日期 <= 业务日期 <= 结束日期，交割日期 >= 到期日期
	 */
	private void setControl_BizDate_ForexFwd() {
		DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
		// Here range or term comes from the trade bill's isdaterange flag, while
		// setDefault_ForexFwd decides it from enddate_src.
		boolean isDateRange = tradebill.getBoolean("isdaterange");// 是否区间交易
		DateEdit bizDateEdit = this.getView().getControl("bizdate");
		DateEdit deyDateEdit = this.getView().getControl("deliverydate");
		Date bizdate = tradebill.getDate("bizdate");// 成交日期（最小日期）
		// For a range, the business date runs from the trade date to the end date, and delivery
		// may not come before maturity. For a term, maturity caps the business date and is also
		// the earliest delivery date.
		if(isDateRange) {// 区间交割
			Date minDate = (Date)this.getModel().getValue("date_src");// 最小日期（到期日期）
			Date maxDate = (Date)this.getModel().getValue("enddate_src");// 最大日期（结束日期）
			bizDateEdit.setMinDate(bizdate);
			bizDateEdit.setMaxDate(maxDate);
			
			deyDateEdit.setMinDate(minDate);
		}else {// 期限交割
			Date maxDate = (Date)this.getModel().getValue("date_src");// 最大日期（到期日期）
			bizDateEdit.setMinDate(bizdate);
			bizDateEdit.setMaxDate(maxDate);
			
			deyDateEdit.setMinDate(maxDate);
		}
	}
	
	// 即期外汇，成交日期<=业务日期<=清算日期，交割日期>=清算日期
	private void initControl_Forex() {
		DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
		Date bizdate = tradebill.getDate("bizdate");// 成交日期（最小日期）
		Date settledate = tradebill.getDate("settledate");// 清算日期
		
		DateEdit bizdateEdit = this.getView().getControl("bizdate");
		bizdateEdit.setMinDate(bizdate);
		bizdateEdit.setMaxDate(settledate);
		
		DateEdit deyEdit = this.getView().getControl("deliverydate");
		deyEdit.setMinDate(settledate);
	}

	/**
	 * 即期外汇
	 * 新增时初始化默认值
	 */
	private void initDefault_Forex() {
		if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
			setDefault_Forex();
		}
	}
	
	/**
	 * 即期外汇
	 * 初始化：业务日期 = 当前日期（不在成交日期与清算日期之间时为空），交割日期 = 清算日期
	 */
	private void setDefault_Forex() {
		// Spot deals get no execution rate or P&L defaults in this form, only the two dates.
		DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
		Date bizdate = tradebill.getDate("bizdate");// 成交日期（最小日期）
		Date settledate = tradebill.getDate("settledate");// 清算日期
		Date curDate = DateUtils.getCurrentDate();// 当前日期
		
		// 当前日期不在有效期内时置空
		if (!curDate.before(bizdate) && !curDate.after(settledate)) {// 当前日期在有效期内
			this.getModel().setValue("bizdate", curDate);
		} else {
			this.getModel().setValue("bizdate", null);
		}
		
		// Delivery defaults to the settlement date, which initControl_Forex also sets as the
		// picker's lower limit.
		this.getModel().setValue("deliverydate", tradebill.getDate("settledate"));
	}
	
	/**
	 * 外汇掉期
	 * 新增时初始化默认值
	 */
	private void initDefault_ForexSwap() {
		if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
			setDefault_ForexSwap();
		}
	}

	/**
	 * 初始化：业务日期 = 当前日期（不在有效期内时为空），交割日期 = 到期日期，需要损益时设置损益信息
	 */
	private void setDefault_ForexSwap() {
		DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
		// For a swap, date_src is both the latest allowed business date and the default delivery
		// date.
		Date deliveryDate = (Date)this.getModel().getValue("date_src");
		
		Date curDate = DateUtils.getCurrentDate();// 当前日期
		Date bizDate = tradebill.getDate("bizdate");
		// 当前日期不在有效期内时置空
		if (!curDate.before(bizDate) && !curDate.after(deliveryDate)) {// 当前日期在有效期内
			this.getModel().setValue("bizdate", curDate);
		} else {
			this.getModel().setValue("bizdate", null);
		}
		
		this.getModel().setValue("deliverydate", deliveryDate);
		
		Date bizdate = (Date)this.getModel().getValue("bizdate");
		String operate = (String) this.getModel().getValue("operate");
		// Rate and P&L are filled only when PlHelper reports that this trade and operation need
		// P&L. The rate lookup gets the delivery date and the far-leg flag, and setPlAmt_ForexFwd
		// negates the far-leg result as well.
		if(PlHelper.isNeedPl_ForexSwapExpireDey(tradebill.getLong("id"), operate)) {
			BigDecimal exRate = BusinessBillHelper.getExRate(tradebill, bizdate, deliveryDate, BusinessBillHelper.isSwapFar(operate));
			this.getModel().setValue("execexrate", exRate);
			
			DynamicObject plInfo = TcDataServiceHelper.loadSingle("tbo_plinfo",
					"plcurrency,plcurrency_s,forexquote_local", new QFilter[] { new QFilter("tradebill", "=", tradebill.getLong("id")) });
			this.getModel().setValue("plcurrency", plInfo.getDynamicObject("plcurrency"));
			
			setPlAmt_ForexFwd();
			
			setBaseInfo_PL(tradebill);
		}
	}
	
	private void initControl_ForexSwap() {
		// 业务日期
		setControl_BizDate_ForexSwap();
		
		// 交割日期
		Date adjSettleDate = (Date)this.getModel().getValue("date_src");
		// The delivery picker cannot go earlier than date_src, the value setDefault_ForexSwap
		// stores as the default.
		DateEdit deyDateEdit = this.getView().getControl("deliverydate");
		deyDateEdit.setMinDate(adjSettleDate);
		
		// 损益结算日期
		this.getView().setVisible(false, "plsettledate");
		
		// 是否需要损益
		DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
		String op = (String) this.getModel().getValue("operate");
		// The same P&L check as the defaults decides whether the fp_pnl panel is shown.
		// initControl_PL runs only when the panel is visible.
		Boolean isNeedPl = PlHelper.isNeedPl_ForexSwapExpireDey(tradebill.getLong("id"), op);
		this.getView().setVisible(isNeedPl, "fp_pnl");
		// 初始化损益控件
		if(isNeedPl) {
			initControl_PL();
		}
	}
	
	private void setControl_BizDate_ForexSwap() {
		DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
		Date deliveryDate = (Date)this.getModel().getValue("date_src");
		Date bizDate = tradebill.getDate("bizdate");

		DateEdit dateEdit = this.getView().getControl("bizdate");
		// Swap business dates run from the trade date through date_src inclusive, the same range
		// setDefault_ForexSwap checks.
		dateEdit.setMinDate(bizDate);
		dateEdit.setMaxDate(deliveryDate);
	}
}
