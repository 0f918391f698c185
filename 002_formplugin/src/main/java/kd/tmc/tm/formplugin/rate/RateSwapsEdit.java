/*
 * Edit-form logic for a swap trade bill that can be an interest-rate swap or a currency swap.
 * Pay-side fields have plain keys and receive-side fields use the same keys with a "rec" prefix;
 * most helpers take an isPay flag or a field key to pick a side. Field edits enter
 * propertyChanged, which sends each key to a handler; handlers that write with getModel().setValue
 * re-enter propertyChanged, so dates cascade from bizdate and settledelay to startdate, then to
 * enddate through term, then to adjustedenddate and both value dates. Handlers that write with
 * TcViewInputHelper.setValWithoutPropChgEvt stop that cascade.
 */
package kd.tmc.tm.formplugin.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.tbp.common.enums.AdjustMethodEnum;
import kd.tmc.tbp.common.helper.TcViewInputHelper;
import kd.tmc.tbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.tbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.tbp.common.info.ForexQuoteInfo;
import kd.tmc.tbp.common.util.DateUtils;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tbp.common.util.TermUtils;
import kd.tmc.tm.common.enums.ConfigPayTypeEnum;
import kd.tmc.tm.common.enums.QuotaFrequency;
import kd.tmc.tm.common.enums.RateSwapsPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.RateSwapHelper;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

/**
 * 利率互换编辑插件
 */
public class RateSwapsEdit extends AbstractTradeBillEdit implements BeforeF7SelectListener {

    /**
     * Hooks this plugin onto the "market" and "recmarket" lookup controls so that beforeF7Select
     * can narrow their lists by currency; the parent's listeners are registered first.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit sellMarket = getView().getControl("market");
        BasedataEdit buyMarket = getView().getControl("recmarket");
        sellMarket.addBeforeF7SelectListener(this);
        buyMarket.addBeforeF7SelectListener(this);
    }

    /**
     * Handles only the two market lookups: "market" is filtered by "currency" and "recmarket" by
     * "reccurrency", so a market can only be picked in its own side's currency. If that currency
     * is empty, no filter is set and the list opens unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        if (!StringUtils.equals(fieldKey, "market") && !StringUtils.equals(fieldKey, "recmarket"))
            return;
        DynamicObject currency = (DynamicObject) (StringUtils.equals(fieldKey, "market")
                ? getModel().getValue("currency")
                : getModel().getValue("reccurrency"));

        if (EmptyUtil.isNoEmpty(currency)) {
            QFilter qFilter = new QFilter("currency.id", "=", currency.getPkValue());
            ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * The start date has to be computed before it is copied, because both value dates take
     * whatever startdate holds at that moment. On a new bill that is bizdate plus settledelay
     * working days.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setStartDate();
        getModel().setValue("valuedate", getModel().getValue("startdate"));
        getModel().setValue("recvaluedate", getModel().getValue("startdate"));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only in ADDNEW status are the start date recomputed and the business remaining amount
        // (bizrestamt) seeded from the pay principal. An opened bill keeps its stored values.
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            setStartDate();
            getModel().setValue("bizrestamt", getModel().getValue("amount"));
        }
        // The end-date picker's lower bound is applied in every status, so a stored bill also
        // cannot get an end date before its start date.
        setControl_endDate();
    }

    /**
     * Keeps the end-date picker from offering dates before startdate. With no startdate, the
     * earlier bound stays as it was.
     */
    private void setControl_endDate() {
        if (EmptyUtil.isNoEmpty(getModel().getValue("startdate"))) {
            DateEdit endDateEdit = getView().getControl("enddate");
            endDateEdit.setMinDate((Date) getModel().getValue("startdate"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Locks adjustedenddate and both first fixed dates, because code derives them from other
        // fields. Then stub visibility and picker ranges are applied to both sides so they match
        // the bound data.
        super.afterBindData(e);
        getView().setEnable(false, "adjustedenddate",
                "firstfixeddate", "recfirstfixeddate");
        setControlByStub();
        setControlByRecStub();

        setControlStubDate(true);
        setControlStubDate(false);

        setControlBeforeInitDate(true);
        setControlBeforeInitDate(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change row's new value is used. The currency and initial exchange amount
        // cases read it directly instead of re-reading the model.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case "rateswaptype": // 互换类型
                swapTypeChangeEvt();
                break;
            case "bizdate": // 交易日期
            case "settledelay": // 起息延迟
                // setStartDate writes startdate through setValue, so the "startdate" case below
                // runs next and carries the change on to enddate and the value dates.
                this.setStartDate();
                break;
            case "startdate": // 起始日
                // The steps run in a fixed order: settledelay is rebuilt from the new start date,
                // the end-date picker's bound is tightened, enddate is moved by term, and finally
                // both sides' value dates follow startdate.
                this.setSettleDelay();
                setControl_endDate();
                this.setEndDate();
                Date startDate = (Date) getModel().getValue("startdate");
                getModel().setValue("valuedate", startDate);
                getModel().setValue("recvaluedate", startDate);
                break;
            case "term": // 期限
                termChangeEvt();
                break;
            case "enddate": // 到期日
                // The term is re-derived from the new end date without firing the term event, so
                // the end date is not moved back. The stub pickers are re-bounded because their
                // upper bound comes from enddate.
                this.setTerm();
                setAdjustedEndDate();
                setControlStubDate(true);
                setControlStubDate(false);
                break;
            case "workcalendar":
                this.setSettleDelay();
                setAdjustedEndDate();
                break;
            case "endadjmethod":
                setAdjustedEndDate();
                break;
            case "currency":
            case "reccurrency":
                // A single handler serves both sides. It gets true for the pay-side key "currency"
                // and false for "reccurrency".
                currencyChangeEvt(key.equals("currency"), newValue);
                break;
            case "amount":// 支付本金
                this.amountChangeEvt();
                break;
            case "recamount":// 收取本金
                this.recAmountChangeEvt();
                break;
            case "valuedate":// 起息日
            case "recvaluedate":
                // A new value date moves that side's first fixing date and caps its beforeinitdate
                // picker. Both sides' stub ranges are refreshed because each is bounded below by
                // its own value date.
                calFirstComfirmDate(key.equals("valuedate"));
                setControlBeforeInitDate(key.equals("valuedate"));
                setControlStubDate(true);
                setControlStubDate(false);
                break;
            case "ratetype":// 支付利率类型
                // Stub visibility is refreshed here because the front and end reference-rate
                // fields only show when ratetype is "float".
                this.setControlByStub();
                this.rateTypeChangeEvt(key, true);
                break;
            case "recratetype":// 收取利率类型
                this.setControlByRecStub();
                this.rateTypeChangeEvt(key, false);
                break;
            case "paytype":// 支付类型
            case "recpaytype":// 收取类型
                this.payTypeChangeEvt(key);
                break;
            case "paydatetype":// 支付日设置规则
            case "recpaydatetype":// 收取日设置规则
                this.payDateTypeChangeEvt(key);
                break;
            case "ratequotafreq":// 参考利率报价频率
            case "recratequotafreq":// 参考利率报价频率
                this.quotaFreqChangeEvt(key);
                break;
            case "rateresettype":// 支付利率重订类型
            case "recrateresettype":// 收取利率重订类型
                // The flag is true only for the pay-side key, so "recrateresettype" recomputes the
                // receive side's first fixing date.
                this.calFirstComfirmDate(key.equals("rateresettype"));
                break;
            case "rateresetoffset":// 支付利率重定偏移
            case "recrateresetoffset":// 收取利率重定偏移
                // Like the reset-type case, the pay-side key "rateresetoffset" maps to true and
                // "recrateresetoffset" maps to false.
                this.calFirstComfirmDate(key.equals("rateresetoffset"));
                break;
            case "payfrequency":// 支付频率
            case "recpayfrequency":// 收取频率
                this.freqChangeEvt(key);
                break;
            case "firstpaycopdate":// 前端支付应计截止日
            case "recfirstpaycopdate":// 前端收取应计截止日
                this.calFirstComfirmDate(key.equals("firstpaycopdate"));
                break;
            case "stub":
            case "stubtype":
                this.setControlByStub();
                break;
            case "recstub":
            case "recstubtype":
                this.setControlByRecStub();
                break;
            case "refindex":
                // Seeds the front and end stub reference rates with the chosen reference index.
                // They can be edited separately afterwards.
                getModel().setValue("firstreferrate", getModel().getValue("refindex"));
                getModel().setValue("penureferrate", getModel().getValue("refindex"));
                break;
            case "recrefindex":
                getModel().setValue("recfirstreferrate", getModel().getValue("recrefindex"));
                getModel().setValue("recpenureferrate", getModel().getValue("recrefindex"));
                break;
            case "initexamount": // 初始互换金额，取正数
                // The pay initial exchange amount is forced to be non-negative, so -100 becomes
                // 100. It is written without an event so this case does not run again on its own
                // output.
                TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "initexamount",
                        ((BigDecimal) newValue).abs());
                break;
            case "recinitexamount": // 收取初始互换金额，取负数
                // The receive initial exchange amount is forced to be non-positive: 100 becomes
                // -100, and -100 stays -100.
                TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "recinitexamount",
                        ((BigDecimal) newValue).abs().negate());
                break;
            default:
                break;
        }
    }

    // stub规则控制
    private void setControlByStub() {
        // 规则具体控制
        boolean isStub = (boolean) getModel().getValue("stub");
        // When stub is on, stubtype is shown and all four stub detail fields are hidden first,
        // then re-shown for the chosen type. For example, stub on with type "front" and a fixed
        // rate leaves only firstpaycopdate visible next to stubtype. When stub is off, all five
        // fields are hidden.
        String stubType = (String) getModel().getValue("stubtype");
        String rateType = (String) getModel().getValue("ratetype");
        if (isStub) {
            getView().setVisible(true, "stubtype");
            getView().setVisible(false, "firstpaycopdate", "penupaycopdate",
                    "firstreferrate", "penureferrate");// 先隐藏控制框
            if ("front".equals(stubType)) {
                getView().setVisible(true, "firstpaycopdate", "firstreferrate");
                // The reference rate is shown only for a floating leg. This overrides the
                // visibility set on the line above for this one field.
                getView().setVisible("float".equals(rateType), "firstreferrate");
            }
            if ("end".equals(stubType)) {
                getView().setVisible(true, "penupaycopdate", "penureferrate");
                getView().setVisible("float".equals(rateType), "penureferrate");
            }
        } else {
            getView().setVisible(false, "stubtype", "firstpaycopdate",
                    "firstreferrate", "penupaycopdate", "penureferrate");
        }
    }

    // 收取stub规则控制
    private void setControlByRecStub() {
        // 规则具体控制
        boolean isStub = (boolean) getModel().getValue("recstub");
        // Receive-side copy of setControlByStub. It reads recstub, recstubtype and recratetype and
        // toggles the rec-prefixed fields the same way.
        String stubType = (String) getModel().getValue("recstubtype");
        String rateType = (String) getModel().getValue("recratetype");
        if (isStub) {
            getView().setVisible(true, "recstubtype");
            getView().setVisible(false, "recfirstpaycopdate", "recpenupaycopdate",
                    "recfirstreferrate", "recpenureferrate");// 先隐藏控制框
            if ("front".equals(stubType)) {
                getView().setVisible(true, "recfirstpaycopdate", "recfirstreferrate");
                getView().setVisible("float".equals(rateType), "recfirstreferrate");
            }
            if ("end".equals(stubType)) {
                getView().setVisible(true, "recpenupaycopdate", "recpenureferrate");
                getView().setVisible("float".equals(rateType), "recpenureferrate");
            }
        } else {
            getView().setVisible(false, "recstubtype", "recfirstpaycopdate",
                    "recfirstreferrate", "recpenupaycopdate", "recpenureferrate");
        }
    }

    // 判断是否利率互换
    protected boolean isRate() {
        // Returns true for an interest-rate swap. Other swap types, such as the currency swap
        // handled in currencyChangeEvt, return false.
        return getModel().getValue("rateswaptype").equals(SwapTypeEnum.rate.getValue());
    }

    // 判断结算币种中是否有基准币
    protected boolean isBaseCurrency() {
        // Returns true when the org's base accounting currency equals the pay currency or the
        // receive currency. It returns false when no accounting info is found, when either side is
        // empty, or when neither side matches. The && checks bind tighter than ||, so each side is
        // tested on its own.
        boolean isBaseCurrency = false;
        Long orgId = ((DynamicObject) getModel().getValue("org")).getPkValue() == null ? null
                : (Long) ((DynamicObject) getModel().getValue("org")).getPkValue();
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        DynamicObject payCurrency = (DynamicObject) getModel().getValue("currency");
        DynamicObject recCurrency = (DynamicObject) getModel().getValue("reccurrency");
        if (EmptyUtil.isNoEmpty(result)) {
            Long baseCurrencyID = result.get("baseCurrencyID");
            isBaseCurrency = !EmptyUtil.isAnyoneEmpty(baseCurrencyID, payCurrency) && baseCurrencyID.equals(payCurrency.getPkValue()) ||
                    !EmptyUtil.isAnyoneEmpty(baseCurrencyID, recCurrency) && baseCurrencyID.equals(recCurrency.getPkValue());
        }
        return isBaseCurrency;
    }

    // 计算换算汇率：支付本金 / 收取本金 (币币互换)
    private void calExchangeRate() {
        // nominalrate = |amount / recamount| to 10 decimal places, rounded HALF_UP. For example,
        // amount 700 and recamount -100 give 7.0000000000. It is skipped for rate swaps, and when
        // recamount is zero so the division cannot fail.
        BigDecimal amount = (BigDecimal) getModel().getValue("amount");
        BigDecimal recAmount = (BigDecimal) getModel().getValue("recamount");
        // 利率互换下不计算换算汇率
        if (!isRate() && recAmount.compareTo(BigDecimal.ZERO) != 0)
            getModel().setValue("nominalrate", amount.divide(recAmount, 10, RoundingMode.HALF_UP).abs());
    }

    // 判断期限是否不为频率的整数倍，即存在付息残段
    protected boolean isRecresidual(String frequencyField) {
        // Returns true when term and the given frequency are both set and
        // RateSwapHelper.isIntMultiple says term is not a whole multiple of that frequency,
        // meaning a leftover interest period. It returns false when either value is empty.
        String term = (String) getModel().getValue("term");
        String frequency = (String) getModel().getValue(frequencyField);
        if (!EmptyUtil.isAnyoneEmpty(term, frequency)) {
            boolean isRecresidual = EmptyUtil.isNoEmpty(frequency) && RateSwapHelper.isIntMultiple(term, frequency);
            return !isRecresidual;
        }
        return false;
    }

    // 设置到期日
    protected void setEndDate() {
        // enddate is startdate moved forward by the term string through TermUtils. It is written
        // with setValue, so the enddate case then recomputes term, the adjusted end date and the
        // stub ranges.
        Date startDate = (Date) getModel().getValue("startdate");
        String term = (String) getModel().getValue("term");
        if (!EmptyUtil.isAnyoneEmpty(startDate, term))
            getModel().setValue("enddate", TermUtils.getDateByBaseDate4ymd(term, startDate));
    }

    // 设置期限
    protected void setTerm() {
        // The term is rebuilt from the gap between start and end dates with DateUtils.getDiffYMD.
        // It is written without an event so termChangeEvt does not move enddate again.
        // checkNeedStub then warns if either side's frequency no longer fits the new term.
        Date endDate = (Date) getModel().getValue("enddate");
        Date startDate = (Date) getModel().getValue("startdate");
        if (!EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "term",
            		DateUtils.getDiffYMD(startDate, endDate));
            checkNeedStub();
        }
    }

    // 设置经调整到期日
    protected void setAdjustedEndDate() {
        // Rolls enddate onto a working day using the bill-level workcalendar and the endadjmethod
        // rule. Nothing is written when enddate is empty.
        DynamicObjectCollection calendars = (DynamicObjectCollection) getModel().getValue("workcalendar");
        Date endDate = (Date) getModel().getValue("enddate");
        AdjustMethodEnum adjustMethod = AdjustMethodEnum.getEnumByValue((String) getModel().getValue("endadjmethod"));
        if (EmptyUtil.isNoEmpty(endDate))
            getModel().setValue("adjustedenddate", TradeBusinessHelper.callAdjustSettleDate(calendars, endDate, adjustMethod));
    }

    // 计算支付利率第一浮动利率确定日 isPay:支付或收取
    protected void calFirstComfirmDate(boolean isPay) {
        // Pay-side field keys are the defaults and the receive side swaps them all, including the
        // "_s" cash-flow column names. Only a floating leg gets a first fixing date, and exactly
        // one of the three branches below runs per call. Every branch writes the date without an
        // event.
        boolean isDay = getModel().getValue("ratequotafreq").equals(QuotaFrequency.Day.getValue());
        String rateTypeProp = "ratetype";
        String rateResetTypeProp = "rateresettype";
        String resetOffsetProp = "rateresetoffset";
        String valueDateProp = "valuedate";
        String firstFixedDateProp = "firstfixeddate";
        String firstPayCopDateProp = "firstpaycopdate"; //前端支付应计截止日
        String workCalendarProp = "payworkcalendar";
        String cashflowEntryName = "paycashflow";
        String cftypeName = "cftype";
        String cfadjenddateName = "cfadjenddate";
        String cfpaydateName = "cfpaydate";
        if (!isPay) {
            isDay = getModel().getValue("recratequotafreq").equals(QuotaFrequency.Day.getValue());
            rateTypeProp = "recratetype";
            rateResetTypeProp = "recrateresettype";
            resetOffsetProp = "recrateresetoffset";
            valueDateProp = "recvaluedate";
            firstFixedDateProp = "recfirstfixeddate";
            firstPayCopDateProp = "recfirstpaycopdate";
            workCalendarProp = "recworkcalendar";
            cashflowEntryName = "reccashflow";
            cftypeName = "cftype_s";
            cfadjenddateName = "cfadjenddate_s";
            cfpaydateName = "cfpaydate_s";
        }
        boolean isfloat = getModel().getValue(rateTypeProp).equals(RateTypeEnum.rate_float.getValue());
        if (isfloat) {
            // A forward reset fixes before the period starts, so the fixing date is counted back
            // from the value date. Otherwise the leg resets in arrears and the cash-flow rows are
            // used.
            boolean isForward = getModel().getValue(rateResetTypeProp).equals(ConfigPayTypeEnum.forward.getValue());
            DynamicObjectCollection wc = (DynamicObjectCollection) getModel().getValue(workCalendarProp);
            // The offset is passed negated with backward adjustment, so an offset of 2 asks the
            // calendar helper for a date 2 steps before the anchor date.
            int offset = (int) getModel().getValue(resetOffsetProp);
            // 远期重定，按起息日逆推偏移天数
            if (isForward) {
                Date valueDate = (Date) getModel().getValue(valueDateProp);
                Date firstFixDate = TradeBusinessHelper.callDelayAdjustSettleDate(wc, valueDate, -offset, AdjustMethodEnum.backward);
                TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), firstFixedDateProp, firstFixDate);
            }
            // 后重且逐日，取第一个浮动利率现金流下级行的经调整结束日，浮动利率重定日为其逆推一定天数
			if (isDay && !isForward) {
				Date firstPayCopDate = null;
				DynamicObjectCollection entryEntity = getModel().getEntryEntity(cashflowEntryName);
				Long id = 0L;
				// This scan needs child rows to come after their float-rate parent. Each
				// "floatrate" row records its id, and the first later row whose pid equals the
				// last recorded id supplies its adjusted end date. If there is no such child, the
				// first fixed date is left unchanged.
				for (DynamicObject dynamicObject : entryEntity) {
					if ("floatrate".equals(dynamicObject.getString(cftypeName))) {
						id = dynamicObject.getLong("id");
						continue;
					} else if (EmptyUtil.isNoEmpty(id) && id.equals(dynamicObject.getLong("pid"))) {
						firstPayCopDate = dynamicObject.getDate(cfadjenddateName);
						break;
					}
				}
				if (EmptyUtil.isNoEmpty(firstPayCopDate)) {
					Date firstFixDate = TradeBusinessHelper.callDelayAdjustSettleDate(wc, firstPayCopDate, -offset, AdjustMethodEnum.backward);
					TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), firstFixedDateProp, firstFixDate);
				}
			}
            // 后重且非逐日，取第一个浮动利率现金流的支付日，浮动利率重定日为其逆推一定天数
            if (!isDay && !isForward) {
                Date firstPayCopDate = null;
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(cashflowEntryName);
                // A non-daily in-arrears leg takes the pay date of the first "floatrate" cash-flow
                // row as the anchor. If there is no float row, nothing is written.
                for (DynamicObject dynamicObject : entryEntity) {
                    if ("floatrate".equals(dynamicObject.getString(cftypeName))) {
                        firstPayCopDate = dynamicObject.getDate(cfpaydateName);
                        break;
                    }
                }
                if (EmptyUtil.isNoEmpty(firstPayCopDate)) {
                    Date firstFixDate = TradeBusinessHelper.callDelayAdjustSettleDate(wc, firstPayCopDate, -offset, AdjustMethodEnum.backward);
                    TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), firstFixedDateProp, firstFixDate);
                }
            }
        }
    }

    // 获取支付利率第一浮动利率确定日利率 isPay:支付或收取
    protected void calFirstFixedRate(boolean isPay) {
        // The first fixed rate is only filled once its fixing date is today or earlier; a future
        // or empty date clears it. The rate is the quoted reference rate plus margin, so a quote
        // of 0.0350 with margin 0.0050 gives 0.0400.
        String rateQuoteFreq = "ratequotafreq";
        String fixedDate = "firstfixeddate";
        String referRate = "refindex";
        String rateMargin = "ratemargin";
        String workCalendars = "payworkcalendar";
        String beforeInitDate = "beforeinitdate";
        String rateAdjustMethod = "rateadjustmethod";
        String firstFixedRate = "firstfixedrate";
        if (!isPay) {
            rateQuoteFreq = "recratequotafreq";
            fixedDate = "recfirstfixeddate";
            referRate = "recrefindex";
            rateMargin = "recratemargin";
            workCalendars = "recworkcalendar";
            beforeInitDate = "recbeforeinitdate";
            rateAdjustMethod = "recrateadjustmethod";
            firstFixedRate = "recfirstfixedrate";
        }
        boolean isDay = getModel().getValue(rateQuoteFreq).equals(QuotaFrequency.Day.getValue());
        Date firstComfirmDate = (Date) getModel().getValue(fixedDate);
        if (EmptyUtil.isNoEmpty(firstComfirmDate) && !firstComfirmDate.after(DateUtils.getCurrentDate())) {
            DynamicObject referrate = (DynamicObject) getModel().getValue(referRate);
            BigDecimal margin = (BigDecimal) getModel().getValue(rateMargin);
            // 如果是逐日，取浮动利率确认日获取参考利率；如果不是，取经调整后的beforeinitdate
            Date date = null;
            // A daily quote uses the fixing date itself. Otherwise beforeinitdate is adjusted with
            // the rate adjust method. If the calendar, beforeinitdate or method is missing, the
            // method returns early and the current rate is left as it is.
            if (isDay) {
                date = firstComfirmDate;
            } else {
                DynamicObjectCollection calendars = (DynamicObjectCollection) getModel().getValue(workCalendars);
                Date initDate = (Date) getModel().getValue(beforeInitDate);
                AdjustMethodEnum adjustMethod = AdjustMethodEnum.getEnumByValue((String) getModel().getValue(rateAdjustMethod));
                if (EmptyUtil.isAnyoneEmpty(calendars, initDate, adjustMethod))
                    return;
                date = TradeBusinessHelper.callAdjustSettleDate(calendars, initDate, adjustMethod);
            }
            if (!EmptyUtil.isAnyoneEmpty(referrate, date)) {
                BigDecimal referRatePrice = MarketDataServiceHelper.referRate(referrate.getString("number"), date);
                // When the market data has no quote for that date, the existing first fixed rate
                // is kept.
                if (EmptyUtil.isNoEmpty(referRatePrice)) {
                    getModel().setValue(firstFixedRate, referRatePrice.add(margin));
                }
            }
        } else {
            getModel().setValue(firstFixedRate, null);
        }
    }

    // 互换类型变更事件
    protected void swapTypeChangeEvt() {
        // Changing the swap type clears both sides' currency, market and principal. The writes go
        // without events, so the currency and amount handlers do not react to the cleared values.
        TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "currency", null);
        TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "market", null);
        TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "reccurrency", null);
        TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "recmarket", null);
        TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "amount", null);
        TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "recamount", null);
    }

    // 设置起始日：交易日期+起息延迟
    protected void setStartDate() {
        // The start-date picker cannot go before the trade date. startdate is the trade date plus
        // settledelay working days, written with setValue so the startdate case takes over from
        // there.
        Date bizDate = (Date) getModel().getValue("bizdate");
        DateEdit dateEdit = this.getView().getControl("startdate");
        dateEdit.setMinDate(bizDate);
        int settledelay = (int) getModel().getValue("settledelay");
        if (!EmptyUtil.isAnyoneEmpty(bizDate, settledelay)) {
            DynamicObjectCollection wc = (DynamicObjectCollection) getModel().getValue("workcalendar");
            getModel().setValue("startdate", TradeBusinessHelper.callSettleDelayDate(wc, bizDate, settledelay));
        }
    }

    // 设置起息延迟=起始日-交易日期
    protected void setSettleDelay() {
        // Inverse of setStartDate: settledelay becomes the number of working days from bizdate to
        // startdate on the bill-level calendar.
        Date bizDate = (Date) getModel().getValue("bizdate");
        Date startDate = (Date) getModel().getValue("startdate");
        if (!EmptyUtil.isAnyoneEmpty(bizDate, startDate)) {
            DynamicObjectCollection wc = (DynamicObjectCollection) getModel().getValue("workcalendar");
            getModel().setValue("settledelay", TradeBusinessHelper.callSettleDelayDay(wc, bizDate, startDate));
        }
    }

    // 期限变更事件
    protected void termChangeEvt() {
        // A term that fails the format check is cleared without an event and enddate is left
        // alone. A valid term moves enddate from startdate through setValue.
        String term = (String) getModel().getValue("term");
        if (EmptyUtil.isNoEmpty(term)) {
            if (!TermUtils.isRightFormat(getModel(), getView(), term)) {
                TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "term", null);
                return;
            }
            Date startDate = (Date) getModel().getValue("startdate");
            if (EmptyUtil.isNoEmpty(startDate))
                getModel().setValue("enddate", TermUtils.getDateByBaseDate4ymd(term, startDate));
        }
    }

    /**
     * Shows the residual-period tip when either the pay frequency or the receive frequency does
     * not divide the term.
     */
    private void checkNeedStub() {
        boolean isPayRsd = isRecresidual("payfrequency");
        boolean isRecRsd = isRecresidual("recpayfrequency");
        if (isPayRsd || isRecRsd) {
            this.getView().showTipNotification(ResManager.loadKDString("该互换交易存在前端付息残段", "RateSwapsEdit_0", "tmc-tm-formplugin"));
        }
    }

    // 支付/收取利率类型变更事件
    protected void rateTypeChangeEvt(String key, boolean isPay) {
        // 计算支付/收取利率第一浮动利率重定日/利率
        calFirstComfirmDate(isPay);
        // key is "ratetype" or "recratetype". The fixing date is always recomputed first, because
        // calFirstFixedRate reads it. The rate itself is only computed for a floating leg.
        if (getModel().getValue(key).equals(RateTypeEnum.rate_float.getValue()))
            calFirstFixedRate(isPay);
    }

    // 支付/收取类型变更事件
    protected void payTypeChangeEvt(String key) {
        // Paying in stages enables the stub checkbox and shows that side's frequency. Any other
        // pay type sets stub to false through setValue, which fires the stub case and hides the
        // stub fields, and then disables the checkbox and hides the frequency. The isRecresidual
        // result is not used here.
        String stub = "stub";
        String freq = "payfrequency";
        if (key.equals("recpaytype")) {
            stub = "recstub";
            freq = "recpayfrequency";
        }
        boolean isPayStages = getModel().getValue(key).equals(RateSwapsPayTypeEnum.pay_stages.getValue());
        if (isPayStages) {
            isRecresidual(freq);
            getView().setEnable(true, stub);
            getView().setVisible(true, freq);
        } else {
            getModel().setValue(stub, false);
            getView().setEnable(false, stub);
            getView().setVisible(false, freq);
        }
    }

    // 支付/收取日设置规则变更事件
    protected void payDateTypeChangeEvt(String key) {
        // A forward pay-date rule forces the matching reset type to forward. The setValue fires
        // the reset-type case, which recomputes the first fixing date. Other rules leave the reset
        // type as it is.
        String resetType = "rateresettype";
        if (key.equals("recpaydatetype"))
            resetType = "recrateresettype";
        // 如果支付日设置：远期，则支付利率重定：远期
        boolean isForward = getModel().getValue(key).equals(ConfigPayTypeEnum.forward.getValue());
        if (isForward)
            getModel().setValue(resetType, ConfigPayTypeEnum.forward.getValue());
    }

    // 支付/收取利率报价频率变更事件
    protected void quotaFreqChangeEvt(String key) {
        // The fixing date is computed before the fixed rate, because the rate is read on that
        // date.
        boolean isPay = key.equals("ratequotafreq");
        calFirstComfirmDate(isPay);
        calFirstFixedRate(isPay);
    }

    // 支付/收取频率变更事件
    protected void freqChangeEvt(String frequencyField) {
        // Only shows the residual tip. It is not a hard check, so the frequency is kept.
        if (isRecresidual(frequencyField))
            this.getView().showTipNotification(ResManager.loadKDString("该互换交易存在前端付息残段", "RateSwapsEdit_0", "tmc-tm-formplugin"));
    }

    // 支付/收取币别变更事件
    protected void currencyChangeEvt(boolean isPay, Object changedCurrency) {
        // For a rate swap the new currency is mirrored to the other side, which fires this handler
        // for that side and mirrors the same value back. The other side's market is cleared
        // because markets are filtered by currency.
        String swapType = (String) getModel().getValue("rateswaptype");
        // 利率互换：收付币别保持一致，并清空对方取值市场
        if (SwapTypeEnum.rate.getValue().equals(swapType)) {
            if (isPay) {
                getModel().setValue("reccurrency", changedCurrency);
                getModel().setValue("recmarket", null);
            } else {
                getModel().setValue("currency", changedCurrency);
                getModel().setValue("market", null);
            }
        }
        // 币币互换：收付币别不能相同，并按是否含基准币控制当前汇率2、3
        if (SwapTypeEnum.currency.getValue().equals(swapType)) {
            // For a currency swap both sides may not share a currency. The side just changed is
            // cleared, so picking the receive currency as the pay currency empties currency.
            DynamicObject currency = (DynamicObject) getModel().getValue("currency");
            DynamicObject recCurrency = (DynamicObject) getModel().getValue("reccurrency");
            if (!EmptyUtil.isAnyoneEmpty(currency, recCurrency) && currency.getLong("id") == recCurrency.getLong("id")) {
                if (isPay)
                    getModel().setValue("currency", null);
                else
                    getModel().setValue("reccurrency", null);
            }
            // currentrate2 and currentrate3 link each currency to the base currency. They are
            // shown and required only when neither side is the base currency, and are only
            // computed then.
            boolean isShow = !isBaseCurrency();
            String[] mustInput = new String[]{"currentrate2", "currentrate3"};
            TcViewInputHelper.registerVisibleStatus(getView(), mustInput, isShow);
            TcViewInputHelper.registerMustInput(getView(), isShow, mustInput);
            if (getModel().getValue("pricerule") == null)
                this.getView().showTipNotification(ResManager.loadKDString("请选择定价规则，否则无法计算当前汇率", "RateSwapsEdit_1", "tmc-tm-formplugin"));
            else {
                // 更换币别时，联动更换当前汇率等
                this.calCurrentRate1();
                if (isShow) {
                    this.calCurrentRate2();
                    this.calCurrentRate3();
                }
            }
        }
        // Whatever the swap type, the changed side's market is cleared because it was filtered by
        // the old currency.
        if (isPay)
            getModel().setValue("market", null);
        else
            getModel().setValue("recmarket", null);
    }

    // 计算当前汇率（汇率1），需要先确定定价规则
    private void calCurrentRate1() {
        // The pair is built as "receive/pay" currency numbers and looked up under the price rule's
        // forex quote. If the quote's second currency is the pay currency, the buy price is taken
        // as is; otherwise the rate is 1 / sell price to 10 places, so a sell price of 4 gives
        // 0.2500000000. Nothing is written when a currency or the price rule is missing or no
        // quote is found.
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        DynamicObject recCurrency = (DynamicObject) getModel().getValue("reccurrency");
        DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
        if (EmptyUtil.isAnyoneEmpty(currency, recCurrency, priceRule))
            return;
        String pair = recCurrency.getString("number") + "/" + currency.getString("number");
        DynamicObject fqInfo = priceRule.getDynamicObject("forexquote");
        ForexQuoteInfo forexQuoteInfo = MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), pair, null, null);
        if (EmptyUtil.isNoEmpty(forexQuoteInfo)) {
            String termCurrencyNumber = forexQuoteInfo.getFxquote().split("/")[1];
            if (currency.getString("number").equals(termCurrencyNumber))
                // 支付币为报价的第二币种，直接取买价
                getModel().setValue("currentrate1", forexQuoteInfo.getBuyPrice());
            else
                // 否则卖价取倒数
                getModel().setValue("currentrate1", BigDecimal.ONE.divide(forexQuoteInfo.getSellPrice(), 10, RoundingMode.HALF_UP));
        }
    }

    // 计算当前汇率（汇率2），需要先确定定价规则
    private void calCurrentRate2() {
        // Receive currency against the org's base currency as "receive/base". When the receive
        // currency is the quote's second currency the rate is 1 / buy price; otherwise the sell
        // price is used as is. Missing inputs or no quote leave currentrate2 unchanged.
        DynamicObject recCurrency = (DynamicObject) getModel().getValue("reccurrency");
        Long orgId = ((DynamicObject) getModel().getValue("org")).getPkValue() == null ? null
                : (Long) ((DynamicObject) getModel().getValue("org")).getPkValue();
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        DynamicObject baseCurrency = BusinessDataServiceHelper.loadSingleFromCache(result.get("baseCurrencyID"), "bd_currency", "number");
        DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
        if (EmptyUtil.isAnyoneEmpty(baseCurrency, recCurrency, priceRule))
            return;
        String pair = recCurrency.getString("number") + "/" + baseCurrency.getString("number");
        DynamicObject fqInfo = priceRule.getDynamicObject("forexquote");
        ForexQuoteInfo forexQuoteInfo = MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), pair, null, null);
        if (EmptyUtil.isNoEmpty(forexQuoteInfo)) {
            String termCurrencyNumber = forexQuoteInfo.getFxquote().split("/")[1];
            if (recCurrency.getString("number").equals(termCurrencyNumber))
                // 收取币为报价的第二币种，买价取倒数
                getModel().setValue("currentrate2", BigDecimal.ONE.divide(forexQuoteInfo.getBuyPrice(), 10, RoundingMode.HALF_UP));
            else
                // 否则直接取卖价
                getModel().setValue("currentrate2", forexQuoteInfo.getSellPrice());
        }
    }

    // 计算当前汇率（汇率3），需要先确定定价规则
    private void calCurrentRate3() {
        // Pay currency against the base currency as "pay/base". The rule is the same as in
        // calCurrentRate1: buy price when the pay currency is second in the quote, otherwise 1 /
        // sell price.
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        Long orgId = ((DynamicObject) getModel().getValue("org")).getPkValue() == null ? null
                : (Long) ((DynamicObject) getModel().getValue("org")).getPkValue();
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        DynamicObject baseCurrency = BusinessDataServiceHelper.loadSingleFromCache(result.get("baseCurrencyID"), "bd_currency", "number");
        DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
        if (EmptyUtil.isAnyoneEmpty(baseCurrency, currency, priceRule))
            return;
        String pair = currency.getString("number") + "/" + baseCurrency.getString("number");
        DynamicObject fqInfo = priceRule.getDynamicObject("forexquote");
        ForexQuoteInfo forexQuoteInfo = MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), pair, null, null);
        if (EmptyUtil.isNoEmpty(forexQuoteInfo)) {
            String termCurrencyNumber = forexQuoteInfo.getFxquote().split("/")[1];
            if (currency.getString("number").equals(termCurrencyNumber))
                // 支付币为报价的第二币种，直接取买价
                getModel().setValue("currentrate3", forexQuoteInfo.getBuyPrice());
            else
                // 否则卖价取倒数
                getModel().setValue("currentrate3", BigDecimal.ONE.divide(forexQuoteInfo.getSellPrice(), 10, RoundingMode.HALF_UP));
        }
    }

    // 工作日历变更事件
    protected void workCalendarChangeEvt(Object oldValue) {
        // Only the adjusted end date depends on the calendar in this handler. oldValue is not
        // read.
        setAdjustedEndDate();
    }

    // 支付本金变更事件
    protected void amountChangeEvt() {
        // For a rate swap the receive principal mirrors the pay principal without an event, so
        // recAmountChangeEvt does not copy it back. For a currency swap, 1000 gives initexamount
        // 1000 through setValue (so its case then applies abs) and endexamount -1000. bizrestamt
        // follows the pay principal, and nominalrate is recomputed last.
        BigDecimal amt = (BigDecimal) getModel().getValue("amount");
        // 利率互换：收取本金=支付本金
        if (isRate()) {
            TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "recamount", amt);
        } else { // 币币互换：支付本金带入初始互换金额，其相反数带入结束互换金额
            getModel().setValue("initexamount", amt);
            TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "endexamount", amt.negate());
        }
        getModel().setValue("bizrestamt", amt);
        calExchangeRate();
    }

    // 收取本金变更事件
    protected void recAmountChangeEvt() {
        BigDecimal amt = (BigDecimal) getModel().getValue("recamount");
        // For a rate swap the receive principal is copied to the pay principal and bizrestamt. For
        // a currency swap it is not, so bizrestamt stays tied to the pay principal.
        if (isRate()) { // 利率互换：支付本金=收取本金
            TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "amount", amt);
            getModel().setValue("bizrestamt", amt);
        } else {// 币币互换：收取本金的相反数带入收取初始互换金额，本金带入收取结束互换金额
            // For a currency swap, 800 gives recinitexamount -800 through setValue, and its case
            // keeps the result non-positive; recendexamount is set to 800 without an event.
            // nominalrate is recomputed for either swap type.
            getModel().setValue("recinitexamount", amt.negate());
            TcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "recendexamount", amt);
        }
        calExchangeRate();
    }

    // 设置前端/后端应计截止日控件的可选日期范围
    protected void setControlStubDate(boolean isPay) {
        // The picks the side's front and end stub date controls, with its own value date. Both
        // sides use the bill-level enddate.
        DateEdit firstDate = isPay ? (DateEdit) getView().getControl("firstpaycopdate") : (DateEdit) getView().getControl("recfirstpaycopdate");
        DateEdit penuDate = isPay ? (DateEdit) getView().getControl("penupaycopdate") : (DateEdit) getView().getControl("recpenupaycopdate");
        Date valueDate = isPay ? (Date) getModel().getValue("valuedate") : (Date) getModel().getValue("recvaluedate");
        Date endDate = (Date) getModel().getValue("enddate");
        // Both stub pickers get a lower bound from DateUtils.getNextDay(valueDate, 1) and an upper
        // bound from DateUtils.getLastDay(endDate, 1). Each bound is set only when its source date
        // is present.
        if (EmptyUtil.isNoEmpty(valueDate)) {
            firstDate.setMinDate(DateUtils.getNextDay(valueDate, 1));
            penuDate.setMinDate(DateUtils.getNextDay(valueDate, 1));
        }
        if (EmptyUtil.isNoEmpty(endDate)) {
            firstDate.setMaxDate(DateUtils.getLastDay(endDate, 1));
            penuDate.setMaxDate(DateUtils.getLastDay(endDate, 1));
        }
    }

    // 设置beforeinitdate控件的最大日期为起息日
    protected void setControlBeforeInitDate(boolean isPay) {
        // The beforeinitdate picker is capped at that side's value date. An empty value date is
        // passed on as is.
        DateEdit edit = isPay ? (DateEdit) getView().getControl("beforeinitdate") : (DateEdit) getView().getControl("recbeforeinitdate");
        Date valueDate = isPay ? (Date) getModel().getValue("valuedate") : (Date) getModel().getValue("recvaluedate");
        edit.setMaxDate(valueDate);
    }
}
