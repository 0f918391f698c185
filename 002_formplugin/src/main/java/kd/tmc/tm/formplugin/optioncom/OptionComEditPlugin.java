/*
 * Runs the edit form of an option combination bill, built from existing option trades. The user
 * sets an asset type, an organization and, for forex, a currency pair. The user then picks trades
 * from a filtered list, and the returned selection is turned into rows of the "entrys" grid
 * through queryEntryData. Opening the cash-flow or P&L tab rebuilds those display entries from the
 * trade ids still in "entrys". isNeedSumBase and the P&L builders share the page-cache key
 * "buySumBaseAmt": the builders read it only after isNeedSumBase has returned true, which is when
 * it has just been written.
 */
package kd.tmc.tm.formplugin.optioncom;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.tbp.common.enums.BillStatusEnum;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.helper.TcViewInputHelper;
import kd.tmc.tbp.common.util.DateUtils;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.OptionComAssetTypeEnum;
import kd.tmc.tm.common.resource.TeBizResource;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

/**
 * desc: 期权组合
 */
public class OptionComEditPlugin extends AbstractTradeBillEdit implements ClickListener, TabSelectListener, HyperLinkClickListener {

    /**
     * Wires this plugin to the asset and trade-number field buttons, the tab container and the
     * hyperlinks of the entry grid, so that click, tabSelected and hyperLinkClick receive their
     * events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit edit = getView().getControl("asset");
        edit.addButtonClickListener(this);
        TextEdit tradeNum = getView().getControl("tradenum");
        tradeNum.addButtonClickListener(this);
        Tab tabap = this.getView().getControl("tabap");
        tabap.addTabSelectListener(this);
        EntryGrid entryGrid = this.getView().getControl("entrys");
        entryGrid.addHyperClickListener(this);
    }

    // 页签切换时加载对应数据
    @Override
    public void tabSelected(TabSelectEvent e) {
        // Each selection rebuilds its tab from the current "entrys" rows, so the tab reflects
        // trades added or removed since it was last shown.
        String tabKey = e.getTabKey();
        switch (tabKey) {
            case "cashflow_tab" :
                buildCashFlow();
                break;
            // The floating P&L entry is built before the P&L detail entry. Each builder clears and
            // refills its own entry.
            case "plinfo_tab" :
                buildFloatPlInfo();
                buildPlInfo();
            default:
                break;
        }
    }
    /**
     * Reacts after the base class has handled the change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            case "assettype":
                setDefaultVariety();
                break;
            case "org":
            // The trades already in the grid were chosen under the old organization or pair, so
            // changing either field drops all rows instead of leaving a mix.
            case "asset":
                getModel().deleteEntryData("entrys");
                break;
            default:break;
        }
    }


    /**
     * 判断是否满足基准币别金额求和条件
     */
    private boolean isNeedSumBase() {
        // Decides whether a "per base-currency amount" total row can be shown. Every row must
        // match the first row in protection type, option type and strike price, and the buy-side
        // base amounts must sum to the sell-side ones. An empty grid returns false at once.
        DynamicObjectCollection billEntrys = this.getModel().getEntryEntity("entrys");
        if(!EmptyUtil.isNoEmpty(billEntrys)){
            return false;
        }
        String optionType;
        BigDecimal strikeprice;
        Long protectTypeId;
        // The first row is the reference that every other row, itself included, is compared
        // against.
        optionType = billEntrys.get(0).getString("optiontype");
        strikeprice = billEntrys.get(0).getBigDecimal("strikeprice");
        protectTypeId = billEntrys.get(0).getLong("tradeno.protecttype.id");
        BigDecimal buyAmt = BigDecimal.ZERO;
        BigDecimal sellAmt = BigDecimal.ZERO;
        for(DynamicObject bill : billEntrys){
            if(!protectTypeId.equals(bill.getLong("tradeno.protecttype.id"))){
                return false;
            }
            if(!bill.getString("optiontype").equals(optionType)){
                return false;
            }
            // compareTo is used instead of equals so that strike prices differing only in scale,
            // such as 6.5 and 6.50, still count as the same.
            if(strikeprice.compareTo(bill.getBigDecimal("strikeprice")) != 0){
                return false;
            }
            // Rows whose direction is neither "buy" nor "sell" add to neither sum, but they still
            // had to pass the three checks above.
            if("buy".equals(bill.getString("tradeno.tradedirect"))){
                buyAmt = buyAmt.add(bill.getBigDecimal("baseamount"));
            } else if("sell".equals(bill.getString("tradeno.tradedirect"))){
                sellAmt = sellAmt.add(bill.getBigDecimal("baseamount"));
            }
        }
        // 买方基准币总额应等于卖方
        if(buyAmt.compareTo(sellAmt) != 0){
            return false;
        }
        // Example: a buy row of 1000000 and a sell row of 1000000 pass, and "1000000" is cached.
        // The P&L builders read this string back as the divisor right after this method returns
        // true.
        this.getView().getPageCache().put("buySumBaseAmt",String.valueOf(buyAmt));
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the "addtrade" operation is handled here. Other operations pass through after the
        // base class.
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("addtrade", formOperate.getOperateKey())) {
            addTrade(args);
        }
    }

    /**
     * Checks that an organization and an asset are set, cancelling the operation with a tip if
     * either is missing, and then opens the multi-select trade list for the current asset type.
     */
    private void addTrade(BeforeDoOperationEventArgs args) {
        String assetType = (String) this.getModel().getValue("assettype");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(EmptyUtil.isEmpty(org)){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先指定交易主体", "OptionComEditPlugin_6", "tmc-tm-formplugin"));
            return;
        }
        String asset = (String) this.getModel().getValue("asset");
        if(EmptyUtil.isEmpty(asset)){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择标的", "OptionComEditPlugin_7", "tmc-tm-formplugin"));
            return;
        }

        //过滤已组合交易单
        QFilter orgFilter = new QFilter("org.id", QCP.equals,org.getPkValue());
        // First group: trades with a blank combination number, in SUBMIT status, whose
        // composeaudit flag is "1", in the chosen organization.
        QFilter commonFilter1 = new QFilter("composeno", QCP.equals," ").and(new QFilter("billstatus",QCP.equals,BillStatusEnum.SUBMIT.getValue())).and(new QFilter("composeaudit",QCP.equals,"1")).and(orgFilter);
        // Second group: trades with a blank combination number in AUDIT or SURVIVAL status, in the
        // chosen organization. No composeaudit condition applies here.
        QFilter commonFilter2 = new QFilter("composeno", QCP.equals," ").and(new QFilter("billstatus",QCP.in,new String[]{BillStatusEnum.AUDIT.getValue(), BillStatusEnum.SURVIVAL.getValue()})).and(orgFilter);
        QFilter filter = null;
        // 选择的标的为货币对时，过滤该货币对的交易单
        if(OptionComAssetTypeEnum.forex.getValue().equals(assetType)){
            // The pair condition is added to each group separately, then the two groups are ORed,
            // so the pair restriction applies to both.
            QFilter currencyFilter = new QFilter("pair",QCP.equals,asset);
            filter = commonFilter1.and(currencyFilter).or((commonFilter2.and(currencyFilter)));
        }
        // For other asset types no filter is built and null is passed on. The callback id is
        // "tradenum" plus the asset type, which closedCallBack matches.
        this.showForm(assetType, true, filter, "tradenum" + assetType);
    }

    @Override
    public void click(EventObject e) {
        // Every button click first needs an asset type, because the asset type decides which list
        // is opened.
        String assetType = (String) this.getModel().getValue("assettype");
        if(EmptyUtil.isEmpty(assetType)){
            this.getView().showTipNotification(TeBizResource.notSelectAssetType());
            return;
        }
        // Only the asset button with the forex asset type opens a list: enabled currencies,
        // multi-select, with the callback id "asset" plus the asset type. Other sources stop after
        // the asset-type check.
        if (((FieldEdit) e.getSource()).getKey().equals("asset") && OptionComAssetTypeEnum.forex.getValue().equals(assetType)) {
            QFilter qFilter = new QFilter("enable",QCP.equals,"1");
            this.showForm("bd_currency_tc", true, qFilter, "asset" + assetType);
        }
    }

    /**
     * Opens a list form and registers backFlag as the close-callback action id. The prefix of
     * backFlag decides which rows are preselected: "tradenum" preselects trades still valid for
     * combining, "asset" preselects the two currencies of the current pair.
     */
    private void showForm(String formId, boolean isMultiSelect, QFilter filter, String backFlag) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(formId, isMultiSelect);//创建ListShowParameter
        showParameter.setCloseCallBack(new CloseCallBack(this, backFlag));
        showParameter.setShowTitle(false);
        showParameter.getListFilterParameter().setFilter(filter);
        // Passes the list's form id to the opened list as a custom parameter.
        showParameter.setCustomParam("billFormId",formId);
        //原交易单id赋值
        if(backFlag.startsWith("tradenum")){
            // Only rows that still reference a trade are checked. Rows whose trade reference is
            // empty are skipped without a message.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entrys");
            if(EmptyUtil.isNoEmpty(entryEntity)){
                List<Object> pkIds = new ArrayList<>(entryEntity.getRowCount());
                StringBuilder loseTradeno = new StringBuilder();
                for(DynamicObject entry : entryEntity){
                    if(EmptyUtil.isEmpty(entry.getDynamicObject("tradeno"))){
                        continue;
                    }
                    // The trade's form id comes from backFlag with "tradenum" and "_l" removed.
                    // For example, "tradenumX_l" loads from form "X".
                    DynamicObject trade = TcDataServiceHelper.loadSingle(entry.getDynamicObject("tradeno").getPkValue(), backFlag.replace("tradenum","").replace("_l",""), "id,billno,billstatus,composeaudit,composeno");

                    String billstatus = trade.getString("billstatus");
                    //如果billstatus为D/C则可以用
                    //如果billstatus为B且composeaudit为1则可以使用
                    Boolean composeaudit = trade.getBoolean("composeaudit");
                    String composeno = trade.getString("composeno");
                    // A trade stays usable when its status is C or D, or when its status is B with
                    // composeaudit set. It must also still have an empty combination number.
                    boolean validStatus = ("C,D".contains(billstatus) || ("B".equals(billstatus) && composeaudit));
                    if (validStatus && EmptyUtil.isEmpty(composeno)) {
                        pkIds.add(entry.getDynamicObject("tradeno").getPkValue());
                    }else {
                        // Trades that fail are collected as comma-separated bill numbers for one
                        // tip. They are left out of the preselection.
                        loseTradeno.append(trade.getString("billno")).append(",");
                    }
                }
                // The tip is shown only when at least one trade failed. The list still opens with
                // the valid trades preselected.
                if(!"".equals(loseTradeno.toString())){
                    this.getView().showTipNotification(ResManager.loadKDString("[{0}]已不满足构建组合的条件", "OptionComEditPlugin_8", "tmc-tm-formplugin", new Object[]{loseTradeno.toString()}));
                }
                showParameter.setSelectedRows(pkIds.toArray());
            }
        }
        //默认勾选
        if(backFlag.startsWith("asset")){
            String asset = (String) this.getModel().getValue("asset");
            if(EmptyUtil.isNoEmpty(asset)) {
                // The asset is stored as "base/term", as written by closedCallBack. For example,
                // "USD/CNY" gives the numbers "USD" and "CNY", and each is looked up by number in
                // the cached currency data.
                String[] assets = asset.split("/");
                DynamicObject leftCur = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,number", new QFilter[]{new QFilter("number", QCP.equals, assets[0])});
                DynamicObject rightCur = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,number", new QFilter[]{new QFilter("number", QCP.equals, assets[1])});
                // The two currencies are preselected in base-then-term order.
                showParameter.setSelectedRows(new Object[]{leftCur.getPkValue(), rightCur.getPkValue()});
            }
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // A closed list with no selection leaves the form unchanged.
        ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
        if(EmptyUtil.isEmpty(data)){
            return;
        }
        // A pair is written only when exactly two currencies were picked. The first selected row
        // becomes the base currency and the second the term currency.
        if(("asset"+OptionComAssetTypeEnum.forex.getValue()).equals(event.getActionId()) && data.size() == 2){
            String basecurrency = data.get(0).getNumber();
            String termcurrency = data.get(1).getNumber();
            this.getModel().setValue("asset", basecurrency + "/" + termcurrency);
        }
        // The selected trades replace the grid rows through callBackHandle. Only the forex asset
        // type is routed here.
        if(("tradenum" + OptionComAssetTypeEnum.forex.getValue()).equals(event.getActionId())){
            callBackHandle(data,OptionComAssetTypeEnum.forex.getValue());
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A bill in FINISH status opens read-only, whatever status it was requested with.
        String billstatus = this.getModel().getDataEntity().getString("billstatus");
        if(BillStatusEnum.FINISH.getValue().equals(billstatus)){
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // After a successful submit the form is marked unchanged. A failed submit keeps the
        // current changed state.
        if ("submit".equals(opKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()){
                getModel().setDataChanged(false);
            }
        }
    }

    /**
     * A copied bill starts with no trade rows, so the copy does not carry over the source bill's
     * trades.
     */
    public void afterCopyData(EventObject e) {
        this.getModel().deleteEntryData("entrys");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Refreshes each row's derived columns from the trade's current data on every bind, so
        // saved rows show current trade values.
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entrys");
        String assetType = this.getModel().getDataEntity().getString("assettype");
        String reqno = (String) this.getModel().getValue("reqno");
        boolean isDeleted = false;
        if (EmptyUtil.isNoEmpty(entrys)) {
            for (int i = 0; i < entrys.getRowCount(); i++) {
                // 1.交易单删除的情况做处理
                DynamicObject tradeNo = entrys.get(i).getDynamicObject("tradeno");
                // A row with an empty trade reference is treated as a deleted trade. Its old
                // values are kept, and a single warning is shown after the loop.
                if (EmptyUtil.isEmpty(tradeNo)) {
                    isDeleted = true;
                } else  {
                    Object tradeNoId = entrys.get(i).getDynamicObject("tradeno").getPkValue();
                    // queryEntryData uses the bill's asset type. For a type other than forex it
                    // returns an empty map, so these columns are set to null.
                    Map<String, Object> queryEntryData = queryEntryData(tradeNoId,assetType);
                    this.getModel().setValue("protecttype", queryEntryData.get("protecttype"), i);
                    this.getModel().setValue("optiontype", queryEntryData.get("optiontype"), i);
                    this.getModel().setValue("premium", queryEntryData.get("premium"), i);
                    this.getModel().setValue("nameamt", queryEntryData.get("nameamt"), i);
                    this.getModel().setValue("strikeprice", queryEntryData.get("strikeprice"), i);
                    this.getModel().setValue("sellcurrency", queryEntryData.get("sellcurrency"), i);
                    this.getModel().setValue("basecurrency",queryEntryData.get("basecurrency"),i);
                    this.getModel().setValue("sellamount", queryEntryData.get("sellamount"), i);
                    this.getModel().setValue("baseamount", queryEntryData.get("baseamount"), i);
                    this.getModel().setValue("premiumcurrency", queryEntryData.get("premiumcurrency"), i);
                }
            }
            // The message depends on the request number. Without one, the user is asked to check
            // the combination. With one, the user is asked to delete this bill and push it down
            // again.
            if(isDeleted){
                if(EmptyUtil.isEmpty(reqno)){
                    this.getView().showTipNotification(ResManager.loadKDString("组合定义中的部分交易单已经被删除，请检查组合", "OptionComEditPlugin_9", "tmc-tm-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("部分交易单已被删除，请删除本单据后重新下推", "OptionComEditPlugin_11", "tmc-tm-formplugin"));
                }
            }
        }
        // 若存在需求单
        if(EmptyUtil.isNoEmpty(reqno)){
            // A bill tied to a request number cannot add or delete trades or change its
            // organization or asset.
            this.getView().setEnable(false,"addtrade","deleteentry","org","asset");
        }
        // The refresh above set values in the model, so the changed flag is reset to keep a
        // freshly opened bill from looking edited.
        this.getModel().setDataChanged(false);
    }

    /**
     * Builds one row map per selected trade with the same columns that afterBindData refreshes,
     * plus the trade reference and trade number. The grid is replaced only if every trade expires
     * on the same day.
     */
    private void callBackHandle(ListSelectedRowCollection selectData, String assetType) {
        List<Map<String, Object>> rowlist = new ArrayList<>(10);
        Date firstDate = null;
        for (int i = 0; i< selectData.size(); i++){
            Map<String, Object> map = new HashMap<>(16);
            Object tradeNo = selectData.get(i).getPrimaryKeyValue();
            map.put("tradeno",tradeNo);
            map.put("tradenum",selectData.get(i).getBillNo());
            Map<String, Object> queryEntryData = queryEntryData(tradeNo,assetType);
            map.put("protecttype", queryEntryData.get("protecttype"));
            map.put("optiontype", queryEntryData.get("optiontype"));
            map.put("premium", queryEntryData.get("premium"));
            map.put("nameamt", queryEntryData.get("nameamt"));
            map.put("strikeprice", queryEntryData.get("strikeprice"));
            map.put("sellcurrency", queryEntryData.get("sellcurrency"));
            map.put("basecurrency", queryEntryData.get("basecurrency"));
            map.put("sellamount",queryEntryData.get("sellamount"));
            map.put("baseamount", queryEntryData.get("baseamount"));
            map.put("premiumcurrency", queryEntryData.get("premiumcurrency"));
            // The adjusted expiry date of the first selected trade becomes the reference for all
            // the others.
            Date exedate = (Date) queryEntryData.get("exedate");
            if(EmptyUtil.isEmpty(firstDate)){
                firstDate = exedate;
            }
            // If a trade's expiry differs from the first one by one or more days, an error is
            // shown and the method returns before the grid is cleared, so the existing rows stay
            // as they were.
            if(DateUtils.getDiffDays(firstDate, exedate) != 0){
                this.getView().showErrorNotification(TeBizResource.noOptionStruct());
                return;
            }
            rowlist.add(map);
        }
        // On success the old rows are dropped first, so the selection replaces the grid rather
        // than adding to it.
        this.getModel().deleteEntryData("entrys");
        if (EmptyUtil.isNoEmpty(rowlist)) {
            TcViewInputHelper.batchFillEntity(this.getModel(), this.getView(), "entrys", rowlist, false);
        }
    }

    /**
     * Loads one trade and maps its fields to grid column names. Only the forex asset type is
     * handled, and any other type yields an empty map. entryKey with "_l" removed is used as the
     * form id to load from.
     */
    private Map<String, Object> queryEntryData(Object pkValue, String entryKey){
        Map<String, Object> map = new HashMap<>(16);
        if(OptionComAssetTypeEnum.forex.getValue().equals(entryKey)){
            DynamicObject forex = TcDataServiceHelper.loadSingle(pkValue, entryKey.replace("_l",""),
                    "tradetype,optiontype,premium,exchangerate,amount,sellamount,premiumcurrency,currency,sellcurrency,adjexpiredate");
            // 保护类型
            map.put("protecttype",forex.get("optiontype"));
            // The mapping is crossed on purpose: the trade's "optiontype" feeds the
            // protection-type column, and its "tradetype" feeds the option-type column.
            // isNeedSumBase and afterBindData both rely on these columns.
            map.put("optiontype",forex.get("tradetype"));
            // 期权费
            map.put("premium",forex.getBigDecimal("premium"));
            // 行权价格
            map.put("strikeprice",forex.get("exchangerate"));
            // The trade's "amount" is the base amount, which isNeedSumBase sums by trade
            // direction.
            map.put("baseamount",forex.getBigDecimal("amount"));
            map.put("sellamount",forex.getBigDecimal("sellamount"));
            // The currency ids are read through the referenced objects, so all three references
            // must be filled on the trade.
            map.put("premiumcurrency",forex.getDynamicObject("premiumcurrency").getLong("id"));
            map.put("basecurrency",forex.getDynamicObject("currency").getLong("id"));
            map.put("sellcurrency",forex.getDynamicObject("sellcurrency").getLong("id"));
            map.put("exedate", forex.getDate("adjexpiredate"));

            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            DynamicObject forexCurrency = forex.getDynamicObject("currency");
            // The notional amount follows the bill's header currency. It is the trade's amount
            // when the header currency is the trade's base currency, and otherwise its sell
            // amount. For example, with the header in the base currency, amount 1000000 and sell
            // amount 6500000, it is 1000000. If either currency is empty, the sell amount is used.
            BigDecimal nameAmt = EmptyUtil.isNoEmpty(currency) && EmptyUtil.isNoEmpty(forexCurrency) && currency.getPkValue().equals(forexCurrency.getPkValue()) ? forex.getBigDecimal("amount") : forex.getBigDecimal("sellamount");
            map.put("nameamt", nameAmt);
        }
        return map;
    }

    // 查询有效的交易单
    private List<Object> getEffectiveTrade(String entrysName) {
        // Clears the target display entry first, so even an early return in the caller leaves that
        // tab empty rather than stale.
        this.getModel().deleteEntryData(entrysName);
        // Trade ids are always read from "entrys", whichever entry name was passed.
        DynamicObjectCollection billEntrys = this.getModel().getEntryEntity("entrys");
        List<Object> billList = new ArrayList<>(billEntrys.getRowCount());
        // 收集分录中仍存在的交易单id
        for(DynamicObject bill:billEntrys){
            DynamicObject tradeNo = bill.getDynamicObject("tradeno");
            if(EmptyUtil.isNoEmpty(tradeNo)){
                Long id = tradeNo.getLong("id");
                billList.add(id);
            }
        }
        return billList;
    }

    // 获取浮动盈亏
    private void buildFloatPlInfo() {
        // The changed flag is captured before any entry is touched and restored at the end, so
        // filling these display-only rows does not change whether the bill counts as edited.
        boolean isDataChange = this.getModel().getDataChanged();
        List<Object> billList = getEffectiveTrade("entry_floatpl");
        if(EmptyUtil.isEmpty(billList)){
            return;
        }
        QFilter filter = new QFilter("tradebill", QCP.in,billList);
        // Loads one floating P&L record per trade still in the grid. With no matching records the
        // entry stays cleared.
        DynamicObject[] dbPLInfo = TcDataServiceHelper.load("tbo_plinfo", "localcurrency,plcurrency,floatplamt,floatpllocalamt,floatplamt_in,floatpllocalamt_in,lastenterdate,tradebill", new QFilter[]{filter});
        if(EmptyUtil.isEmpty(dbPLInfo)){
            return;
        }
        List<Map<String, Object>> fRowList = new ArrayList<>(dbPLInfo.length);
        // The reference currencies come from the first loaded record, even when that record is
        // later skipped for a zero amount.
        Long firstPlCurrencyId = dbPLInfo[0].getDynamicObject("plcurrency").getLong("id");
        Long firstLocalCurrencyId = dbPLInfo[0].getDynamicObject("localcurrency").getLong("id");
        boolean needSumFloat = true;
        boolean needSumLocal = true;
        boolean haveValue = false;// 判断是否有可合计行

        int no = 0;
        for (int i = 0; i < dbPLInfo.length; i++) {
            Map<String, Object> map = new HashMap<>(16);
            Long plcurrencyId = dbPLInfo[i].getDynamicObject("plcurrency").getLong("id");
            Long localcurrencyId = dbPLInfo[i].getDynamicObject("localcurrency").getLong("id");
            // Records with zero floating P&L are skipped entirely. They add no row, they do not
            // affect the currency-consistency flags, and they do not use up an order number.
            if(dbPLInfo[i].getBigDecimal("floatplamt").compareTo(BigDecimal.ZERO) == 0){
                continue;
            } else {
                haveValue = true;
            }

            // A total in a given currency makes sense only if every kept row shares it. Any
            // mismatch switches off that column's total.
            if(!firstPlCurrencyId.equals(plcurrencyId)){
                needSumFloat = false;
            }
            if(!firstLocalCurrencyId.equals(localcurrencyId)){
                needSumLocal = false;
            }
            // Order numbers run 1, 2, 3 over the kept rows only, so they stay continuous after
            // skipped records.
            map.put("forder",no+1);
            map.put("fplcurrency",dbPLInfo[i].getDynamicObject("plcurrency").getLong("id"));
            map.put("floatplamt",dbPLInfo[i].getBigDecimal("floatplamt"));
            // When the P&L currency equals the local currency, the original amount is shown as the
            // local amount instead of the stored local value.
            map.put("floatpllocalamt",plcurrencyId.equals(localcurrencyId) ? dbPLInfo[i].getBigDecimal("floatplamt") : dbPLInfo[i].getBigDecimal("floatpllocalamt"));
            map.put("floatplamt_in",dbPLInfo[i].getBigDecimal("floatplamt_in"));
            map.put("floatpllocalamt_in",dbPLInfo[i].getBigDecimal("floatpllocalamt_in"));
            map.put("lastenterdate",dbPLInfo[i].getDate("lastenterdate"));
            map.put("ftradebill",dbPLInfo[i].getDynamicObject("tradebill").getString("number"));
            map.put("flocalcur", localcurrencyId);
            fRowList.add(map);
            no++;
        }

        Map<String, Object> sumMap = new HashMap<>(16);
        // 该卡片有值才会合计
        if(haveValue) {
            // The total row puts a text label in the order column. Amount columns it does not sum
            // are left empty.
            sumMap.put("forder", ResManager.loadKDString("合计", "OptionComEditPlugin_4", "tmc-tm-formplugin"));
            if(needSumFloat){
                fRowList.forEach(f -> {
                    // Each sum starts at zero on the first row and adds one row's amount per pass.
                    BigDecimal sumFloat = sumMap.get("floatplamt") == null ? BigDecimal.ZERO : (BigDecimal) sumMap.get("floatplamt");
                    BigDecimal sumFloatIn = sumMap.get("floatplamt_in") == null ? BigDecimal.ZERO : (BigDecimal) sumMap.get("floatplamt_in");
                    sumMap.put("floatplamt", sumFloat.add((BigDecimal) f.get("floatplamt")));
                    sumMap.put("floatplamt_in", sumFloatIn.add((BigDecimal) f.get("floatplamt_in")));
                });
                sumMap.put("fplcurrency", firstPlCurrencyId);
            }

            if(needSumLocal){
                fRowList.forEach(f -> {
                    BigDecimal sumFloat = sumMap.get("floatpllocalamt") == null ? BigDecimal.ZERO : (BigDecimal) sumMap.get("floatpllocalamt");
                    BigDecimal sumFloatIn = sumMap.get("floatpllocalamt_in") == null ? BigDecimal.ZERO : (BigDecimal) sumMap.get("floatpllocalamt_in");
                    sumMap.put("floatpllocalamt", sumFloat.add((BigDecimal) f.get("floatpllocalamt")));
                    sumMap.put("floatpllocalamt_in", sumFloatIn.add((BigDecimal) f.get("floatpllocalamt_in")));
                });
                sumMap.put("flocalcur", firstLocalCurrencyId);
            }
            // The total row is added only when at least one row had a value.
            fRowList.add(sumMap);
        }
        Map<String, Object> sumBaseMap = new HashMap<>(16);
        // The base-amount row also needs at least one summed currency column and passing
        // isNeedSumBase. That call also writes the divisor into the page cache that the next line
        // reads.
        if(haveValue && (needSumFloat || needSumLocal) && isNeedSumBase()){
            BigDecimal buySumBaseAmt = new BigDecimal(this.getView().getPageCache().get("buySumBaseAmt"));
            sumBaseMap.put("forder", ResManager.loadKDString("合计/基准币别金额","OptionComEditPlugin_5", "tmc-tm-formplugin"));
            if(needSumFloat){
                // divide with a rounding mode keeps the dividend's scale. For example, 5000.00
                // divided by 1000000 gives 0.005, which HALF_UP rounds to 0.01. A column whose
                // total was not summed is left empty.
                sumBaseMap.put("floatplamt", ((BigDecimal) sumMap.get("floatplamt")).divide(buySumBaseAmt, RoundingMode.HALF_UP));
                sumBaseMap.put("floatplamt_in",((BigDecimal) sumMap.get("floatplamt_in")).divide(buySumBaseAmt, RoundingMode.HALF_UP));
            }
            if(needSumLocal){
                sumBaseMap.put("floatpllocalamt", ((BigDecimal) sumMap.get("floatpllocalamt")).divide(buySumBaseAmt, RoundingMode.HALF_UP));
                sumBaseMap.put("floatpllocalamt_in",((BigDecimal)sumMap.get("floatpllocalamt_in")).divide(buySumBaseAmt, RoundingMode.HALF_UP));
            }
            sumBaseMap.put("fplcurrency",firstPlCurrencyId);
            sumBaseMap.put("flocalcur",firstLocalCurrencyId);
            fRowList.add(sumBaseMap);
        }
        if (EmptyUtil.isNoEmpty(fRowList)) {
            TcViewInputHelper.batchFillEntity(this.getModel(), this.getView(), "entry_floatpl", fRowList, false);
        }
        // Puts the changed flag back to its state before the rebuild.
        this.getModel().setDataChanged(isDataChange);
    }
    // 盈亏明细
    private void buildPlInfo() {
        // Follows the same pattern as buildFloatPlInfo, but uses one row per detail entry of each
        // P&L record instead of one per record.
        boolean isDataChange = this.getModel().getDataChanged();
        List<Object> billList = getEffectiveTrade("entry_pl");
        if(EmptyUtil.isEmpty(billList)){
            return;
        }
        QFilter filter = new QFilter("tradebill", QCP.in,billList);
        // The nested "entrys" fields are loaded with each record, so the detail rows come from
        // this one query.
        DynamicObject[] dbPLInfo = TcDataServiceHelper.load("tbo_plinfo", "localcurrency,plcurrency,tradebill,entrys,entrys.biztype,entrys.bizdate,entrys.settledate,entrys.plamt,entrys.pllocalamt", new QFilter[]{filter});
        if(EmptyUtil.isEmpty(dbPLInfo)){
            return;
        }
        List<Map<String, Object>> plRowList = new ArrayList<>(dbPLInfo.length);
        Long firstPlCurrencyId = dbPLInfo[0].getDynamicObject("plcurrency").getLong("id");
        Long firstLocalCurrencyId = dbPLInfo[0].getDynamicObject("localcurrency").getLong("id");
        boolean needSumPl = true;
        boolean needSumLocal = true;
        boolean haveValue = false;//判断是否有可合计行
        int no = 0;
        for (int i = 0; i < dbPLInfo.length; i++) {
            // The currency ids belong to the parent record and apply to every detail row under it.
            DynamicObjectCollection entrys = dbPLInfo[i].getDynamicObjectCollection("entrys");
            Long plcurrencyId = dbPLInfo[i].getDynamicObject("plcurrency").getLong("id");
            Long localcurrencyId = dbPLInfo[i].getDynamicObject("localcurrency").getLong("id");
            for (int j = 0; j < entrys.getRowCount(); j++) {
                Map<String, Object> map = new HashMap<>(16);
                // Detail rows with zero P&L are skipped. A record whose detail rows are all zero
                // therefore does not affect the currency-consistency flags.
                if(entrys.get(j).getBigDecimal("plamt").compareTo(BigDecimal.ZERO) == 0){
                    continue;
                } else {
                    haveValue = true;
                }
                if(!firstPlCurrencyId.equals(plcurrencyId)){
                    needSumPl = false;
                }
                if(!firstLocalCurrencyId.equals(localcurrencyId)){
                    needSumLocal = false;
                }
                // The order number runs across all records, so rows of the second trade continue
                // after the last row of the first.
                map.put("plorder", no+1);
                map.put("plcurrency", plcurrencyId);
                map.put("pltradebill", dbPLInfo[i].getDynamicObject("tradebill").getString("number"));
                map.put("pllocalcur",localcurrencyId);
                map.put("biztype",entrys.get(j).getString("biztype"));
                map.put("opreatdate",entrys.get(j).getDate("bizdate"));
                map.put("settledate",entrys.get(j).getDate("settledate"));
                map.put("plamt",entrys.get(j).getBigDecimal("plamt"));
                // When the two currencies match, the original amount is shown as the local amount.
                map.put("pllocalamt",plcurrencyId.equals(localcurrencyId) ? entrys.get(j).getBigDecimal("plamt"):entrys.get(j).getBigDecimal("pllocalamt"));
                no++;
                plRowList.add(map);
            }
        }

        Map<String, Object> sumMap = new HashMap<>(16);
        // 该卡片有值才会合计
        if(haveValue) {
            // Built only when a nonzero row exists. Each enabled column adds every row's amount,
            // starting from zero.
            sumMap.put("plorder", ResManager.loadKDString("合计","OptionComEditPlugin_4", "tmc-tm-formplugin" ));
            if(needSumPl){
                plRowList.forEach(f -> {
                    BigDecimal sumPl = sumMap.get("plamt") == null ? BigDecimal.ZERO : (BigDecimal) sumMap.get("plamt");
                    sumMap.put("plamt", sumPl.add((BigDecimal) f.get("plamt")));
                });
                sumMap.put("plcurrency", firstPlCurrencyId);
            }

            if(needSumLocal){
                plRowList.forEach(f -> {
                    BigDecimal sumPlLocal = sumMap.get("pllocalamt") == null ? BigDecimal.ZERO : (BigDecimal) sumMap.get("pllocalamt");
                    sumMap.put("pllocalamt", sumPlLocal.add((BigDecimal) f.get("pllocalamt")));
                });
                sumMap.put("pllocalcur", firstLocalCurrencyId);
            }

            plRowList.add(sumMap);
        }
        Map<String, Object> sumBaseMap = new HashMap<>(16);
        // The same gate as the floating P&L tab. isNeedSumBase runs last and only when the two
        // cheaper conditions hold, which is when it writes the cached divisor.
        if(haveValue && (needSumPl || needSumLocal) && isNeedSumBase()){
            BigDecimal buySumBaseAmt = new BigDecimal(this.getView().getPageCache().get("buySumBaseAmt"));
            sumBaseMap.put("plorder", ResManager.loadKDString("合计/基准币别金额","OptionComEditPlugin_5", "tmc-tm-formplugin"));
            if(needSumPl){
                // The quotient keeps the scale of the total and is rounded HALF_UP.
                sumBaseMap.put("plamt",((BigDecimal) sumMap.get("plamt")).divide(buySumBaseAmt, RoundingMode.HALF_UP));
            }
            if(needSumLocal){
                sumBaseMap.put("pllocalamt",((BigDecimal) sumMap.get("pllocalamt")).divide(buySumBaseAmt, RoundingMode.HALF_UP));
            }
            sumBaseMap.put("plcurrency",firstPlCurrencyId);
            sumBaseMap.put("pllocalcur",firstLocalCurrencyId);
            plRowList.add(sumBaseMap);
        }

        if (EmptyUtil.isNoEmpty(plRowList)) {
            TcViewInputHelper.batchFillEntity(this.getModel(), this.getView(), "entry_pl", plRowList, false);
        }
        this.getModel().setDataChanged(isDataChange);
    }
    // 现金流量
    private void buildCashFlow() {
        // Keeps the changed flag so that refilling the cash-flow entry does not count as an edit.
        boolean isDataChange = this.getModel().getDataChanged();
        List<Object> billList = getEffectiveTrade("cashflow");
        if(EmptyUtil.isEmpty(billList)){
            return;
        }
        // Cash-flow records are matched to the grid's trades by their bill id.
        QFilter filter = new QFilter("billid", QCP.in,billList.toArray());
        // Sorted by bill number, then by pay date with the newest first, so each trade's flows
        // stay together.
        DynamicObject[] dbCashFlow = TcDataServiceHelper.load("tm_cashflow", "cftype,cfpayamount,cfcurrency,cfpaydate,cfishis,billnumber", new QFilter[]{filter},"billnumber ,cfpaydate desc");
        if(EmptyUtil.isEmpty(dbCashFlow)){
            return;
        }
        List<Map<String, Object>> rowlist = new ArrayList<>(dbCashFlow.length);
        for (int i = 0; i < dbCashFlow.length; i++) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("cftype",dbCashFlow[i].getString("cftype"));
            map.put("cfpayamount",dbCashFlow[i].getBigDecimal("cfpayamount"));
            map.put("cfcurrency",dbCashFlow[i].getDynamicObject("cfcurrency").getPkValue());
            map.put("cfpaydate",dbCashFlow[i].getDate("cfpaydate"));
            map.put("cfbillno",dbCashFlow[i].getString("billnumber"));
            map.put("cfishis",dbCashFlow[i].getBoolean("cfishis"));
            // Unlike the P&L tabs, no row is skipped here, so the sequence follows the array index
            // and starts at 1.
            map.put("no",i+1);

            rowlist.add(map);
        }

        if (EmptyUtil.isNoEmpty(rowlist)) {
            TcViewInputHelper.batchFillEntity(this.getModel(), this.getView(), "cashflow", rowlist, false);
        }
        this.getModel().setDataChanged(isDataChange);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        if("tradenum".equals(fieldName)){
            // The trade's form id is the asset type with "_l" removed. The asset type must be set,
            // or toString fails.
            String assettype =this.getModel().getValue("assettype").toString().replace("_l","");
            int rowIndex = args.getRowIndex();
            DynamicObject rowData = this.getModel().getEntryEntity("entrys").get(rowIndex);
            // A row whose trade has been deleted shows a "data does not exist" tip instead of
            // opening a form.
            if(EmptyUtil.isEmpty(rowData.getDynamicObject("tradeno"))){
                this.getView().showTipNotification(ResManager.loadKDString("数据不存在","OptionComEditPlugin_10", "tmc-tm-formplugin"));
                return;
            }
            BillShowParameter param = new BillShowParameter();
            // The trade opens read-only in a new tab of the main page, by its primary key.
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId(assettype);
            param.setStatus(OperationStatus.VIEW);
            param.setPkId(rowData.getDynamicObject("tradeno").getPkValue());
            this.getView().showForm(param);
        }


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the variety field from the default asset type that a new bill starts with.
        setDefaultVariety();
    }

    /**
     * Copies the display name of the chosen asset type into the variety field. This is done for
     * forex and rate only, and other or empty types leave the variety unchanged.
     */
    private void setDefaultVariety() {
        String assettype = (String)this.getModel().getValue("assettype");
        if(EmptyUtil.isEmpty(assettype)) {
            return;
        }
        if(OptionComAssetTypeEnum.forex.getValue().equals(assettype)) {
            this.getModel().setValue("variety",OptionComAssetTypeEnum.forex.getName());
        } else if (OptionComAssetTypeEnum.rate.getValue().equals(assettype)) {
            this.getModel().setValue("variety",OptionComAssetTypeEnum.rate.getName());
        }
    }
}
