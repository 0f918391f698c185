/*
 * Runs the edit form of a lifecycle application for forex trades. The user first picks a product
 * type, limited to forward, spot, swap and option. The user then picks a surviving trade of that
 * type, and the trade's business records become cards, one of which is current. Choosing a
 * lifecycle operation sets which apply inputs are shown, the allowed ranges for the operation date
 * and delivery date, and buy and sell amounts derived from the current card's undelivered amount
 * and rate. Most derived writes use TcViewInputHelper.setValWithoutPropChgEvt, so they do not
 * re-enter propertyChanged; plain getModel().setValue calls do re-enter it.
 */
package kd.tmc.tm.formplugin.lifecycle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.tbp.common.enums.BillStatusEnum;
import kd.tmc.tbp.common.enums.ProductTypeEnum;
import kd.tmc.tbp.common.enums.TradeDirectionEnum;
import kd.tmc.tbp.common.helper.TcBotpHelper;
import kd.tmc.tbp.common.helper.TcViewInputHelper;
import kd.tmc.tbp.common.helper.WorkCalendarHelper;
import kd.tmc.tbp.common.util.DateUtils;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ForexBizTypeEnum;
import kd.tmc.tm.common.enums.OptionTypeEnum;

/**
 * Listens for F7 selection on tradeno and tradetype and for row clicks on the entryentity card
 * entry. registerListener wires all three.
 */
public class LifeCycleApplyEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * Product type numbers offered in the tradetype F7 list. They match the four product types
     * that propertyChanged routes to a handler.
     */
    private static final String[] filterTradeTypeNumbers = new String[]{ProductTypeEnum.FOREXSPOT.getValue(),
            ProductTypeEnum.FOREXFORWARD.getValue(), ProductTypeEnum.FOREXSWAPS.getValue(),
            ProductTypeEnum.FOREXOPTION.getValue()};
    /**
     * Values of the lifecycleoperation combo items. The assemble…Items methods offer a subset per
     * product type, and the propertyChanged…, initValueFor… and initApplyInfoControl switches
     * dispatch on them.
     */
    private static final String OP_TYPE_EXPIREDEY = "expiredey";
    private static final String OP_TYPE_FLAT = "flat";
    private static final String OP_TYPE_DEFER = "defer";
    private static final String OP_TYPE_MAUDATE = "maudate";
    private static final String OP_TYPE_BDELIVERY = "bdelivery";
    private static final String OP_TYPE_EXERCISE = "exercise";
    private static final String OP_TYPE_GIVEUP = "giveup";

    /**
     * Stands in for a null operation before a String switch, because switching on a null String
     * throws NullPointerException. In initApplyInfoControl it matches case "", which hides the
     * apply pane.
     */
    private static final String EMPTY_STR = "";

    @Override
    public void registerListener(EventObject e) {
        // The super call runs first so base listeners stay registered; the three controls added
        // here must exist on the form, or getControl returns null and the add call fails.
        super.registerListener(e);
        BasedataEdit tradeno = this.getView().getControl("tradeno");
        tradeno.addBeforeF7SelectListener(this);

        BasedataEdit tradetype = this.getView().getControl("tradetype");
        tradetype.addBeforeF7SelectListener(this);

        CardEntry entryEntity = this.getView().getControl("entryentity");
        entryEntity.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A click on the card already recorded as current changes nothing, so inputs the user
        // already entered for that card are kept.
        if (evt.getRow() == (int) this.getModel().getValue("currentselectedcardindex")) {
            return;
        }
        // Records the clicked card's business record id without a change event.
        // removeNonSelectedCards and selectCard later compare rows against this id.
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currentselectedcardid", this.getModel().getValue("lifecyclecardid", evt.getRow()));
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currentselectedcardindex", String.valueOf(evt.getRow()));
        // A different card has its own undelivered amount and rate, so the chosen operation, dates
        // and amounts no longer apply: they are cleared and the apply pane is hidden.
        this.clearLifeCycleOperation();
        this.clearApplyInfo();
        this.getView().setVisible(false, "applypane");
        // Remaining undelivered amount restarts at the clicked card's full unexpireamount, because
        // no buy or sell amount has been entered for it yet.
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", this.getModel().getValue("unexpireamount"));

    }

    @Override
    public void afterBindData(EventObject e) {
        // Both swap-only fields start hidden; updateLifeTypeItemsByTradeType shows them again when
        // the product type is a swap.
        this.getView().setVisible(false, "swaptype", "farornear");

        // Contract field visibility and operation combo items depend only on the product type, so
        // they are set before any trade data is loaded.
        this.updateContractByTradeType();
        this.updateLifeTypeItemsByTradeType();
        // For swaps the combo items depend on swaptype and farornear, which the bound data already
        // holds; for other product types this call returns at once.
        updateLifeTypeItemsByFarOrNear();

        // Without an operation date there is nothing to restore, so the card panel stays hidden
        // until a trade is chosen.
        if (this.getModel().getValue("opdate") == null) {// 新建单据
            this.getView().setVisible(false, "lifecycleapplypanel");
        } else {
            // In add-new status with an operation date already bound, the stored operation and
            // apply inputs are dropped, and cards are rebuilt from the trade's current records
            // with the apply pane hidden.
            if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
                this.clearLifeCycleOperation();
                this.clearApplyInfo();
                this.tradeNoSelectedEvent((Long) this.getModel().getValue("currentselectedcardid"), true, false);
            } else {
                // An existing bill keeps its saved card and shows the apply pane. reset then
                // re-fires applydate and opdate so the date ranges for the stored operation are
                // rebuilt.
                this.tradeNoSelectedEvent((Long) this.getModel().getValue("currentselectedcardid"), true, true);
                this.reset("applydate", "opdate");
            }
            // Sets visibility and the operation label for whatever operation is stored; a null
            // operation hides the apply pane.
            this.initApplyInfoControl((String) this.getModel().getValue("lifecycleoperation"));
        }
        this.setLabelText_forexSpot();//即期交割日和调整交割日label
        // Runs last because it reads direction and lifecycleoperation, which the steps above fill
        // in.
        this.initDealInfoPane();
    }

    /**
     * Forces a property change for each non-empty key by setting it to null and back, so
     * propertyChanged recomputes ranges from the stored value. Empty keys are left alone, so
     * nothing fires for them.
     */
    private void reset(String... keys) {
        // Snapshot all values before any write, because resetting one key can trigger handlers
        // that clear another key in the list (applydate can clear opdate).
        Map<String, Object> originalValMap = new HashMap<>(8);
        for (String key : keys) {
            originalValMap.put(key, this.getModel().getValue(key));
        }

        for (String key : keys) {
            Object originalVal = originalValMap.get(key);
            if (EmptyUtil.isNoEmpty(originalVal)) {
                this.getModel().setValue(key, null);
                this.getModel().setValue(key, originalVal);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        if ("tradeno".equals(fieldKey)) {
            DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
            // A trade list cannot be filtered without a product type, so the lookup is cancelled
            // with a tip.
            if (tradeType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择【产品类型】", "LifeCycleApplyEdit_0", "tmc-tm-formplugin"));
                arg.setCancel(true);
                return;
            }

            Object tradeTypeId = tradeType.getPkValue();
            // Only trades whose protecttype is the chosen product type and whose bill status is
            // survival may be listed.
            QFilter filter = new QFilter("protecttype", "=", tradeTypeId).and(new QFilter("billstatus", "=", BillStatusEnum.SURVIVAL.getValue()));
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "08", getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), "47156aff000000ac");
            // No permission result limits the list to the current org; a partial permission limits
            // it to the permitted orgs; full permission adds no org filter.
            if (result == null) {
                filter.and(new QFilter("org", "=", RequestContext.get().getOrgId()));
            } else if (!result.hasAllOrgPerm()) {
                filter.and(new QFilter("org", "in", result.getHasPermOrgs()));
            }
            ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
            // Appends to the list's existing filters rather than replacing them.
            showParameter.getListFilterParameter().getQFilters().add(filter);//新增过滤条件，会维护
        } else if ("tradetype".equals(fieldKey)) {
            QFilter filter = new QFilter("number", "in", LifeCycleApplyEdit.filterTradeTypeNumbers);
            ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
            // Replaces the product type list's filter outright with the four-number rule.
            showParameter.getListFilterParameter().setFilter(filter);//新增过滤条件
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("tradeno".equals(propertyName)) {
            // A new trade invalidates the operation and apply inputs; tradeNoSelectedEvent(null,
            // false, false) rebuilds cards and selects the earliest-dated one.
            this.clearLifeCycleOperation();
            this.clearApplyInfo();
            this.tradeNoSelectedEvent(null, false, false);
            setLabelText_forexSpot();
            return;
        } else if ("tradetype".equals(propertyName)) {
            // Cards belong to the old product type's trade, so they are deleted along with the
            // contract information.
            this.getModel().deleteEntryData("entryentity");// 发生选择事件时，删除卡片实体数据
            this.clearLifeCycleApplyInfo();
            // Cleared without an event so that the tradeno branch above does not fire and rebuild
            // cards for a trade that no longer fits.
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradeno", null);//清空交易单号
            this.updateContractByTradeType();
            this.updateLifeTypeItemsByTradeType();
            return;
        }
        // Later steps dereference both tradetype and tradeno, so nothing is done while either is
        // empty.
        if (EmptyUtil.isAnyoneEmpty(this.getModel().getValue("tradetype"), this.getModel().getValue("tradeno"))) {//只要有一个为空直接返回,至少选择产品类型以及交易单号
            return;
        }
        // The first change-set entry carries the new value that the product-type handlers use, for
        // example the newly chosen operation or swap leg.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        String lifeCycleOperation = (this.getModel().getValue("lifecycleoperation") == null ? LifeCycleApplyEdit.EMPTY_STR : (String) this.getModel().getValue("lifecycleoperation"));
        ProductTypeEnum tradeType = ProductTypeEnum.getEnumByValue(tradeTypeNumber);

        // Runs for every product type before the type-specific handler, so stale dates are cleared
        // before new ranges are derived.
        if ("applydate".equals(propertyName)) {
            this.applyDateChanged();
        }
        if ("ischoosedate".equals(propertyName)) {
            // Ticked means a delivery date range is used, so the single delivery date is cleared.
            // Unticked clears both range ends and refreshes the section control.
            if ((boolean) this.getModel().getValue("ischoosedate")) {// 跳期
                this.getModel().setValue("applydeliverydate", null);
            } else {
                this.getModel().setValue("expiredateend", null);
                this.getModel().setValue("expiredatestart", null);
                this.getView().updateView("expiredatesection");
            }
        }

        // Forward, spot, swap and option each have their own handler; any other product type gets
        // no further handling.
        switch (tradeType) {
            case FOREXFORWARD:
                this.propertyChangedForForward(propertyName, newValue, lifeCycleOperation);
                break;
            case FOREXSPOT:
                this.propertyChangedForSpot(propertyName, newValue, lifeCycleOperation);
                break;
            case FOREXSWAPS:
                this.propertyChangedForSwaps(propertyName, newValue, lifeCycleOperation);
                break;
            case FOREXOPTION:
                this.propertyChangedForOptions(propertyName, newValue, lifeCycleOperation);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "submit":
            case "unsubmit":
            case "unaudit":
                if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {// 操作失败
                    break;
                }
                this.getView().invokeOperation("refresh");
                break;

        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "bar_push":
                if (!BillStatusEnum.AUDIT.getValue().equals(this.getModel().getValue("billstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能对已审核状态的生命周期申请单进行操作，请重新选择数据", "LifeCycleApplyEdit_19", "tmc-tm-formplugin"), 2000);
                    evt.setCancel(true);
                } else if (BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "tm_lifecycle_apply", "isgenaratealready").getBoolean("isgenaratealready")) {
                    this.getView().showTipNotification(ResManager.loadKDString("下游已生成生命周期单，请重新选择数据", "LifeCycleApplyEdit_20", "tmc-tm-formplugin"), 2000);
                    evt.setCancel(true);
                } else {// 校验:如果交易单号在【生命周期单】存在未审核的单据
                    // Matches lifecycle bills on the same trade that are in save or submit status.
                    QFilter filter = new QFilter("tradebill", "=", ((DynamicObject) this.getModel().getValue("tradeno")).getPkValue()).and(new QFilter("billstatus", "in", new String[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()}));
                    if (QueryServiceHelper.exists("tm_businessbill", new QFilter[]{filter})) {
                        this.getView().showTipNotification(ResManager.loadResFormat("[{0}]该交易单存在未审批的生命周期单，请重新选择数据", "LifeCycleApplyEdit_18", "tmc-tm-formplugin", new Object[]{((DynamicObject) this.getModel().getValue("tradeno")).getString("number")}), 3000);
                        evt.setCancel(true);
                    } else {// 校验:如果交易单不是存续状态
                        // Reads the status from the trade referenced on the form, not from a fresh
                        // load.
                        String billStatus = ((DynamicObject) this.getModel().getValue("tradeno")).getString("billstatus");
                        if (!BillStatusEnum.SURVIVAL.getValue().equals(billStatus)) {
                            this.getView().showTipNotification(ResManager.loadResFormat("[{0}]该交易单不是存续状态，请重新选择数据", "LifeCycleApplyEdit_21", "tmc-tm-formplugin", new Object[]{((DynamicObject) this.getModel().getValue("tradeno")).getString("number")}), 3000);
                            evt.setCancel(true);
                        }
                    }

                }

                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();//申请金额,操作日,买入卖出金额
        if (!"opdate".equals(key) && !"buyamount".equals(key) && !"sellamount".equals(key) && !"lifecycleoperation".equals(key) && !"applydate".equals(key)) {
            return;
        }
        Object value = e.getValue();
        this.verifyInput(key, value, e);
    }

    /**
     * Keeps the operation date and applied delivery date strictly later than the apply date. Full
     * Date values are compared, so a date equal to the apply date is also cleared. Both are
     * cleared without events.
     */
    private void applyDateChanged() {
        Date applyDate = (Date) this.getModel().getValue("applydate");
        Date opDate = (Date) this.getModel().getValue("opdate");
        Date deliveryDate = (Date) this.getModel().getValue("applydeliverydate");
        if (!EmptyUtil.isAnyoneEmpty(applyDate, opDate) && !applyDate.before(opDate)) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", null);
        }
        if (!EmptyUtil.isAnyoneEmpty(applyDate, deliveryDate) && !applyDate.before(deliveryDate)) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", null);
        }
    }

    private void removeNonSelectedCards() {
        // 删除未选中卡片，倒序遍历避免删除后行号前移漏删
        for (int i = this.getModel().getEntryRowCount("entryentity") - 1; i >= 0; i--) {
            // Compares every row with the id saved in currentselectedcardid. Any row with another
            // id is deleted, so only the saved card survives.
            long currentSelectedCardId = (long) this.getModel().getValue("currentselectedcardid");
            long lifeCycleCardId = (long) this.getModel().getValue("lifecyclecardid", i);
            if (currentSelectedCardId != lifeCycleCardId) {
                this.getModel().deleteEntryRow("entryentity", i);
            }
        }
        // After deletion the kept card is the first row, so index 0 is stored and selected.
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currentselectedcardindex", 0);
        ((CardEntry) this.getView().getControl("entryentity")).selectCard(0);
    }

    private void propertyChangedForOptions(String propertyName, Object newValue, String lifeCycleOperation) {
        // Option handling. A new operation rebuilds the apply pane; an operation-date change under
        // exercise re-derives the delivery date; amount edits recompute the opposite amount; an
        // apply-date change rebuilds operation date ranges.
        switch (propertyName) {
            case "lifecycleoperation":
                this.clearApplyInfo();
                this.initApplyInfoForOptions((String) newValue);
                break;
            case "opdate":
                if (OP_TYPE_EXERCISE.equals(lifeCycleOperation)) {// 行权
                    this.setDeliveryDate();
                }
                break;
            case "buyamount":// 买入卖出金额可以录入，必须小于等于未交割金额
                this.buyAmountChanged();
                break;
            case "sellamount":
                this.sellAmountChanged();
                break;
            case "applydate":
                lifeCycleOperation = (lifeCycleOperation == null ? LifeCycleApplyEdit.EMPTY_STR : lifeCycleOperation);
                switch (lifeCycleOperation) {
                    case OP_TYPE_EXERCISE:// 行权
                        this.setDate_options_exercise();
                        break;
                    case OP_TYPE_GIVEUP:// 放弃行权
                    case OP_TYPE_FLAT:// 平仓
                        // Give-up and close share the option rule for operation dates: from the
                        // later of the apply date and trade date up to the adjusted expiry date.
                        this.setOpDate_options();
                        break;
                }
                break;
        }
    }

    private void propertyChangedForSwaps(String propertyName, Object newValue, String lifeCycleOperation) {
        // Swap handling. Cases that return (operation, amounts, delivery date, leg and swap type)
        // skip the second switch below. applydate, opdate and any unlisted field fall through to
        // it, which re-derives the delivery date from the operation date.
        switch (propertyName) {
            case "applydate":
                // Operation ranges are rebuilt in full when the apply date moves, because every
                // swap operation bounds the operation date by the apply date.
                lifeCycleOperation = (lifeCycleOperation == null ? LifeCycleApplyEdit.EMPTY_STR : lifeCycleOperation);
                switch (lifeCycleOperation) {
                    case OP_TYPE_EXPIREDEY:// 到期交割
                        this.setDate_swaps_expireDey();
                        break;
                    case OP_TYPE_DEFER:// 展期
                        this.setDate_swaps_defer();
                        break;
                    case OP_TYPE_FLAT:// 平仓
                        this.setDate_swaps_flat();
                        break;
                    case OP_TYPE_MAUDATE:// 提前
                        this.setDate_swaps_mauDate();
                        break;
                    case OP_TYPE_BDELIVERY:// 提前交割
                        this.setDate_swaps_bDelivery();
                        break;
                }
                break;
            case "opdate":// 操作日
                break;
            case "applydeliverydate":
                return;
            case "lifecycleoperation":
                this.clearApplyInfo();
                this.initApplyInfoForSwaps((String) newValue);
                if (OP_TYPE_BDELIVERY.equals(lifeCycleOperation)) {
                    // initApplyInfoControl, called just before, clears the mandatory flag, so
                    // early delivery has to set it again here.
                    TcViewInputHelper.registerMustInput(this.getView(), true, "applydeliverydate");// 必填
                }
                return;
            case "buyamount":
                this.buyAmountChanged();// 根据买入、卖出币种、金额，计算卖出、买入币种,金额
                return;
            case "sellamount":
                this.sellAmountChanged();
                return;
            case "farornear":
                // Reloads the swap trade, because biztype, currencies and direction differ between
                // the near leg and the far leg.
                DynamicObject originalRow = BusinessDataServiceHelper.loadSingle(((DynamicObject) this.getModel().getValue("tradeno")).getPkValue(), BusinessDataServiceHelper.newDynamicObject("tm_forex_swaps").getDynamicObjectType());
                this.setBizTypeAndCurrencyForForexSwaps(originalRow);
                // Direction is buy when the pair starts with the buy currency's number, sell
                // otherwise. With pair AAABBB and buy currency AAA the result is buy.
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "direction", originalRow.getString("pair").startsWith(((DynamicObject) this.getModel().getValue("buycurrency")).getString("number")) ? TradeDirectionEnum.buy.getValue() : TradeDirectionEnum.sell.getValue());
                this.updateLifeTypeItemsByFarOrNear();
                Object tradeId = ((DynamicObject) this.getModel().getValue("tradeno")).getPkValue();
                QFilter filter = new QFilter("tradebillid", "=", tradeId);
                // Loads all business records of the trade and rebuilds cards from the chosen leg
                // only. farornear is passed in as not null, so dealWithFarOrNear does not pick a
                // leg itself.
                DynamicObject[] bizrecords = BusinessDataServiceHelper.load("tm_bizrecord", "bizdate,enddate,exrate,restamt,swapdir,desc", new QFilter[]{filter});
                bizrecords = this.dealWithFarOrNear(bizrecords, (String) newValue, true);
                this.initLifeCycleCards(bizrecords, null);

                // After the cards are rebuilt, an operation already chosen is re-applied by
                // calling this handler again as if the operation had changed, which resets dates
                // and amounts for the new card.
                String op = this.getString("lifecycleoperation");
                if (EmptyUtil.isNoEmpty(op)) {
                    this.propertyChangedForSwaps("lifecycleoperation", op, op);
                }
                return;
            case "swaptype":
                // A new swap type may not offer the current operation, so it is cleared without an
                // event before the combo items are rebuilt.
                this.setNull("lifecycleoperation");// 清空生命周期
                this.updateLifeTypeItemsByFarOrNear();
                return;
        }

        // Shared swap rules that follow an operation-date or apply-date change. Maturity delivery
        // copies the operation date to the delivery date; defer bounds the new delivery date after
        // the old one; early operations start the delivery date at the operation date.
        switch (lifeCycleOperation) {
            case OP_TYPE_EXPIREDEY:// 到期交割
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
                break;
            case OP_TYPE_DEFER:// 展期
                this.setExpireDateByOpDate();
                break;
            case OP_TYPE_MAUDATE:// 提前
                this.setMinDate("applydeliverydate", (Date) this.getModel().getValue("opdate"));
                break;
            case OP_TYPE_BDELIVERY:// 提前交割
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
                this.setMinDate("applydeliverydate", (Date) this.getModel().getValue("opdate"));
                break;
        }
    }

    private void propertyChangedForSpot(String propertyName, Object newValue, String lifeCycleOperation) {
        // Spot handling. The apply date bounds the operation date, the operation date becomes the
        // delivery date at maturity, and amount edits recompute each other.
        switch (propertyName) {
            case "applydate":
                lifeCycleOperation = (lifeCycleOperation == null ? LifeCycleApplyEdit.EMPTY_STR : lifeCycleOperation);
                switch (lifeCycleOperation) {
                    case OP_TYPE_EXPIREDEY:// 到期交割
                        this.setDate_spot_expireDey();
                        break;
                    case OP_TYPE_FLAT:// 平仓
                        // Spot close allows operation dates from the apply date up to and
                        // including the card's delivery date.
                        this.setOpDate(true);
                        break;
                }
                break;
            case "opdate":
                switch (lifeCycleOperation) {
                    case OP_TYPE_EXPIREDEY:// 到期交割
                        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
                        break;
                }
                break;
            case "lifecycleoperation":
                this.clearApplyInfo();
                this.initApplyInfoForSpot((String) newValue);
                break;
            case "buyamount":
                this.buyAmountChanged();
                break;
            case "sellamount":
                this.sellAmountChanged();
                break;
        }
    }

    private void propertyChangedForForward(String propertyName, Object newValue, String lifeCycleOperation) {
        // Forward handling covers maturity delivery, early delivery, close, defer and early
        // maturity. Apply-date changes rebuild operation ranges; operation-date changes rebuild
        // delivery date ranges.
        switch (propertyName) {
            case "applydate":
                lifeCycleOperation = (lifeCycleOperation == null ? LifeCycleApplyEdit.EMPTY_STR : lifeCycleOperation);
                switch (lifeCycleOperation) {
                    case OP_TYPE_EXPIREDEY:// 到期交割
                        this.setDate_forward_expireDey();
                        break;
                    case OP_TYPE_BDELIVERY:// 提前交割
                        this.setDate_forward_bDelivery();
                        break;
                    case OP_TYPE_FLAT:// 平仓
                        this.setOpDate(true);
                        break;
                    case OP_TYPE_DEFER:// 展期
                        this.setDate_forward_defer();
                        break;
                    case OP_TYPE_MAUDATE:// 提前
                        this.setDate_forward_mauDate();
                        break;
                }
                break;
            case "opdate":
                switch (lifeCycleOperation) {
                    case OP_TYPE_EXPIREDEY:// 到期交割
                        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
                        break;
                    case OP_TYPE_BDELIVERY:// 提前交割
                        this.setMinDate("applydeliverydate", (Date) this.getModel().getValue("opdate"));
                        break;
                    case OP_TYPE_DEFER:// 展期
                        // Defer moves delivery past the old date, so its allowed range and the
                        // range section start after the later of the operation date and the day
                        // after the old delivery date.
                        this.setExpireDateAndSectionByOpDate();
                        break;
                    case OP_TYPE_MAUDATE:// 提前
                        // Same bounds as setDate_forward_mauDate but without touching the
                        // operation date: the new delivery date or range must fall between the
                        // operation date and the day before the card's delivery date, or its range
                        // end.
                        Date dOpDate = (Date) this.getModel().getValue("opdate");
                        Date exDateRangeEndDate = (Date) this.getModel().getValue("exdaterange_enddate");
                        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
                        deliveryDate = deliveryDate == null ? exDateRangeEndDate : deliveryDate;
                        Date previousDeliveryDay = null;
                        if (deliveryDate != null) {
                            // Falls back to the range end when the card has no single delivery
                            // date; with neither, the max stays null and setMaxDate disables the
                            // field.
                            previousDeliveryDay = DateUtils.getNextDay(deliveryDate, -1);
                        }
                        this.setMinDate("applydeliverydate", dOpDate);
                        this.setMaxDate("applydeliverydate", previousDeliveryDay);
                        ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMinDate(dOpDate);
                        ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMaxDate(previousDeliveryDay);
                        break;
                }
                break;
            case "lifecycleoperation":
                this.clearApplyInfo();
                this.initApplyInfoForForward((String) newValue);
                if (OP_TYPE_BDELIVERY.equals(lifeCycleOperation)) {
                    // Early delivery needs an explicit delivery date, so applydeliverydate is made
                    // mandatory after initApplyInfoControl has reset that flag.
                    TcViewInputHelper.registerMustInput(this.getView(), true, "applydeliverydate");
                }
                break;
            case "buyamount":// 买入金额变化时
                this.buyAmountChanged();
                break;
            case "sellamount":
                this.sellAmountChanged();
                break;
        }
    }

    /**
     * Loads the chosen trade and fills the form from it. selectedRowId picks a card (null means
     * the earliest). isInitForm marks a call from afterBindData. isShowApplyPane keeps the stored
     * card and shows the apply pane.
     */
    private void tradeNoSelectedEvent(Long selectedRowId, boolean isInitForm, boolean isShowApplyPane) {// 生命周期申请单选择交易单事件
        if (this.getModel().getValue("tradeno") == null) {
            return;
        }
        Object tradeId = ((DynamicObject) this.getModel().getValue("tradeno")).getPkValue();
        String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        String tradeBillEntityName = this.getTradeBillEntityName(tradeTypeNumber);
        // Loads the full trade bill of the entity that matches the product type, since apply-date
        // limits, org, currencies and pair come from it.
        DynamicObject originalTradeBill = BusinessDataServiceHelper.loadSingle(tradeId, BusinessDataServiceHelper.newDynamicObject(tradeBillEntityName).getDynamicObjectType());
        this.setApplyDate(originalTradeBill);
        // A finished trade cannot be chosen again, so the selection is rejected and cleared. A
        // bill being reopened with its apply pane is exempt from this check.
        if (!isShowApplyPane && BillStatusEnum.FINISH.getValue().equals(originalTradeBill.getString("billstatus"))) {// 交易单结束
            this.getView().showTipNotification(ResManager.loadResFormat("[{0}]交易单已结束，请选择其他交易单号", "LifeCycleApplyEdit_17", "tmc-tm-formplugin", new Object[]{originalTradeBill.get("billno")}), 3000);
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradeno", null);
            return;
        }
        // setValueWhenValueNotNull uses setValue, so the org change fires its own property event.
        this.setValueWhenValueNotNull("org", originalTradeBill, "org");

        // A submitted or audited bill being reopened keeps just its saved card, because the
        // trade's records may have changed since the bill was made.
        if (isInitForm && isShowApplyPane && (BillStatusEnum.SUBMIT.getValue().equals(this.getModel().getValue("billstatus")) || BillStatusEnum.AUDIT.getValue().equals(this.getModel().getValue("billstatus")))) {
            this.removeNonSelectedCards();
            CardEntry cardEntry = this.getView().getControl("entryentity");
            // The card's date panels are shown only for the kind of date it holds: a single
            // delivery date or a date range.
            cardEntry.setChildVisible((this.getModel().getValue("deliverydate", 0)) != null, 0, "deliverydatepanelap");
            cardEntry.setChildVisible((this.getModel().getValue("exdaterange_startdate", 0)) != null, 0, "exdaterangepanelap");

            this.setCardLabel();//卡片标题
            this.selectCard(selectedRowId);
        } else {
            QFilter filter = new QFilter("tradebillid", "=", tradeId);//交易单号
            // Records are loaded ordered by lv then seqno, which is the row order of the cards.
            DynamicObject[] bizRecords = BusinessDataServiceHelper.load("tm_bizrecord", "bizdate,enddate,exrate,restamt,swapdir,desc", new QFilter[]{filter}, "lv,seqno asc");
            if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {// 掉期
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "swaptype", originalTradeBill.get("swaptype"));
                // Swap cards show one leg only; the swap type is copied first because the
                // operation combo depends on it.
                bizRecords = this.dealWithFarOrNear(bizRecords, null, isInitForm);
            }
            this.initLifeCycleCards(bizRecords, selectedRowId);//初始化卡片
        }

        // Contract fields are filled after the cards exist. setUnExpireCurrency and the direction
        // rule read the currencies this call sets.
        this.setValForContract(isInitForm, tradeTypeNumber, originalTradeBill);//买入，卖出币别，未交割金额

        if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {
            this.updateLifeTypeItemsByFarOrNear();//选择交易单事件，生命周期变更下拉列表项
        }
        // The card panel is shown only when at least one card has an undelivered amount; the apply
        // pane follows isShowApplyPane.
        if (this.getModel().getEntryEntity("entryentity").size() > 0) {//卡片条数大于0
            this.getView().setVisible(true, "lifecycleapplypanel");//左侧卡片容器可见
            this.getView().setVisible(isShowApplyPane, "applypane");//申请信息
        }
        // Only a reopened bill keeps its saved remaining amount; every other path resets it to the
        // current card's full undelivered amount.
        if (!isInitForm || !isShowApplyPane) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", this.getModel().getValue("unexpireamount"));//未交割金额
        }
    }

    private void setLabelText_forexSpot() {
        // Spot trades label the card date plainly as the delivery date; other product types label
        // it as the adjusted delivery date.
        if (EmptyUtil.isEmpty(this.getModel().getValue("tradetype"))) {
            return;
        }
        String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        if (ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)) {
            ((Label) this.getView().getControl("deliverydatelab")).setText(ResManager.loadKDString("交割日：", "LifeCycleApplyEdit_6", "tmc-tm-formplugin"));
        } else {
            ((Label) this.getView().getControl("deliverydatelab")).setText(ResManager.loadKDString("调整交割日：", "LifeCycleApplyEdit_7", "tmc-tm-formplugin"));
        }
    }

    private void setApplyDate(DynamicObject originalTradeBill) {// 申请日
        // Pre-fills an empty apply date with today only if the trade's business date is not after
        // today. The trade's business date is always set as the earliest allowed apply date.
        Date bizDate = originalTradeBill.getDate("bizdate");
        Date currentDate = DateUtils.getCurrentDate();
        if (EmptyUtil.isEmpty(this.getModel().getValue("applydate")) && bizDate != null && !bizDate.after(currentDate)) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydate", currentDate);
        }
        // A trade without a business date passes null, which disables the apply date field through
        // setMinDate.
        this.setMinDate("applydate", bizDate);
    }

    private String getTradeBillEntityName(String tradeTypeNumber) {
        // Any product type number other than forward, spot or swap maps to the option trade
        // entity.
        if (ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber)) {
            return "tm_forex_forward";
        } else if (ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)) {
            return "tm_forex";
        } else if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {
            return "tm_forex_swaps";
        } else {
            return "tm_forex_options";
        }
    }

    private void setValForContract(boolean isInitForm, String tradeTypeNumber, DynamicObject originalTradeBill) {
        // Copies contract fields by product type. Options bring expiry, option direction, trade
        // direction, delivery way and option type; forwards bring only the delivery way.
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)) {// 外汇期权
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "adjexpiredate", originalTradeBill.get("adjexpiredate"));
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "optionsdirect", originalTradeBill.get("tradetype"));
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradedirect", originalTradeBill.get("tradedirect"));
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deliveryway", originalTradeBill.get("deliveryway"));
            // setValue here fires a property event, unlike the silent writes above it.
            this.getModel().setValue("optiontype", originalTradeBill.get("optiontype"));//期权类型
        } else if (ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber)) {// 外汇远期:判断交割方式：现金交割或无本金
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deliveryway", originalTradeBill.get("deliveryway"));
        }
        // Swaps derive biztype and currencies from the chosen leg; every other product type takes
        // biztype from the trade.
        if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {// 掉期按近端/远端设置业务类型和币别
            this.setBizTypeAndCurrencyForForexSwaps(originalTradeBill);
        } else {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "biztype", originalTradeBill.get("biztype"));
            // A non-option trade counts as buying when its trade direction is buy. An option
            // counts as buying for a call bought or a put sold. Buying keeps the trade's currency
            // as buy currency and its sell currency as sell currency; otherwise the two are
            // swapped.
            if (!ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber) && TradeDirectionEnum.buy.getValue().equals(originalTradeBill.get("tradedirect")) || ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber) && ("call".equals(this.getString("optionsdirect")) && TradeDirectionEnum.buy.getValue().equals(this.getString("tradedirect")) || "put".equals(this.getString("optionsdirect")) && TradeDirectionEnum.sell.getValue().equals(this.getString("tradedirect")))) {// 买入
                this.setValueWhenValueNotNull("buycurrency", originalTradeBill, "currency");
                this.setValueWhenValueNotNull("sellcurrency", originalTradeBill, "sellcurrency");
            } else {
                this.setValueWhenValueNotNull("buycurrency", originalTradeBill, "sellcurrency");
                this.setValueWhenValueNotNull("sellcurrency", originalTradeBill, "currency");
            }
        }
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "fxquote", originalTradeBill.get("fxquote"));
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pair", originalTradeBill.get("pair"));

        // Runs after the currencies and pair are set, because it derives the undelivered currency
        // from them.
        this.setUnExpireCurrency();

        // Direction is buy when the trade's pair starts with the buy currency's number;
        // initDealInfoPane later uses it to decide which downstream amount is the buy amount.
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "direction", originalTradeBill.getString("pair").startsWith(((DynamicObject) this.getModel().getValue("buycurrency")).getString("number")) ? TradeDirectionEnum.buy.getValue() : TradeDirectionEnum.sell.getValue());

        if (!isInitForm && ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber)) {// 外汇远期，判断日期是否是日期段
            // Fired with an event, so propertyChanged clears either the single delivery date or
            // the date range to match the trade's isdaterange flag.
            this.getModel().setValue("ischoosedate", originalTradeBill.getBoolean("isdaterange"));
        }
    }

    private void setUnExpireCurrency() {
        // The undelivered amount is expressed in whichever currency leads the pair. Nothing is set
        // while the pair or buy currency is empty.
        Object pair = this.getModel().getValue("pair");
        Object buyCurrency = this.getModel().getValue("buycurrency");
        if (EmptyUtil.isAnyoneEmpty(pair, buyCurrency)) {
            return;
        }
        // With pair AAABBB, a buy currency AAA is used; otherwise the sell currency is used.
        Object currency = ((String) pair).startsWith(((DynamicObject) buyCurrency).getString("number")) ? buyCurrency : this.getModel().getValue("sellcurrency");//未交割所用币别
        this.getModel().setValue("currency", currency);
    }

    private void setBizTypeAndCurrencyForForexSwaps(DynamicObject originalRow) {// 设置掉期对应字段的的值,远期或即期的biztype
        // The near leg ("spot") keeps the trade's biztype. The far leg reverses buy and sell, and
        // any other trade biztype becomes "diff".
        if ("spot".equals(this.getModel().getValue("farornear"))) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "biztype", originalRow.get("biztype"));
        } else if (ForexBizTypeEnum.buy.getValue().equals(originalRow.get("biztype"))) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "biztype", ForexBizTypeEnum.sell.getValue());
        } else if (ForexBizTypeEnum.sell.getValue().equals(originalRow.get("biztype"))) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "biztype", ForexBizTypeEnum.buy.getValue());
        } else {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "biztype", "diff");
        }
        // Buy direction on the near leg, or sell direction on the far leg, keeps the trade's
        // currency as buy currency; the other two cases swap the currencies.
        if (TradeDirectionEnum.buy.getValue().equals(originalRow.get("tradedirect")) && "spot".equals(this.getModel().getValue("farornear")) || TradeDirectionEnum.sell.getValue().equals(originalRow.get("tradedirect")) && "fwd".equals(this.getModel().getValue("farornear"))) {// 买入
            this.setValueWhenValueNotNull("buycurrency", originalRow, "currency");
            this.setValueWhenValueNotNull("sellcurrency", originalRow, "sellcurrency");
        } else {
            this.setValueWhenValueNotNull("buycurrency", originalRow, "sellcurrency");
            this.setValueWhenValueNotNull("sellcurrency", originalRow, "currency");
        }
    }

    private DynamicObject[] dealWithFarOrNear(DynamicObject[] bizrecords, String farOrNear, boolean isInitForm) {
        // When no leg is given, the near leg is chosen if any near record still has a positive
        // remaining amount, and the far leg otherwise. For example, near records with amounts 0
        // and 50 pick "spot".
        if (farOrNear == null) {
            farOrNear = "fwd";
            for (DynamicObject bizrecord : bizrecords) {
                BigDecimal restAmt = (BigDecimal) bizrecord.get("restamt");
                if ("isnear".equals(bizrecord.get("swapdir")) && restAmt != null && restAmt.compareTo(BigDecimal.ZERO) > 0) {
                    farOrNear = "spot";
                    break;
                }
            }
            if (!isInitForm) {
                // Only outside form initialisation is the chosen leg written. setValue fires
                // propertyChanged, whose swap farornear branch reloads currencies and cards for
                // that leg.
                this.getModel().setValue("farornear", farOrNear);
            }
        }
        return this.filterCardsByFarOrNear(bizrecords);
    }

    private DynamicObject[] filterCardsByFarOrNear(DynamicObject[] bizrecords) {
        // Keeps records whose swapdir is isnear for the near leg; any other farornear value, null
        // included, keeps the isfar records.
        String farOrNear = (String) this.getModel().getValue("farornear");
        List<DynamicObject> list;
        if ("spot".equals(farOrNear)) {
            list = Arrays.stream(bizrecords).filter(row -> "isnear".equals(row.get("swapdir"))).collect(Collectors.toList());
        } else {
            list = Arrays.stream(bizrecords).filter(row -> "isfar".equals(row.get("swapdir"))).collect(Collectors.toList());
        }
        return list.toArray(new DynamicObject[list.size()]);
    }

    private void initLifeCycleCards(DynamicObject[] bizrecords, Long selectedRowId) {// 初始化卡片
        // Old cards are always removed first, so a trade with no remaining records leaves the
        // entry empty.
        this.getModel().deleteEntryData("entryentity");// 发生选择事件时，删除卡片实体数据
        CardEntry cardEntry = ((CardEntry) this.getView().getControl("entryentity"));
        for (DynamicObject bizrecord : bizrecords) {
            BigDecimal restAmt = bizrecord.getBigDecimal("restamt");
            // Records with a zero remaining amount are already fully delivered and get no card; a
            // null remaining amount still gets one.
            if (restAmt == null || restAmt.compareTo(BigDecimal.ZERO) != 0) {// 未交割金额不为零的才显示
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("cardtitle", bizrecord.getString("desc"), index);// 首标题
                this.getModel().setValue("lifecyclecardid", bizrecord.getPkValue(), index);
                Date bizDate = (Date) bizrecord.get("bizdate");
                Date endDate = (Date) bizrecord.get("enddate");
                // Both start and end dates present make the card a date-range card and hide its
                // single-date panel; otherwise the range panel is hidden and the single date is
                // shown only when present.
                if (!EmptyUtil.isAnyoneEmpty(bizDate, endDate)) {
                    this.getModel().setValue("exdaterange_startdate", bizDate, index);// 交易单交割日段
                    this.getModel().setValue("exdaterange_enddate", endDate, index);
                    cardEntry.setChildVisible(false, index, "deliverydatepanelap");// 日期段
                } else {
                    cardEntry.setChildVisible(false, index, "exdaterangepanelap");// 交割日
                    if (bizDate == null) {
                        cardEntry.setChildVisible(false, index, "deliverydatepanelap");// 日期
                    } else {
                        this.getModel().setValue("deliverydate", bizDate, index);// 交易单日期
                    }
                }
                // The rate label is one control shared by all cards, so setting it per card gives
                // the same text each time.
                this.setCardLabel();

                this.getModel().setValue("rate", bizrecord.get("exrate"), index);
                this.getModel().setValue("unexpireamount", restAmt, index);//未交割金额
            }
        }
        this.selectCard(selectedRowId);//默认选中交割日最早卡片
    }

    private void setCardLabel() {
        // The rate caption depends on product type: forward rate for forwards and swaps, spot rate
        // for spot, strike rate for options.
        String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        Label rateLabel = ((Label) this.getView().getControl("ratelab"));
        if (ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber) || ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {
            rateLabel.setText(ResManager.loadKDString("远期汇率：", "LifeCycleApplyEdit_1", "tmc-tm-formplugin"));
        } else if (ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)) {
            rateLabel.setText(ResManager.loadKDString("即期汇率：", "LifeCycleApplyEdit_2", "tmc-tm-formplugin"));
        } else if (ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)) {
            rateLabel.setText(ResManager.loadKDString("执行汇率：", "LifeCycleApplyEdit_3", "tmc-tm-formplugin"));
        }
    }

    private void selectCard(Long selectedRowId) {// 选中最早交割日的卡片,设置当前选中的卡片id和索引
        // With an id, selects the row carrying that business record id and stores only its index.
        // If no row matches, nothing is selected and the stored index is unchanged.
        if (selectedRowId != null) {
            for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
                if (selectedRowId == (long) this.getModel().getValue("lifecyclecardid", i)) {
                    ((CardEntry) this.getView().getControl("entryentity")).selectCard(i);
                    TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currentselectedcardindex", i);
                    return;
                }
            }
        } else {
            if (this.getModel().getEntryRowCount("entryentity") == 0) {
                return;
            }
            int selectedIndex = 0;
            // A card's date is its delivery date, or its range end when it has none. The first row
            // is the starting candidate even if its date is null.
            Date date = (this.getModel().getValue("deliverydate", 0) == null ? (Date) this.getModel().getValue("exdaterange_enddate", 0) : (Date) this.getModel().getValue("deliverydate", 0));
            Date rowDate = null;
            for (int i = 1; i < this.getModel().getEntryRowCount("entryentity"); i++) {
                rowDate = (this.getModel().getValue("deliverydate", i) == null ? (Date) this.getModel().getValue("exdaterange_enddate", i) : (Date) this.getModel().getValue("deliverydate", i));
                // A later row wins when it has a date and the current best has none or is later.
                // For dates null, day 5, day 3 the index moves 0, then 1, then 2.
                if (rowDate != null && (date == null || rowDate.compareTo(date) < 0)) {
                    selectedIndex = i;
                    date = rowDate;
                }
            }
            ((CardEntry) this.getView().getControl("entryentity")).selectCard(selectedIndex);
            // Both the card id and the index are stored, since entryRowClick compares against the
            // index and removeNonSelectedCards against the id.
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currentselectedcardid", this.getModel().getValue("lifecyclecardid", selectedIndex));
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currentselectedcardindex", selectedIndex);
        }
    }

    private void initDealInfoPane() {
        // Shows the downstream lifecycle bill generated from this application. The pane is hidden
        // unless the bill is audited and such a bill exists; isUnitTest bypasses both checks.
        DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
        if (tradeType == null) {
            this.getView().setVisible(false, "dealinfopane");
            return;
        }
        String tradeTypeNumber = tradeType.getString("number");
        if (!BillStatusEnum.AUDIT.getValue().equals(this.getModel().getValue("billstatus")) && !isUnitTest()) {// 未审核和非单测
            this.getView().setVisible(false, "dealinfopane");
            return;
        }
        // Looks up tm_businessbill bills linked from this application; the first result is shown.
        DynamicObject[] targetBill = TcBotpHelper.getTargetBill("tm_lifecycle_apply", this.getModel().getValue("id"), "tm_businessbill", null);
        if (targetBill == null) {
            this.getView().setVisible(false, "dealinfopane");
            if (!isUnitTest()) {
                return;
            } else {
                // In the isUnitTest case a new empty tm_businessbill stands in so the rest of the
                // method can run.
                targetBill = new DynamicObject[]{BusinessDataServiceHelper.newDynamicObject("tm_businessbill")};
            }
        }
        DynamicObject dynamicObject = targetBill[0];
        String ope = (String) this.getModel().getValue("lifecycleoperation");
        this.getView().setVisible(true, "dealinfopane");
        // Each operation hides the rate and date fields that do not belong to it. Defer and early
        // maturity are tested first, and close is split by whether the product type is an option.
        if (OP_TYPE_DEFER.equals(ope)) {// 展期时，不可见提前汇率、平仓汇率、提前交割汇率、结算日、价差金额
            this.getView().setVisible(false, "beforerate", "closerate", "bdeliveryrate", "settledate", "premium_src");
        } else if (OP_TYPE_MAUDATE.equals(ope)) {// 提前时，不可见展期汇率、平仓汇率、提前交割汇率、结算日、价差金额
            this.getView().setVisible(false, "deferrate", "closerate", "bdeliveryrate", "settledate", "premium_src");
        } else if (!ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber) && OP_TYPE_FLAT.equals(ope)) {
            this.getView().setVisible(false, "tradedeliverydaysection", "tradedeliverydate", "deferrate", "beforerate", "bdeliveryrate", "settledate", "premium_src");
        } else if (OP_TYPE_BDELIVERY.equals(ope)) {
            this.getView().setVisible(false, "tradedeliverydaysection", "deferrate", "beforerate", "closerate", "settledate", "premium_src");
        } else if (OP_TYPE_EXPIREDEY.equals(ope)) {
            this.getView().setVisible(false, "tradedeliverydaysection", "deferrate", "beforerate", "closerate", "bdeliveryrate", "settledate", "premium_src");
        } else if (ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber) && OP_TYPE_FLAT.equals(ope)) {
            this.getView().setVisible(false, "tradedeliverydaysection", "tradedeliverydate", "deferrate", "beforerate", "bdeliveryrate", "closerate");
        } else if (OP_TYPE_EXERCISE.equals(ope)) {
            this.getView().setVisible(false, "tradedeliverydaysection", "deferrate", "beforerate", "closerate", "bdeliveryrate", "settledate", "premium_src");
        } else if (OP_TYPE_GIVEUP.equals(ope)) {
            this.getView().setVisible(false, "tradedeliverydate", "tradedeliverydaysection", "deferrate", "beforerate", "closerate", "bdeliveryrate", "settledate", "premium_src");
        }

        // Defer and early maturity change the delivery date, so the trade date captions read as
        // adjusted delivery date and range.
        if (OP_TYPE_DEFER.equals(ope) || OP_TYPE_MAUDATE.equals(ope)) {
            ((DateEdit) this.getView().getControl("tradedeliverydate")).setCaption(new LocaleString(ResManager.loadKDString("调整交割日", "LifeCycleApplyEdit_25", "tmc-tm-formplugin")));
            ((DateRangeEdit) this.getView().getControl("tradedeliverydaysection")).setCaption(new LocaleString(ResManager.loadKDString("调整交割日区间", "LifeCycleApplyEdit_26", "tmc-tm-formplugin")));
        }

        // The downstream bill's isdaterange flag decides whether its single delivery date or its
        // delivery date range is shown.
        if (!dynamicObject.getBoolean("isdaterange")) {// 不是日期区间
            this.getView().setVisible(false, "tradedeliverydaysection");
        } else {
            this.getView().setVisible(false, "tradedeliverydate");
        }
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradebillstatus", dynamicObject.get("billstatus"));
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradenumber", dynamicObject.get("billno"));
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradeopdate", dynamicObject.get("bizdate"));
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradedeliverydate", dynamicObject.get("deliverydate"));
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deferrate", dynamicObject.get("spotrate_dey"));
        // Defer, early and early delivery rates all show the same downstream delivery spot rate;
        // which of them is visible depends on the operation.
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "beforerate", dynamicObject.get("spotrate_dey"));
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "closerate", dynamicObject.get("execexrate"));
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bdeliveryrate", dynamicObject.get("spotrate_dey"));

        // When direction is buy, the downstream bizamt1 is the buy amount and bizamt2 the sell
        // amount; for sell they are swapped.
        if (TradeDirectionEnum.buy.getValue().equals(this.getModel().getValue("direction"))) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradebuyamount", dynamicObject.get("bizamt1"));
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradesellamount", dynamicObject.get("bizamt2"));
        } else {// 卖出
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradebuyamount", dynamicObject.get("bizamt2"));
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradesellamount", dynamicObject.get("bizamt1"));
        }
        // The range ends and premium currency use setValue, so their property events fire, unlike
        // the neighbouring silent writes.
        this.getModel().setValue("tradedeliverydaysection_startdate", dynamicObject.get("deydate_start"));
        this.getModel().setValue("tradedeliverydaysection_enddate", dynamicObject.get("deydate_end"));
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "settledate", dynamicObject.get("plsettledate"));
        this.getModel().setValue("premcurrency_src", dynamicObject.get("settlecurrency"));
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "premium_src", dynamicObject.get("settleamount"));
    }

    private void updateLifeTypeItemsByFarOrNear() {
        // Rebuilds swap operation items. SpotToSpot offers the spot set; SpotToFwd offers the spot
        // set for the near leg and the forward set for the far leg; FwdToFwd offers the forward
        // set.
        if (EmptyUtil.isEmpty(this.getModel().getValue("tradetype"))) {
            return;
        }
        String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        if (!ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {// 不是掉期
            return;
        }
        ComboEdit lifeCycleOperation = this.getControl("lifecycleoperation");
        List<ComboItem> data = new ArrayList<>();
        // Items are left untouched while farornear or swaptype equals the empty string; any other
        // unmatched swap type sets an empty item list.
        if (!EMPTY_STR.equals(this.getModel().getValue("farornear")) && !EMPTY_STR.equals(this.getModel().getValue("swaptype"))) {
            if ("SpotToSpot".equals(this.getModel().getValue("swaptype"))) {// Spot to Spot	到期交割、平仓
                data = this.assembleLifeCycleOpeItemsForSpot();
            } else if ("SpotToFwd".equals(this.getModel().getValue("swaptype"))) {// spot to fwd:spot(到期交割、平仓)、fwd(到期交割、提前交割、平仓、展期、提前)
                if ("spot".equals(this.getModel().getValue("farornear"))) {//近端
                    data = this.assembleLifeCycleOpeItemsForSpot();
                } else {//远端
                    data = this.assembleLifeCycleOpeItemsForForward();
                }
            } else if ("FwdToFwd".equals(this.getModel().getValue("swaptype"))) {// fwd to Fwd	到期交割、平仓、展期、提前、提前交割
                data = this.assembleLifeCycleOpeItemsForForward();
            }
            lifeCycleOperation.setComboItems(data);
        }
    }

    // 根据产品类型更新合同部分的字段是否可见
    private void updateContractByTradeType() {
        // Shows the contract fields for the product type: all four option fields for options, only
        // delivery way for forwards, none for spot and swaps. With no product type only the swap
        // fields are hidden.
        if (this.getModel().getValue("tradetype") == null) {
            this.getView().setVisible(false, "swaptype", "farornear");
            return;
        }
        String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)) {// 如果是外汇期权业务
            this.getView().setVisible(true, "adjexpiredate", "optionsdirect", "tradedirect", "deliveryway");//调整到期日
        } else if (ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber)) {
            this.getView().setVisible(true, "deliveryway");
            this.getView().setVisible(false, "adjexpiredate", "optionsdirect", "tradedirect");
        } else {// 外汇即掉期
            this.getView().setVisible(false, "adjexpiredate", "optionsdirect", "tradedirect", "deliveryway");
        }
    }

    //选择交易单根据产品类型更新生命周期变更栏位的下拉列表项
    private void updateLifeTypeItemsByTradeType() {
        // Sets the operation items per product type. Swaps only reveal their type and leg fields,
        // because their items come from updateLifeTypeItemsByFarOrNear once those are known.
        if (this.getModel().getValue("tradetype") == null) {
            this.getView().setVisible(false, "swaptype", "farornear");
            return;
        }
        String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        ComboEdit lifeCycleOperation = this.getControl("lifecycleoperation");
        if (ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber)) {// 远期
            this.getView().setVisible(false, "swaptype", "farornear");
            lifeCycleOperation.setComboItems(this.assembleLifeCycleOpeItemsForForward());
        } else if (ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)) {// 即期
            this.getView().setVisible(false, "swaptype", "farornear");
            lifeCycleOperation.setComboItems(this.assembleLifeCycleOpeItemsForSpot());
        } else if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {// 掉期
            this.getView().setVisible(true, "swaptype", "farornear");

        } else if (ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)) {// 期权
            this.getView().setVisible(false, "swaptype", "farornear");
            lifeCycleOperation.setComboItems(this.assembleLifeCycleOpeItemsForOptions());
        }
    }

    private List<ComboItem> assembleLifeCycleOpeItemsForOptions() {// 期权
        // Options offer exercise, give up and close.
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("行权", "LifeCycleApplyEdit_4", "tmc-tm-formplugin")), OP_TYPE_EXERCISE));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("放弃行权", "LifeCycleApplyEdit_5", "tmc-tm-formplugin")), OP_TYPE_GIVEUP));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("平仓", "LifeCycleApplyEdit_14", "tmc-tm-formplugin")), OP_TYPE_FLAT));
        return data;
    }

    // 即期、掉期到期交割
    private List<ComboItem> assembleLifeCycleOpeItemsForSpot() {
        // Spot trades and the near leg of SpotToSpot and SpotToFwd swaps offer only maturity
        // delivery and close.
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("到期交割", "LifeCycleApplyEdit_12", "tmc-tm-formplugin")), OP_TYPE_EXPIREDEY));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("平仓", "LifeCycleApplyEdit_14", "tmc-tm-formplugin")), OP_TYPE_FLAT)); //平仓
        return data;
    }

    private List<ComboItem> assembleLifeCycleOpeItemsForForward() {
        // Forwards and forward-style swap legs offer maturity delivery, early delivery, close,
        // defer and early maturity.
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("到期交割", "LifeCycleApplyEdit_12", "tmc-tm-formplugin")), OP_TYPE_EXPIREDEY));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("提前交割", "LifeCycleApplyEdit_13", "tmc-tm-formplugin")), OP_TYPE_BDELIVERY));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("平仓", "LifeCycleApplyEdit_14", "tmc-tm-formplugin")), OP_TYPE_FLAT));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("展期", "LifeCycleApplyEdit_15", "tmc-tm-formplugin")), OP_TYPE_DEFER));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("提前", "LifeCycleApplyEdit_16", "tmc-tm-formplugin")), OP_TYPE_MAUDATE));
        return data;
    }

    private void buyAmountChanged() {// 根据买入、卖出币种、金额，计算卖出、买入币种,金额
        // Recomputes the sell amount from an edited buy amount and the card rate, then reduces the
        // remaining undelivered amount by the amount in the pair's leading currency. Nothing
        // happens without a buy currency or pair.
        DynamicObject buycurrency = (DynamicObject) this.getModel().getValue("buycurrency");
        String pair = (String) this.getModel().getValue("pair");
        if (buycurrency == null || StringUtils.isBlank(pair)) {// 货币对
            return;
        }
        String fxQuote = (String) this.getModel().getValue("fxquote");//报价货币
        DynamicObject sellcurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
        if (sellcurrency != null) {
            // Divides by the rate when the sell currency leads a pair equal to fxquote, or trails
            // a pair that differs from fxquote; otherwise it multiplies. For example, buy 700 at
            // rate 7 divided gives 100, rounded half up to the sell currency's amtprecision.
            if ((pair.startsWith(sellcurrency.getString("number")) && pair.equals(fxQuote)) || pair.endsWith(sellcurrency.getString("number")) && !pair.equals(fxQuote)) {// 卖出原币，外币折本币
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamount", ((BigDecimal) this.getModel().getValue("buyamount")).divide((BigDecimal) this.getModel().getValue("rate"), ((DynamicObject) this.getModel().getValue("sellcurrency")).getInt("amtprecision"), RoundingMode.HALF_UP));
            } else {// 本币折外币 乘 汇率
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamount", ((BigDecimal) this.getModel().getValue("buyamount")).multiply((BigDecimal) this.getModel().getValue("rate")));
            }
        }
        // With the buy currency leading the pair, remaining = unexpireamount − buyamount, for
        // example 1000 − 400 = 600. With it trailing, the sell amount is subtracted instead.
        if (pair.startsWith(buycurrency.getString("number"))) {// 剩余未到期金额
            BigDecimal remainingunexpireamount = (BigDecimal) this.getModel().getValue("unexpireamount");//当前卡片的未交割金额
            remainingunexpireamount = remainingunexpireamount.subtract((BigDecimal) this.getModel().getValue("buyamount"));
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", remainingunexpireamount);
        } else if (pair.endsWith(buycurrency.getString("number"))) {
            BigDecimal remainingunexpireamount = (BigDecimal) this.getModel().getValue("unexpireamount");
            remainingunexpireamount = remainingunexpireamount.subtract((BigDecimal) this.getModel().getValue("sellamount"));
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", remainingunexpireamount);
        }
    }

    private void sellAmountChanged() {
        // Mirrors buyAmountChanged. It recomputes the buy amount from an edited sell amount using
        // the same divide-or-multiply rule applied to the buy currency, then updates the remaining
        // amount.
        DynamicObject buycurrency = (DynamicObject) this.getModel().getValue("buycurrency");
        String pair = (String) this.getModel().getValue("pair");

        String fxQuote = (String) this.getModel().getValue("fxquote");
        if (buycurrency == null || StringUtils.isBlank(pair)) {
            return;
        }
        // Divides when the buy currency leads a pair equal to fxquote, or trails a pair that
        // differs from fxquote, rounding half up to the buy currency's amtprecision; otherwise it
        // multiplies by the rate.
        if (pair.startsWith(buycurrency.getString("number")) && pair.equals(fxQuote) || pair.endsWith(buycurrency.getString("number")) && !pair.equals(fxQuote)) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamount", ((BigDecimal) this.getModel().getValue("sellamount")).divide((BigDecimal) this.getModel().getValue("rate"), ((DynamicObject) this.getModel().getValue("buycurrency")).getInt("amtprecision"), RoundingMode.HALF_UP));
        } else {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamount", ((BigDecimal) this.getModel().getValue("sellamount")).multiply((BigDecimal) this.getModel().getValue("rate")));
        }
        // Subtracts the amount in the pair's leading currency: the sell amount when the buy
        // currency trails the pair, the buy amount when it leads.
        if (pair.endsWith(buycurrency.getString("number"))) {
            BigDecimal remainingunexpireamount = (BigDecimal) this.getModel().getValue("unexpireamount");
            remainingunexpireamount = remainingunexpireamount.subtract((BigDecimal) this.getModel().getValue("sellamount"));
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", remainingunexpireamount);
        } else if (pair.startsWith(buycurrency.getString("number"))) {
            BigDecimal remainingunexpireamount = (BigDecimal) this.getModel().getValue("unexpireamount");
            remainingunexpireamount = remainingunexpireamount.subtract((BigDecimal) this.getModel().getValue("buyamount"));
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", remainingunexpireamount);
        }
    }

    private void clearLifeCycleApplyInfo() {// 清除生命周期变更合同申请信息
        // 产品类别栏位改变时，清空合同申请信息、交易编号、生命周期变更
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "org", null);
        // A new product type invalidates everything taken from the old trade; all fields are
        // cleared silently so no property handlers run on the half-cleared form.
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "biztype", null);
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buycurrency", null);
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellcurrency", null);
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "fxquote", null);//报价货币
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "optiontype", null);
        this.clearLifeCycleOperation();
        this.clearApplyInfo();
    }

    private void clearLifeCycleOperation() {
        // Clearing the operation also clears the remaining amount, because that amount only means
        // something for an entered operation.
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "lifecycleoperation", null);
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", null);
    }

    private void clearApplyInfo() {// 清空申请信息
        // setValue fires propertyChanged. When a trade is chosen, the unticked branch there clears
        // the delivery date range and refreshes its section.
        this.getModel().setValue("ischoosedate", false);// 跳期
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", null);// 操作日
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", null);
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredatestart", null);
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredateend", null);
        // The max fields clear together with the amounts, since verifyInput checks each amount
        // against its max.
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamountmax", null);
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamount", null);
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamountmax", null);
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamount", null);
    }

    private void initApplyInfoForOptions(String opName) { //外汇期权业务
        // Visibility and the mandatory flag are reset first; the value step then sets dates and
        // amounts and may re-enable or show fields, so the order of the two calls matters.
        this.initApplyInfoControl(opName);
        this.initValueForOptions(opName);
    }

    private void initApplyInfoForSpot(String opName) {//即期
        this.initApplyInfoControl(opName);
        this.initValueForSpot(opName);
    }

    private void initApplyInfoForSwaps(String opName) {
        this.initApplyInfoControl(opName);
        this.initValueForSwaps(opName);
    }

    private void initApplyInfoForForward(String opName) {//外汇远期业务
        this.initApplyInfoControl(opName);
        this.initValueForForward(opName);
    }

    private void initValueForOptions(String opName) {// 外汇期权业务
        // Exercise sets the operation date range and then the delivery date for the option style;
        // close and give up only set the range. All three fill buy and sell amounts.
        opName = (opName == null ? LifeCycleApplyEdit.EMPTY_STR : opName);
        switch (opName) {
            case OP_TYPE_EXERCISE:// 行权
                this.setDate_options_exercise();
                this.initBuyAmountAndSellAmount();
                break;
            case OP_TYPE_FLAT:// 平仓
            case OP_TYPE_GIVEUP:// 放弃行权
                this.setOpDate_options();
                this.initBuyAmountAndSellAmount();
                break;
        }
        this.getView().updateView("applypane");
    }

    private void setDate_options_exercise() {// 设置操作日范围，并带出申请交割日
        // The delivery date is derived from the operation date, so the operation date is set
        // first.
        this.setOpDate_options();
        this.setDeliveryDate();
    }

    private void initValueForSpot(String opName) {
        opName = (opName == null ? LifeCycleApplyEdit.EMPTY_STR : opName);
        switch (opName) {
            case OP_TYPE_EXPIREDEY:// 到期交割
                this.setDate_spot_expireDey();
                this.initBuyAmountAndSellAmount();
                break;
            case OP_TYPE_FLAT:// 平仓
                this.setOpDate(true);
                this.initBuyAmountAndSellAmount();
                break;
        }
        this.getView().updateView("applypane");
    }

    private void setDate_spot_expireDey() {// 到期交割
        // Spot maturity delivery happens on the card date, so the delivery date copies the
        // operation date just derived.
        this.setOpDate_expireDey();
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
    }

    private void initValueForSwaps(String opName) {
        // Swap operations also set field enabled state here. Defer, early maturity and early
        // delivery show only the amount in the pair's leading currency, through
        // initBuyAmountAndSellAmount(true).
        opName = (opName == null ? LifeCycleApplyEdit.EMPTY_STR : opName);
        switch (opName) {
            case OP_TYPE_EXPIREDEY:// 到期交割
                this.getView().setVisible(false, "ischoosedate");
                this.getView().setVisible(true, "applydeliverydate", "buyamount", "sellamount");
                this.setDate_swaps_expireDey();
                this.initBuyAmountAndSellAmount();
                break;
            case OP_TYPE_DEFER:// 展期
                this.enableControls("opdate", "applydeliverydate");
                this.setDate_swaps_defer();
                this.initBuyAmountAndSellAmount(true);
                break;
            case OP_TYPE_FLAT:// 平仓
                this.getView().setVisible(false, "ischoosedate", "applydeliverydate");
                this.getView().setVisible(true, "buyamount", "sellamount");
                this.setDate_swaps_flat();
                this.initBuyAmountAndSellAmount();
                // Enabled after the ranges are set, so the operation date stays editable for swap
                // close even if setMinDate or setMaxDate disabled it.
                this.enableControls("opdate");
                break;
            case OP_TYPE_MAUDATE:// 提前
                this.enableControls("opdate", "applydeliverydate");
                this.setDate_swaps_mauDate();
                this.initBuyAmountAndSellAmount(true);
                break;
            case OP_TYPE_BDELIVERY:// 提前交割
                this.setDate_swaps_bDelivery();
                this.initBuyAmountAndSellAmount(true);
                this.enableControls("opdate", "applydeliverydate");
                break;
        }
        this.getView().updateView("applypane");
    }

    private void setDate_swaps_bDelivery() {
        // The operation date runs from the apply date to the day before the card's delivery date;
        // the delivery date starts equal to it and shares that upper bound.
        this.setOpDate_swaps_bDelivery();
        this.setMinDate("opdate", (Date) this.getModel().getValue("applydate"));
        this.setMaxDate("opdate", DateUtils.getNextDay((Date) this.getModel().getValue("deliverydate"), -1));
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
        this.setMinDate("applydeliverydate", (Date) this.getModel().getValue("opdate"));
        this.setMaxDate("applydeliverydate", DateUtils.getNextDay((Date) this.getModel().getValue("deliverydate"), -1));
    }

    private void setDate_swaps_mauDate() {
        // Same ranges as early delivery, except the delivery date is not pre-filled from the
        // operation date.
        this.setOpDate_swaps_mauDate();
        Date endDate = DateUtils.getNextDay((Date) this.getModel().getValue("deliverydate"), -1);
        this.setMinDate("opdate", (Date) this.getModel().getValue("applydate"));
        this.setMaxDate("opdate", endDate);
        this.setMinDate("applydeliverydate", (Date) this.getModel().getValue("opdate"));
        this.setMaxDate("applydeliverydate", endDate);
    }

    private void setDate_swaps_flat() {
        // Close may happen up to and including the delivery date itself, unlike the early
        // operations, which stop the day before.
        this.setOpDate_swaps_flatOrDefer();
        this.setMinDate("opdate", (Date) this.getModel().getValue("applydate"));
        this.setMaxDate("opdate", (Date) this.getModel().getValue("deliverydate"));
    }

    private void setDate_swaps_defer() {// 操作日期，申请交割日
        // After the operation date range is set, the new delivery date is bounded from the
        // operation date and the old delivery date.
        this.setOpDate_swaps_flatOrDefer();
        this.setMinDate("opdate", (Date) this.getModel().getValue("applydate"));
        this.setMaxDate("opdate", (Date) this.getModel().getValue("deliverydate"));
        this.setExpireDateByOpDate();
    }

    private void setDate_swaps_expireDey() {// 到期交割
        // Swap maturity delivery mirrors spot: the operation date becomes the card date, which the
        // delivery date then copies.
        this.setOpDate_expireDey();
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
    }

    private void initValueForForward(String opName) {// 外汇远期
        // Forward values. Early delivery, defer and early maturity show only the amount in the
        // pair's leading currency; maturity delivery and close show both amounts.
        opName = (opName == null ? LifeCycleApplyEdit.EMPTY_STR : opName);
        switch (opName) {
            case OP_TYPE_EXPIREDEY:// 到期交割
                this.setDate_forward_expireDey();
                this.initBuyAmountAndSellAmount();
                break;
            case OP_TYPE_BDELIVERY:// 提前交割
                this.setDate_forward_bDelivery();
                this.initBuyAmountAndSellAmount(true);
                break;
            case OP_TYPE_FLAT:// 平仓
                this.setOpDate(true);
                this.initBuyAmountAndSellAmount();
                break;
            case OP_TYPE_DEFER:// 展期
                this.setDate_forward_defer();
                this.initBuyAmountAndSellAmount(true);
                break;
            case OP_TYPE_MAUDATE:// 提前
                this.setDate_forward_mauDate();
                this.initBuyAmountAndSellAmount(true);
                break;
        }
        this.getView().updateView("applypane");
    }

    private void setDate_forward_mauDate() {// 提前
        // The operation date is set first, since the delivery date and range section are bounded
        // from the operation date up to the day before the card's delivery date or range end.
        this.setOpDate_forward_mauDate();
        Date dOpDate = (Date) this.getModel().getValue("opdate");//操作日
        Date exDateRangeEndDate = (Date) this.getModel().getValue("exdaterange_enddate");//交割区间-结束日期
        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");//交割日
        deliveryDate = deliveryDate == null ? exDateRangeEndDate : deliveryDate;
        Date previousDeliveryDay = null;
        if (deliveryDate != null) {
            previousDeliveryDay = DateUtils.getNextDay(deliveryDate, -1);
        }
        this.setMinDate("applydeliverydate", dOpDate);
        this.setMaxDate("applydeliverydate", previousDeliveryDay);
        ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMinDate(dOpDate);
        ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMaxDate(previousDeliveryDay);
    }

    private void setDate_forward_defer() {// 展期
        // Defer allows the operation date up to the card date inclusive; the new delivery date and
        // range then start after the old one.
        this.setOpDate(true);
        this.setExpireDateAndSectionByOpDate();
    }

    private void setDate_forward_bDelivery() {// 提前交割
        // Uses the card's delivery date, or its range start when absent, as the reference. The
        // operation date defaults to the apply date only when the reference is strictly later, and
        // is capped at the day before the reference.
        Date applyDate = (Date) this.getModel().getValue("applydate");
        Date exDateRangeStartDate = (Date) this.getModel().getValue("exdaterange_startdate");
        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        Date date = deliveryDate == null ? exDateRangeStartDate : deliveryDate;
        if (date != null && getDiffDays(applyDate, date) > 0) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
        }
        // With no reference date the max is null, which disables both date fields through
        // setMaxDate.
        Date maxDate = (date == null ? null : DateUtils.getNextDay(date, -1));
        this.setMinDate("opdate", applyDate);
        this.setMaxDate("opdate", maxDate);
        this.setMinDate("applydeliverydate", (Date) this.getModel().getValue("opdate"));
        this.setMaxDate("applydeliverydate", maxDate);
    }

    private void setDate_forward_expireDey() {// 到期交割
        this.setOpDate_forward_expireDey(false);
        // Maturity delivery settles on the operation date, so the delivery date copies whatever
        // the range logic produced.
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
    }

    private void setOpDate_forward_expireDey(boolean applyDateChanged) {// 设置操作日及其范围
        // For a date-range card, an apply date inside the range becomes the operation date; one
        // before the range gives the range start; one after leaves the operation date unchanged.
        // For a single-date card, the delivery date is used when the apply date is on or before
        // it.
        Date applyDate = (Date) this.getModel().getValue("applydate");//申请日
        Date exDateRangeStartDate = (Date) this.getModel().getValue("exdaterange_startdate");//交易日期区间-开始日期(交易单上)
        Date exDateRangeEndDate = (Date) this.getModel().getValue("exdaterange_enddate");
        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");//交易单交割日期
        if (!EmptyUtil.isAnyoneEmpty(exDateRangeStartDate, exDateRangeEndDate)) {//日期区间
            if (getDiffDays(applyDate, exDateRangeStartDate) <= 0 && getDiffDays(applyDate, exDateRangeEndDate) >= 0) {//申请日在开始区间与结束区间
                // With applyDateChanged true an existing operation date is kept; every call in
                // this class passes false, so it is always overwritten.
                if (!applyDateChanged || EmptyUtil.isEmpty(this.getModel().getValue("opdate"))) {
                    TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
                }
            } else if (getDiffDays(applyDate, exDateRangeStartDate) > 0) {
                // 申请日在交易日期区间前
                if (!applyDateChanged || EmptyUtil.isEmpty(this.getModel().getValue("opdate"))) {
                    TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", exDateRangeStartDate);
                }
            }
            this.getView().setEnable(true, "opdate");
            // The range starts at the later of the apply date and the range start and ends at the
            // range end. Example: apply day 3 with range days 5–9 gives days 5–9.
            this.setMinDate("opdate", getDiffDays(applyDate, exDateRangeStartDate) <= 0 ? applyDate : exDateRangeStartDate);
            this.setMaxDate("opdate", exDateRangeEndDate);
        } else {
            if (deliveryDate != null && (getDiffDays(applyDate, deliveryDate) >= 0)) {
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", deliveryDate);
            }
        }
    }

    private int getDiffDays(Date d1, Date d2) {
        // Returns 0 when either date is missing, so callers treat a missing date like the same
        // day. Otherwise it returns DateUtils.getDiffDays on both dates after
        // DateUtils.getDataFormat(…, true); a positive result means d2 is later.
        if (EmptyUtil.isAnyoneEmpty(d1, d2)) {
            return 0;
        }
        return DateUtils.getDiffDays(DateUtils.getDataFormat(d1, true), DateUtils.getDataFormat(d2, true));
    }

    private Date getMaxDate(Date d1, Date d2) {
        // Returns the later of two dates, or the non-null one: d2 when it is after d1, otherwise
        // d1.
        if (d1 == null) {
            return d2;
        }
        if (d2 == null) {
            return d1;
        }
        return DateUtils.getDiffDays(DateUtils.getDataFormat(d1, true), DateUtils.getDataFormat(d2, true)) > 0 ? d2 : d1;
    }

    private void setExpireDateByOpDate() {
        // Bounds a deferred delivery date. It starts from the later of the operation date and the
        // day after the old delivery date, and spans ten years from that start.
        Date dOpDate = (Date) this.getModel().getValue("opdate");//操作日
        Date nextDeliveryDate = null;
        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");//交易单上的交割日
        if (deliveryDate != null) {
            nextDeliveryDate = DateUtils.getNextDay(deliveryDate, 1);
        }
        if (!EmptyUtil.isAnyoneEmpty(nextDeliveryDate, dOpDate)) {
            // Example: old delivery day 10 gives next day 11. Operation day 15 sets a minimum of
            // day 15; operation day 8 sets a minimum of day 11.
            if (getDiffDays(nextDeliveryDate, dOpDate) > 0) {// 操作日大于原交易单的交割日+1
                this.setMinDate("applydeliverydate", dOpDate);
                this.setMaxDate("applydeliverydate", DateUtils.getNextYear(dOpDate, 10));//当前日期加10年
            } else {// 操作日小于等于原交易单的交割日+1
                this.setMinDate("applydeliverydate", nextDeliveryDate);
                this.setMaxDate("applydeliverydate", DateUtils.getNextYear(nextDeliveryDate, 10));
            }
        } else {
            // A missing delivery date or operation date disables the delivery date field via the
            // null minimum.
            this.setMinDate("applydeliverydate", null);
        }
    }

    private void setExpireDateAndSectionByOpDate() {
        // Like setExpireDateByOpDate, but it also bounds the delivery range section. It falls back
        // to the day after the range start when the card has no single delivery date.
        Date dOpDate = (Date) this.getModel().getValue("opdate");//操作日
        Date exDateRangeStartDate = (Date) this.getModel().getValue("exdaterange_startdate");//交易单
        Date nextDeliveryDate = null;
        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");//交易单交割日期
        if (deliveryDate != null) {
            nextDeliveryDate = DateUtils.getNextDay(deliveryDate, 1);
        } else if (exDateRangeStartDate != null) {
            nextDeliveryDate = DateUtils.getNextDay(exDateRangeStartDate, 1);
        }
        if (!EmptyUtil.isAnyoneEmpty(dOpDate, nextDeliveryDate)) {// 操作日和交割日次日都有值
            if (getDiffDays(nextDeliveryDate, dOpDate) > 0) {
                this.setMinDate("applydeliverydate", dOpDate);
                this.setMaxDate("applydeliverydate", DateUtils.getNextYear(dOpDate, 10));

                ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMinDate(dOpDate);
            } else {
                this.setMinDate("applydeliverydate", nextDeliveryDate);
                this.setMaxDate("applydeliverydate", DateUtils.getNextYear(nextDeliveryDate, 10));
                ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMinDate(nextDeliveryDate);
            }
            ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMaxDate(DateUtils.getNextYear(dOpDate, 100));

            // The range section's maximum is a hundred years after the operation date. It is
            // editable only when both bounds could be derived; otherwise it is disabled.
            this.getView().setEnable(true, "expiredatesection");
        } else {
            this.setMinDate("applydeliverydate", null);
            this.getView().setEnable(false, "expiredatesection");
        }
    }

    private void enableControls(String... keys) {
        // Enables the given fields in one call. Bounds set later by setMinDate and setMaxDate can
        // disable them again.
        this.getView().setEnable(true, keys);
    }

    private void initApplyInfoControl(String opName) {
        // Sets what the apply pane shows for an operation: field visibility, which dates are
        // editable, and the operation label. An empty operation hides the pane; an unrecognised
        // one keeps it shown with no label.
        opName = (opName == null ? LifeCycleApplyEdit.EMPTY_STR : opName);
        boolean isShowApplyPane = true;// 显示申请信息面板
        String opTypeLabelText = null;
        // The delivery date starts optional for every operation; callers make it mandatory again
        // for early delivery.
        TcViewInputHelper.registerMustInput(this.getView(), false, "applydeliverydate");
        String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        switch (opName) {
            case "":
                isShowApplyPane = false;
                break;
            case OP_TYPE_EXPIREDEY:// 到期交割
                opTypeLabelText = ResManager.loadKDString("到期交割", "LifeCycleApplyEdit_12", "tmc-tm-formplugin");
                this.getView().setVisible(false, "ischoosedate", "expiredatesection");
                this.getView().setVisible(true, "applydeliverydate", "buyamount", "sellamount");
                this.getView().setEnable(false, "applydeliverydate");
                Date exDateRangeStartDate = (Date) this.getModel().getValue("exdaterange_startdate");
                Date exDateRangeEndDate = (Date) this.getModel().getValue("exdaterange_enddate");

                // Maturity delivery lets the user edit the operation date only for date-range
                // cards, where any day in the range is allowed; a single date is fixed.
                if (!EmptyUtil.isAnyoneEmpty(exDateRangeStartDate, exDateRangeEndDate)) {
                    this.getView().setEnable(true, "opdate");
                } else {
                    this.getView().setEnable(false, "opdate");
                }
                break;
            case OP_TYPE_EXERCISE:// 行权
                opTypeLabelText = ResManager.loadKDString("行权", "LifeCycleApplyEdit_4", "tmc-tm-formplugin");
                this.getView().setVisible(false, "ischoosedate", "expiredatesection");
                this.getView().setVisible(true, "applydeliverydate", "buyamount", "sellamount");
                break;
            case OP_TYPE_BDELIVERY:// 提前交割
                opTypeLabelText = ResManager.loadKDString("提前交割", "LifeCycleApplyEdit_13", "tmc-tm-formplugin");
                this.getView().setVisible(false, "ischoosedate", "expiredatesection");
                this.getView().setVisible(true, "applydeliverydate", "buyamount", "sellamount");
                this.getView().setEnable(true, "opdate", "applydeliverydate");
                break;
            case OP_TYPE_FLAT:// 平仓
                opTypeLabelText = ResManager.loadKDString("平仓", "LifeCycleApplyEdit_14", "tmc-tm-formplugin");
                this.getView().setVisible(false, "ischoosedate", "expiredatesection", "applydeliverydate");
                this.getView().setVisible(true, "buyamount", "sellamount");
                this.getView().setEnable(true, "opdate");
                break;
            case OP_TYPE_GIVEUP:// 放弃行权
                opTypeLabelText = ResManager.loadKDString("放弃行权", "LifeCycleApplyEdit_5", "tmc-tm-formplugin");
                this.getView().setVisible(false, "ischoosedate", "expiredatesection", "applydeliverydate");
                this.getView().setVisible(true, "buyamount", "sellamount");
                this.getView().setEnable(true, "opdate");
                break;
            case OP_TYPE_DEFER:// 展期
                opTypeLabelText = ResManager.loadKDString("展期", "LifeCycleApplyEdit_15", "tmc-tm-formplugin");
                // Swaps hide the date-range toggle for defer and early maturity; forwards show it
                // so a delivery range can be chosen.
                if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {// 掉期隐藏跳期
                    this.getView().setVisible(false, "ischoosedate");
                } else {
                    this.getView().setVisible(true, "ischoosedate");
                }
                this.getView().setVisible(true, "applydeliverydate", "expiredatesection", "buyamount", "sellamount");
                this.getView().setEnable(true, "opdate");
                break;
            case OP_TYPE_MAUDATE:// 提前
                opTypeLabelText = ResManager.loadKDString("提前", "LifeCycleApplyEdit_16", "tmc-tm-formplugin");
                if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {// 掉期隐藏跳期
                    this.getView().setVisible(false, "ischoosedate");
                } else {
                    this.getView().setVisible(true, "ischoosedate");
                }
                this.getView().setVisible(true, "applydeliverydate", "expiredatesection", "buyamount", "sellamount");
                this.getView().setEnable(true, "opdate");
                break;
        }
        ((Label) this.getView().getControl("optypelabel")).setText(opTypeLabelText);
        this.getView().setVisible(isShowApplyPane, "applypane");
        this.getView().updateView("applypane");
    }

    private Date getOffsetWorkDate(DynamicObjectCollection workCalendars, Date curDate, int offset) {
        // Counts work days from curDate, stepping with DateUtils.getLastDay(curDate, -1), and
        // stops on the first work day reached once the count is at least offset. With every day a
        // work day and offset 2, it returns the date two steps from the start.
        int count = 0;
        while (!(count >= offset && WorkCalendarHelper.isWorkDay(workCalendars, curDate))) {// 是工作日且大于等于字段值
            if (WorkCalendarHelper.isWorkDay(workCalendars, curDate)) {
                count++;
            }
            curDate = DateUtils.getLastDay(curDate, -1);
        }
        return curDate;
    }

    // 外汇期权 行权
    private void setDeliveryDate() {
        // Option exercise delivery. European options take the card's delivery date and lock the
        // field. American options take the operation date moved by the trade's settledelay in work
        // days on its calendar. Other option types change nothing.
        Object tradeId = ((DynamicObject) this.getModel().getValue("tradeno")).getPkValue();
        String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        String tradeBillEntityName = this.getTradeBillEntityName(tradeTypeNumber);
        DynamicObject originalTradeBill = BusinessDataServiceHelper.loadSingleFromCache(tradeId, BusinessDataServiceHelper.newDynamicObject(tradeBillEntityName).getDynamicObjectType());
        String optionType = originalTradeBill.getString("optiontype");
        if (OptionTypeEnum.european.getValue().equals(optionType)) {// 如果是欧式期权
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("deliverydate"));// 申请交割日=交易单的交割日
            this.getView().setEnable(false, "applydeliverydate");
        } else if (OptionTypeEnum.american.getValue().equals(optionType)) {// 美式期权
            DynamicObjectCollection workcalendar = originalTradeBill.getDynamicObjectCollection("workcalendar");
            Date opDate = (Date) this.getModel().getValue("opdate");// 操作日期
            // Without an operation date an American delivery date cannot be derived, so the field
            // is left as it is.
            if (opDate == null) {
                return;
            }
            this.getView().setEnable(true, "applydeliverydate");
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getOffsetWorkDate(workcalendar, opDate, originalTradeBill.getInt("settledelay")));
        }
    }

    private DynamicObject setOpDate_options() {// 操作日的范围是 最小日期是交易单的交易日期,最大日期是交易单的调整到期日
        // Loads the option trade from cache for its trade date and adjusted expiry date, and
        // returns it.
        Object tradeId = ((DynamicObject) this.getModel().getValue("tradeno")).getPkValue();
        String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        String tradeBillEntityName = this.getTradeBillEntityName(tradeTypeNumber);
        DynamicObject originalTradeBill = BusinessDataServiceHelper.loadSingleFromCache(tradeId, BusinessDataServiceHelper.newDynamicObject(tradeBillEntityName).getDynamicObjectType());
        Date bizDate = originalTradeBill.getDate("bizdate");
        Date adjExpireDate = originalTradeBill.getDate("adjexpiredate");
        Date applyDate = (Date) this.getModel().getValue("applydate");
        // A trade missing either date, or an apply date after expiry, clears the operation date
        // and pins its min and max to ten years after the apply date.
        if (EmptyUtil.isAnyoneEmpty(bizDate, adjExpireDate) || getDiffDays(applyDate, adjExpireDate) < 0) {
            this.setNull("opdate");
            this.setMinDate("opdate", DateUtils.getNextYear(applyDate, 10));
            this.setMaxDate("opdate", DateUtils.getNextYear(applyDate, 10));
            return originalTradeBill;
        }
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
        // Otherwise the operation date defaults to the apply date, within the later of the apply
        // and trade dates up to the adjusted expiry date.
        this.setMinDate("opdate", getMaxDate(applyDate, bizDate));
        this.setMaxDate("opdate", adjExpireDate);
        return originalTradeBill;
    }

    // 掉期 提前交割
    private void setOpDate_swaps_bDelivery() {
        // Early delivery needs the apply date strictly before the delivery date to default the
        // operation date; an apply date on or after it clears the operation date. A missing
        // delivery date leaves it unchanged.
        Date applyDate = (Date) this.getModel().getValue("applydate");
        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        if (deliveryDate != null) {
            if (getDiffDays(applyDate, deliveryDate) > 0) {
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
            } else {
                this.setNull("opdate");
            }
        }
    }

    // 提前
    private void setOpDate_swaps_mauDate() {
        // Same rule as swap early delivery: the operation date defaults to the apply date only
        // while delivery is strictly later, and is cleared otherwise.
        Date applyDate = (Date) this.getModel().getValue("applydate");
        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        if (deliveryDate != null) {
            if (getDiffDays(applyDate, deliveryDate) > 0) {
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
            } else {
                this.setNull("opdate");
            }
        }
    }

    private void setOpDate_swaps_flatOrDefer() {
        // Close and defer also accept an apply date equal to the delivery date, unlike the early
        // operations.
        Date applyDate = (Date) this.getModel().getValue("applydate");
        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        if (deliveryDate != null) {
            if (getDiffDays(applyDate, deliveryDate) >= 0) {
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
            } else {
                this.setNull("opdate");
            }
        }
    }

    private void setOpDate_expireDey() {
        // Maturity delivery uses the delivery date itself as the operation date whenever the apply
        // date is on or before it, and clears it otherwise.
        Date applyDate = (Date) this.getModel().getValue("applydate");
        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        if (deliveryDate != null) {
            if (getDiffDays(applyDate, deliveryDate) >= 0) {
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", deliveryDate);
            } else {
                this.setNull("opdate");
            }
        }
    }

    private void setOpDate(boolean includeEndDate) {
        // Uses the card's delivery date, or its range end when absent. The operation date defaults
        // to the apply date when it is on or before that date. The range starts at the apply date;
        // every call in this class passes true, so it ends on that date inclusively.
        Date applyDate = (Date) this.getModel().getValue("applydate");
        Date exDateRangeEndDate = (Date) this.getModel().getValue("exdaterange_enddate");
        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        Date date = deliveryDate == null ? exDateRangeEndDate : deliveryDate;
        if (date != null && getDiffDays(applyDate, date) >= 0) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
        }
        this.setMinDate("opdate", applyDate);
        if (includeEndDate) {
            this.setMaxDate("opdate", date);
        } else {
            this.setMaxDate("opdate", DateUtils.getNextDay(date, -1));
        }
    }

    // 提前
    private void setOpDate_forward_mauDate() {
        // Early maturity defaults the operation date to the apply date only when the card date or
        // range end is strictly later, and caps the range at the day before it.
        Date applyDate = (Date) this.getModel().getValue("applydate");//申请日
        Date exDateRangeEndDate = (Date) this.getModel().getValue("exdaterange_enddate");//交易单-交割区间结束日期
        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");//交易单-如果交割日有数据
        Date date = deliveryDate == null ? exDateRangeEndDate : deliveryDate;
        if (date != null && getDiffDays(applyDate, date) > 0) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
        }
        this.setMinDate("opdate", applyDate);
        this.setMaxDate("opdate", DateUtils.getNextDay(date, -1));
    }

    private void initBuyAmountAndSellAmount() {
        // Shows both buy and sell amounts.
        this.initBuyAmountAndSellAmount(false);
    }

    private void initBuyAmountAndSellAmount(boolean showSingleAmt) {
        // Fills both amounts with the card's full undelivered amount in their own currencies and
        // records each as its max for verifyInput. Nothing happens without both currencies and a
        // pair.
        DynamicObject buycurrency = (DynamicObject) this.getModel().getValue("buycurrency");
        DynamicObject sellcurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
        String pair = (String) this.getModel().getValue("pair");
        String fxQuote = (String) this.getModel().getValue("fxquote");
        if (sellcurrency == null || buycurrency == null || StringUtils.isBlank(pair)) {// 买入卖出币别与货币对
            return;
        }
        boolean showBuyAmount;
        boolean showSellAmount;
        // When the buy currency leads the pair, the undelivered amount is already in buy currency
        // and is copied as is.
        if (pair.startsWith(buycurrency.getString("number"))) { // 货币对前面的为买入币别
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamount", this.getModel().getValue("unexpireamount"));
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamountmax", this.getModel().getValue("unexpireamount"));
            showBuyAmount = true;
            showSellAmount = false;
        } else {
            showBuyAmount = false;
            showSellAmount = true;
            BigDecimal converted;
            // Otherwise it is converted: multiplied by the rate when the pair equals fxquote, else
            // divided, rounded half up to the buy currency's amtprecision. For 100 at rate 7: 700,
            // or 14.29 at precision 2.
            if (pair.equals(fxQuote)) {// 外币折本币，乘 汇率
                converted = ((BigDecimal) this.getModel().getValue("unexpireamount")).multiply((BigDecimal) this.getModel().getValue("rate"));
            } else {
                converted = ((BigDecimal) this.getModel().getValue("unexpireamount")).divide((BigDecimal) this.getModel().getValue("rate"), ((DynamicObject) this.getModel().getValue("buycurrency")).getInt("amtprecision"), RoundingMode.HALF_UP);
            }
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamount", converted);
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamountmax", converted);
        }
        // The whole undelivered amount is applied for, so nothing remains.
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", BigDecimal.ZERO);

        // When the sell currency leads the pair the sell amount is the undelivered amount itself;
        // otherwise it is derived from the buy amount by the same divide-or-multiply rule as
        // buyAmountChanged.
        if (pair.startsWith(sellcurrency.getString("number"))) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamount", this.getModel().getValue("unexpireamount"));
        } else {
            if ((pair.startsWith(sellcurrency.getString("number")) && pair.equals(fxQuote)) || pair.endsWith(sellcurrency.getString("number")) && !pair.equals(fxQuote)) {
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamount", ((BigDecimal) this.getModel().getValue("buyamount")).divide((BigDecimal) this.getModel().getValue("rate"), ((DynamicObject) this.getModel().getValue("sellcurrency")).getInt("amtprecision"), RoundingMode.HALF_UP));
            } else {
                TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamount", ((BigDecimal) this.getModel().getValue("buyamount")).multiply((BigDecimal) this.getModel().getValue("rate")));
            }
        }
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamountmax", this.getModel().getValue("sellamount"));
        // With showSingleAmt, only the amount in the pair's leading currency is shown; without it,
        // both are.
        if (!showSingleAmt) {
            showBuyAmount = true;
            showSellAmount = true;
        }
        this.getModel().setValue("showbuyamount", showBuyAmount);
        this.getModel().setValue("showsellamount", showSellAmount);
    }

    /**
     * 从一个实体取一个值给另一个实体
     *
     * @param key        目标字段
     * @param dynamicObject
     * @param columnName
     */
    private void setValueWhenValueNotNull(String key, DynamicObject dynamicObject, String columnName) {
        // Copies the primary key of a referenced object into a field, or clears the field when the
        // object or reference is null. Uses setValue, so the target's property event fires.
        if (dynamicObject != null && dynamicObject.get(columnName) != null) {
            this.getModel().setValue(key, ((DynamicObject) dynamicObject.get(columnName)).getPkValue());
        } else {
            this.getModel().setValue(key, null);
        }
    }

    private void setNull(String key) {
        // Clears a field without firing its property event.
        TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), key, null);
    }

    private void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {// 非法输入1.超过最大值
        // An empty entry in a non-date field becomes "0", so an emptied amount fails the
        // greater-than-zero check; date keys keep the empty string for the emptiness checks below.
        value = ("".equals(value) && !key.endsWith("date") ? "0" : value);//如果为空字符串(日期除外),用0替换
        switch (key) {
            case "buyamount":
                BigDecimal aBuyAmount = new BigDecimal((String) value);
                BigDecimal aBuyAmountMax = (BigDecimal) getModel().getValue("buyamountmax");
                // A valid amount lies in (0, max]. With max 1000, 1000 passes while 0 and 1000.01
                // are rejected and the field is redrawn with its old value.
                if (aBuyAmount.compareTo(aBuyAmountMax) <= 0 && aBuyAmount.compareTo(BigDecimal.ZERO) > 0) {
                    break;
                }
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadResFormat("请输入大于零且小于等于未交割金额的数值", "LifeCycleApplyEdit_11", "tmc-tm-formplugin"));
                this.getView().updateView("buyamount");
                break;
            case "sellamount":
                BigDecimal aSellAmount = new BigDecimal((String) value);
                BigDecimal aSellAmountMax = (BigDecimal) this.getModel().getValue("sellamountmax");
                if (aSellAmount.compareTo(aSellAmountMax) <= 0 && aSellAmount.compareTo(BigDecimal.ZERO) > 0) {
                    break;
                }
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadResFormat("请输入大于零且小于等于未交割金额的数值", "LifeCycleApplyEdit_11", "tmc-tm-formplugin"));
                this.getView().updateView("sellamount");
                break;
            case "lifecycleoperation":
                // Non-deliverable forwards cannot take early delivery.
                if (ProductTypeEnum.FOREXFORWARD.getValue().equals(((DynamicObject) this.getModel().getValue("tradetype")).getString("number"))
                        && DeliveryWayEnum.non_deliverable.getValue().equals(this.getModel().getValue("deliveryway"))// 交割方式：无本金
                        && OP_TYPE_BDELIVERY.equals(value)) {// 提前交割
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("无本金交割不能提前交割，请重新选择", "LifeCycleApplyEdit_27", "tmc-tm-formplugin"), 2000);
                    this.getView().updateView("lifecycleoperation");
                    break;
                }
                // An operation needs an apply date, because every date range it sets is bounded by
                // the apply date.
                if (EmptyUtil.isEmpty(this.getModel().getValue("applydate"))) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择申请日", "LifeCycleApplyEdit_22", "tmc-tm-formplugin"), 2000);
                    this.getView().updateView("lifecycleoperation");
                    break;
                }
                // 未中断时继续执行下一分支的空值校验
            case "applydate":
                // Having passed its own checks, an operation value continues into this emptiness
                // check, applied to that same value.
                if (EmptyUtil.isEmpty(value)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("申请日不能为空", "LifeCycleApplyEdit_23", "tmc-tm-formplugin"), 2000);
                    this.getView().updateView("applydate");
                }
                break;
            case "opdate":
                if (EmptyUtil.isEmpty(value)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("操作日不能为空", "LifeCycleApplyEdit_24", "tmc-tm-formplugin"), 2000);
                    this.getView().updateView("opdate");
                }
                break;
            default:
                break;
        }
    }

    private String getString(String key) {
        // Reads a model field as a String; a value of another type throws ClassCastException.
        return (String) this.getModel().getValue(key);
    }

    private void setMinDate(String key, Date minDate) {
        // A null minimum disables the field and leaves its control bounds and cached bounds
        // untouched.
        if (minDate == null) {
            this.getView().setEnable(false, key);
            return;
        }
        ((DateEdit) this.getView().getControl(key)).setMinDate(minDate);
        // A value already below the new minimum is cleared without an event.
        Date date = (Date) this.getModel().getValue(key);
        if (date != null && date.before(minDate)) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), key, null);
        }
        IPageCache pageCache = this.getView().getPageCache();
        // Bounds are cached per field as yyyy-MM-dd strings, so the paired setter can compare
        // them. A cached bound stays until the same setter overwrites it.
        pageCache.put(key + "_minDate", DateUtils.formatString(minDate, "yyyy-MM-dd"));
        String maxDateStr = pageCache.get(key + "_maxDate");
        if (EmptyUtil.isNoEmpty(maxDateStr)) {
            Date maxDate = DateUtils.stringToDate(maxDateStr, "yyyy-MM-dd");
            // With a cached maximum, the field is enabled only while min ≤ max. Min day 12 with
            // max day 10 disables it; with no cached maximum, the enabled state is left alone.
            if (minDate.after(maxDate)) {
                this.getView().setEnable(false, key);
            } else {
                this.getView().setEnable(true, key);
            }
        }
    }

    private void setMaxDate(String key, Date maxDate) {
        // Mirror of setMinDate for the upper bound: null disables, values after the maximum are
        // cleared silently, and the field is enabled only while the cached minimum is not after
        // the new maximum.
        if (maxDate == null) {
            this.getView().setEnable(false, key);
            return;
        }
        ((DateEdit) this.getView().getControl(key)).setMaxDate(maxDate);
        Date date = (Date) this.getModel().getValue(key);
        if (date != null && date.after(maxDate)) {
            TcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), key, null);
        }
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put(key + "_maxDate", DateUtils.formatString(maxDate, "yyyy-MM-dd"));
        String minDateStr = pageCache.get(key + "_minDate");
        if (EmptyUtil.isNoEmpty(minDateStr)) {
            Date minDate = DateUtils.stringToDate(minDateStr, "yyyy-MM-dd");
            if (minDate.after(maxDate)) {
                this.getView().setEnable(false, key);
            } else {
                this.getView().setEnable(true, key);
            }
        }
    }

    private boolean isUnitTest() {
        // True only when the bill's description equals this exact literal; initDealInfoPane then
        // shows the deal pane for unaudited bills or bills without a downstream bill.
        return ("LifeCycleApplyEditUnitTest").equals(this.getModel().getValue("description"));
    }
}
