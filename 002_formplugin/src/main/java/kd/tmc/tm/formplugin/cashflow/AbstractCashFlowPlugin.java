/*
 * Fills and keeps up to date a tree-shaped cash-flow entry grid on a bill edit form, either by
 * reading saved tm_cashflow records or by running a subclass-supplied ICashFlowBuilder. Selecting
 * the cash-flow tab, importing data for a forex protect type, and the refresh operation all go
 * through tabSelected_cashFlow. That method loads saved rows when the bill is surviving or
 * finished, or is unchanged and not a copy; otherwise it rebuilds the rows or clears them. Before
 * save, submit or tradecfg the rows are rebuilt, and the operation option cashFlowParam records
 * each grid key with its field-name suffix. Both the load path and the build path add parent rows,
 * insert child rows under them, then expand or collapse the parents and shade the children. When
 * several plugins on one page share the grid, isCanBuild uses the page cache keys checkedPlugin
 * and emptyTip so that the last plugin to check reports every missing required property.
 */
package kd.tmc.tm.formplugin.cashflow;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.tbp.common.enums.BillStatusEnum;
import kd.tmc.tbp.common.enums.ProductTypeEnum;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.model.ModelAgent;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tbp.formplugin.edit.AbstractBillEdit;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.common.resource.TeBizResource;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCashFlowPlugin extends AbstractBillEdit implements TabSelectListener {

    /**
     * Used for progress messages and for the elapsed milliseconds of loading and building.
     */
    private static final Log logger = LogFactory.getLog(AbstractCashFlowPlugin.class);

    /**
     * Runs the same refill as selecting the cash-flow tab, but only when protecttype holds one of
     * the forex spot, forward, swaps or option products. The id is compared as the string form of
     * the long id. Nothing happens when protecttype is empty.
     */
    public void afterImportData(ImportDataEventArgs e) {
        DynamicObject protectType = (DynamicObject) this.getModel().getValue("protecttype");
        if (EmptyUtil.isNoEmpty(protectType)) {
            String protectTypeId = String.valueOf(protectType.getLong("id"));
            if (ProductTypeEnum.FOREXSPOT.getId().equals(protectTypeId) ||
                    ProductTypeEnum.FOREXFORWARD.getId().equals(protectTypeId) ||
                    ProductTypeEnum.FOREXSWAPS.getId().equals(protectTypeId) ||
                    ProductTypeEnum.FOREXOPTION.getId().equals(protectTypeId)) {
                tabSelected_cashFlow();
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Some forms have no tabap container, so the listener is added only when it exists;
        // without it tabSelected never fires from the UI.
        Tab tabap = this.getView().getControl("tabap");
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
    }

    /**
     * 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Toggling reset shows or hides the reset columns and expands or collapses the top-level
        // cash-flow rows to match.
        if ("reset".equals(propName)) {
            this.visableResetColumns();
            this.visableResetData();
        }
    }

    /**
     * Builds the list of grid column keys from the item properties of the tm_cashflow entrys
     * collection, adding the suffix to each name. With suffix "_s", property amount becomes
     * amount_s, while id_s and seq_s are dropped through getNoSelectFields, and no_s is dropped
     * explicitly. cfreferindexfreq is always added, and every listed column is shown or hidden
     * together.
     */
    protected void visableResetColumns() {
        EntryProp entrys =
                (EntryProp) EntityMetadataCache.getDataEntityType("tm_cashflow").getProperty("entrys");

        DataEntityPropertyCollection props = entrys.getDynamicCollectionItemPropertyType().getProperties();

        List<String> propList = new ArrayList<>();
        props.forEach(prop -> propList.add(prop.getName() + this.getExtendPropName()));
        List<String> visableList = new ArrayList<>();
        propList.forEach(property -> {
            if (propList.contains(property) && !this.getNoSelectFields().contains(property)
                    && !"no".equals(property) && !"no_s".equals(property)) {
                visableList.add(property);
            }
        });
        visableList.add("cfreferindexfreq");

        // The unboxing requires reset to hold a Boolean value.
        boolean visable = (Boolean) this.getModel().getValue("reset");
        this.getView().setVisible(visable, visableList.toArray(new String[visableList.size()]));
    }

    /**
     * Collects the positions of the top-level rows, taken here as the rows whose pid EmptyUtil
     * treats as empty. These rows are then expanded when reset is on and collapsed when it is off.
     */
    protected void visableResetData() {
        List<Integer> seqList = new ArrayList<>();
        DynamicObjectCollection colls = (DynamicObjectCollection) this.getModel().getValue(getCashFlowTable());
        colls.forEach(cashFlow -> {
            if (EmptyUtil.isEmpty(cashFlow.getLong("pid"))) {
                seqList.add(colls.indexOf(cashFlow));
            }
        });
        TreeEntryGrid treeGrid = this.getView().getControl(getCashFlowTable());
        int[] seqs = seqList.stream().mapToInt(Integer::intValue).toArray();
        boolean visable = (Boolean) this.getModel().getValue("reset");
        if (visable) {
            treeGrid.expand(seqs);
        } else {
            treeGrid.collapse(seqs);
        }
    }

    /**
     * 多tabs切换事件
     */
    @Override
    public void tabSelected(TabSelectEvent e) {
        // Only the tab named by getCashFlowTabName triggers the refill; bizCallCashFlowFresh sends
        // a synthetic event through this same check.
        if (e.getTabKey().equals(this.getCashFlowTabName())) {
            tabSelected_cashFlow();
        }
    }

    /**
     * Decides, from the bill status, the dirty flag and the copy flag, whether to show saved cash
     * flows or to rebuild them. Subclasses can switch the whole step off through
     * isTabSelectedLoad.
     */
    private void tabSelected_cashFlow() {
        if (isTabSelectedLoad()) {
            String billstatus = this.getModel().getDataEntity().getString("billstatus");
            boolean isCopy = false;
            // On this path a copy counts only when iscopy is true and the grid is still empty. A
            // copied bill that already has rows therefore falls into the load branch, which then
            // does nothing because the grid is not empty.
            if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy")) {
                isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy")
                        && EmptyUtil.isEmpty(this.getModel().getEntryEntity(this.getCashFlowTable()));
            }
            // Because && binds tighter than ||, the third test is "unchanged and not a copy". A
            // surviving or finished bill always takes the load branch, even when it has been
            // edited.
            if (BillStatusEnum.SURVIVAL.getValue().equals(billstatus)
                    || BillStatusEnum.FINISH.getValue().equals(billstatus)
                    || !this.getModel().getDataChanged() && !isCopy) {
                // Loading only into an empty grid means that switching tabs again does not reload
                // rows that are already shown.
                if (EmptyUtil.isEmpty(this.getModel().getEntryEntity(this.getCashFlowTable()))) {
                    logger.info("加载现金流数据");
                    this.loadCashFlowData();
                }
            } else {
                logger.info("加载现金流数据1");
                // Passing null as the operation means that, when required properties are missing,
                // the tip is shown rather than suppressed as it is on save.
                if (isCanBuild(null) && this.isCreateCashFlow()) {
                    logger.info("加载现金流数据2");
                    this.createCashFlowData();
                } else {
                    // When building is not allowed, old rows are removed so the grid does not show
                    // cash flows for values that have since changed.
                    this.getModel().deleteEntryData(this.getCashFlowTable());
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ((StringUtils.equals("save", formOperate.getOperateKey())
                || StringUtils.equals("submit", formOperate.getOperateKey()))//保存或者提交
                && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            // Clearing the dirty flag after a successful save or submit makes the next tab
            // selection load the saved rows instead of rebuilding them.
            this.getModel().setDataChanged(false);
        }
        if (StringUtils.equals("refresh", formOperate.getOperateKey())) {
            // The refill runs first and the flag is cleared afterwards, so the rows just filled in
            // do not leave the refreshed bill marked as changed.
            this.tabSelected_cashFlow();
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        if ("save".equalsIgnoreCase(op.getOperateKey())
                || "submit".equalsIgnoreCase(op.getOperateKey())
                || "tradecfg".equalsIgnoreCase(op.getOperateKey())) {
            String billstatus = this.getModel().getDataEntity().getString("billstatus");
            boolean isCopy = false;
            if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy")) {
                // Unlike the tab path, iscopy alone counts here, with no check on whether the grid
                // is empty.
                isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
            }
            // The empty branch skips rebuilding for surviving or finished bills, for unchanged
            // bills that are not copies, and for tradecfg on a tm_structdeposit bill.
            if (BillStatusEnum.SURVIVAL.getValue().equals(billstatus)
                    || BillStatusEnum.FINISH.getValue().equals(billstatus)
                    || (!this.getModel().getDataChanged() && !isCopy)
                    || ("tradecfg".equalsIgnoreCase(op.getOperateKey())
                    && "tm_structdeposit".equals(getModel().getDataEntityType().getName()))) {

            } else {
                logger.info("创建现金流数据");
                if (isCanBuild(op) && this.isCreateCashFlow()) {
                    try {
                        // If building throws KDBizException, both page-cache keys are cleared so
                        // the next operation starts a fresh multi-plugin check; the rethrow stops
                        // the operation.
                        this.createCashFlowData();
                    } catch (KDBizException e) {
                        this.getPageCache().remove("checkedPlugin");
                        this.getPageCache().remove("emptyTip");
                        throw e;
                    }
                } else {
                    this.getModel().deleteEntryData(this.getCashFlowTable());
                }
                // Merges this grid into any cashFlowParam already set on the operation option. For
                // example, an existing {"a":""} plus table b with suffix "_s" gives
                // {"a":"","b":"_s"}.
                Map<String, String> param;
                if (op.getOption().containsVariable("cashFlowParam")) {
                    String cashFlowTable = op.getOption().getVariableValue("cashFlowParam");
                    param = JSON.parseObject(cashFlowTable, Map.class);
                    param.put(this.getCashFlowTable(), getExtendPropName());
                } else {
                    param = new HashMap<>();
                    param.put(this.getCashFlowTable(), getExtendPropName());
                }
                op.getOption().setVariableValue("cashFlowParam", JSON.toJSONString(param));
            }
        }
        // The base handler runs only after the grid has been rebuilt and the option has been set.
        super.beforeDoOperation(args);
    }

    protected void loadCashFlowData() {
        // Creating rows marks the model as changed, so the flag is saved here and put back after
        // the rows are filled.
        boolean isDataChange = this.getModel().getDataChanged();
        long begin = System.currentTimeMillis();
        this.getModel().deleteEntryData(this.getCashFlowTable());

        // Selects the cash flows belonging to this bill's id, narrowed further by the subclass
        // filter when one is given.
        QFilter filter = new QFilter("billid", "=", this.getModel().getValue("id"));
        QFilter customFilter = this.getFilter();
        if (customFilter != null) {
            filter = filter.and(customFilter);
        }

        DynamicObjectCollection colls = (DynamicObjectCollection) this.getModel().getValue(this.getCashFlowTable());
        DataEntityPropertyCollection props = colls.getDynamicObjectType().getProperties();
        List<String> propList = new ArrayList<>();
        // The select list keeps the grid properties that have no alias and are not excluded, with
        // the suffix removed, so amount_s is requested as amount. billno is prepended because it
        // is excluded but needed for the no column.
        props.forEach(prop -> {
            if (!getNoSelectFields().contains(prop.getName())) {
                if (EmptyUtil.isEmpty(prop.getAlias())) {
                    if (prop.getName().endsWith(this.getExtendPropName())) {
                        propList.add(prop.getName().substring(0,
                                prop.getName().length() - getExtendPropName().length()));
                    } else {
                        propList.add(prop.getName());
                    }
                }
            }
        });
        String selProps = "billno," + StringUtils.join(propList, ",");
        // The numeric conversion makes bill number 10 sort after 9 instead of after 1.
        String order = "TO_DECIMAL(billno) asc";
        DynamicObject[] cashFlows = TcDataServiceHelper.load("tm_cashflow", selProps, filter.toArray(), order);
        List<Integer> seqList = new ArrayList<>(cashFlows.length);
        List<Integer> seqDetailList = new ArrayList<>();
        // Each record adds one parent row, followed by its detail rows inserted beneath it. Parent
        // and child indexes are kept apart so they can be styled separately.
        for (DynamicObject cashFlow : cashFlows) {
            int index = getModel().createNewEntryRow(getCashFlowTable());
            List<Integer> seq = loadCashFlowPay(cashFlow, index);
            seqList.add(index);
            seqDetailList.addAll(seq);
        }

        // 批量展开和设置背景色
        this.expandAndBgColor(seqList, seqDetailList);

        this.getModel().setDataChanged(isDataChange);
        long end = System.currentTimeMillis();
        logger.info("加载现金流数据耗时" + (end - begin) + "毫秒");
    }

    /**
     * Copies a record's header fields into the parent row at index. Fields ending in _id are
     * skipped. A field that has a suffixed counterpart in the grid is written to the suffixed key,
     * and fields the model lacks are ignored. With an empty suffix every name matches itself, so
     * values go to the same key.
     */
    private List<Integer> loadCashFlowPay(DynamicObject cashFlow, int index) {
        List<String> extendFieldList = this.getExtendsFieldMap();
        DataEntityPropertyCollection props = cashFlow.getDynamicObjectType().getProperties();
        props.forEach(prop -> {
            String property = prop.getName();
            if (!getNoSelectFields().contains(property)) {
                if (!property.endsWith("_id")) {
                    if (extendFieldList.contains(property)) {
                        property = prop.getName() + this.getExtendPropName();
                        if (this.getModel().getProperty(property) != null) {
                            this.getModel().setValue(property, cashFlow.get(prop.getName()), index);
                        }
                    } else {
                        if (this.getModel().getProperty(property) != null) {
                            this.getModel().setValue(property, cashFlow.get(property), index);
                        }
                    }
                }
            }
        });
        // The record's billno is shown in the no column of the parent row.
        this.getModel().setValue("no" + this.getExtendPropName(), cashFlow.getString("billno"), index);

        // 获取收付款信息
        return loadCashFlowDetail(cashFlow, index);
    }

    /**
     * Inserts one child row under the parent at pindex for each item in entrys. It copies every
     * property that has a suffixed match in the model, except id and pid, and returns the child
     * indexes for shading.
     */
    private List<Integer> loadCashFlowDetail(DynamicObject cashFlow, int pindex) {
        DynamicObjectCollection entrys = cashFlow.getDynamicObjectCollection("entrys");
        List<Integer> seqs = new ArrayList<>();
        entrys.forEach(entry -> {
            int index = getModel().insertEntryRow(getCashFlowTable(), pindex);
            DataEntityPropertyCollection props = entry.getDataEntityType().getProperties();
            props.forEach(prop -> {
                String property = prop.getName() + getExtendPropName();
                if (getModel().getProperty(property) != null && !"id".equals(prop.getName()) && !"pid".equals(prop.getName())) {
                    getModel().setValue(property, entry.get(prop), index);
                }
            });
            getModel().setValue("no" + getExtendPropName(), entry.getString("no"), index);
            // cftype is blanked on the child rows, so the type appears only on the parent.
            getModel().setValue("cftype" + getExtendPropName(), "", index);
            seqs.add(index);
        });
        return seqs;
    }

    /**
     * Discards the current rows and fills the grid with the rows produced by the subclass builder,
     * which reads the form through a ModelAgent wrapping the model.
     */
    protected void createCashFlowData() {
        long begin = System.currentTimeMillis();
        this.getModel().deleteEntryData(this.getCashFlowTable());
        ICashFlowBuilder builder = getCashFlowBuilder();
        List<Map<String, Object>> dataMap = builder.build(this.getView(), new ModelAgent(this.getModel()));
        this.fillCashFlowData(dataMap);

        long end = System.currentTimeMillis();
        logger.info("创建现金流数据耗时" + (end - begin) + "毫秒");
    }

    /**
     * Each map without pid becomes a new top-level row, recorded in id2seqMap under its Long id.
     * Each map with pid is inserted under the row found in id2seqMap for that pid, so a parent's
     * map must come before its children in the list.
     */
    private void fillCashFlowData(List<Map<String, Object>> dataMap) {
        boolean isChanged = this.getModel().getDataChanged();
        Map<Long, Integer> id2seqMap = new HashMap<>();
        List<Integer> seqList = new ArrayList<>();
        List<Integer> seqDetailList = new ArrayList<>();
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue(this.getCashFlowTable());
        DataEntityPropertyCollection props = entrys.getDynamicObjectType().getProperties();
        dataMap.forEach(data -> {
            int index;
            if (data.containsKey("pid")) {
                index = getModel().insertEntryRow(getCashFlowTable(), id2seqMap.get(data.get("pid")));
            } else {
                index = getModel().createNewEntryRow(getCashFlowTable());
                id2seqMap.put((Long) data.get("id"), index);
            }
            if (data.containsKey("pid")) {
                seqDetailList.add(index);
            } else {
                seqList.add(index);
            }
            for (IDataEntityProperty prop : props) {
                String property = prop.getName();
                // The suffix is removed only when it is not empty. With suffix "_s", grid field
                // amount_s reads the key amount from the map.
                if (EmptyUtil.isNoEmpty(getExtendPropName()) && property.endsWith(getExtendPropName())) {
                    property = prop.getName().substring(0, prop.getName().length() - getExtendPropName().length());
                }
                // id and pid only link parents and children here, so they are never written to the
                // grid.
                if (data.containsKey(property) && !"id".equals(property) && !"pid".equals(property)) {
                    getModel().setValue(prop.getName(), data.get(property), index);
                }
            }
        });

        // 批量展开和设置背景色
        this.expandAndBgColor(seqList, seqDetailList);

        // The flag is reset only when it was false before; a bill that was already dirty stays
        // dirty.
        if (!isChanged) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Parent rows follow reset when the model has that property and are always expanded when it
     * does not. Child rows get a light grey background.
     */
    private void expandAndBgColor(List<Integer> seqList, List<Integer> seqDetailList) {
        TreeEntryGrid treeGrid = this.getView().getControl(this.getCashFlowTable());

        int[] seqs = seqList.stream().mapToInt(Integer::intValue).toArray();
        if (EmptyUtil.isNoEmpty(this.getModel().getProperty("reset"))) {
            boolean visable = (Boolean) this.getModel().getValue("reset");
            if (visable) {
                treeGrid.expand(seqs);
            } else {
                treeGrid.collapse(seqs);
            }
        } else {
            treeGrid.expand(seqs);
        }

        // 子行设置背景色
        seqs = seqDetailList.stream().mapToInt(Integer::intValue).toArray();
        treeGrid.setRowBackcolor("#F7F7F7", seqs);
    }

    /**
     * Returns the base names of the grid properties that end with the suffix. With an empty suffix
     * every property name qualifies.
     */
    private List<String> getExtendsFieldMap() {
        List<String> propertys = new ArrayList<>();
        DataEntityPropertyCollection props =
                ((DynamicObjectCollection) this.getModel().getValue(this.getCashFlowTable()))
                        .getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : props) {
            String property = prop.getName();
            if (property.endsWith(getExtendPropName())) {
                propertys.add(prop.getName().substring(0, prop.getName().length() - getExtendPropName().length()));
            }
        }
        return propertys;
    }

    /**
     * Names left out of the load select list, out of value copying and out of the reset columns.
     * Both plain and _s forms are listed so the exclusions work with either suffix. Subclasses may
     * extend the list.
     */
    protected List<String> getNoSelectFields() {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.add("pid");
        fields.add("seq");
        fields.add("id_s");
        fields.add("seq_s");
        fields.add("billno");
        fields.add("entrys");
        return fields;
    }

    /**
     * Key of the tree entry grid that holds the cash flows; it is used both for model entry data
     * and for the grid control.
     */
    protected abstract String getCashFlowTable();

    /**
     * Tab key that, when selected, triggers the cash-flow refill.
     */
    protected abstract String getCashFlowTabName();

    /**
     * Produces the list of row maps used by createCashFlowData.
     */
    protected abstract ICashFlowBuilder getCashFlowBuilder();

    /**
     * Suffix that separates grid field names from tm_cashflow field names. The empty default means
     * the names are the same.
     */
    protected String getExtendPropName() {
        return "";
    }

    /**
     * An extra condition combined with billid when loading; null means only billid is used.
     */
    protected QFilter getFilter() {
        return null;
    }

    /**
     * Returning false makes every rebuild point clear the grid instead of building it.
     */
    protected boolean isCreateCashFlow() {
        return true;
    }

    /**
     * Returning false disables the tab, import and refresh refill entirely.
     */
    protected boolean isTabSelectedLoad() {
        return true;
    }

    /**
     * With zero or one registered plugin, returns false when any required property is empty, and
     * shows a tip listing them unless the operation is save. With several plugins, the first to
     * run stores its name and its missing properties in the page cache. Later ones add their names
     * and return false until the set is complete; the last merges its own gaps, clears the cache,
     * shows the combined tip unless saving, and returns whether its own properties are filled.
     */
    protected boolean isCanBuild(AbstractOperate op) {
        List<String> propToBuildCashFlow = getPropToBuildCashFlow();
        if (EmptyUtil.isEmpty(this.allCashFlowPlugin()) || this.allCashFlowPlugin().size() == 1) {
            if (EmptyUtil.isEmpty(propToBuildCashFlow)) {
                return true;
            }
            boolean isAnyoneEmpty = false;
            StringBuilder propTip = new StringBuilder();
            for (String prop : propToBuildCashFlow) {
                if (EmptyUtil.isAnyoneEmpty(this.getModel().getValue(prop))) {
                    isAnyoneEmpty = true;
                    String propName = this.getModel().getProperty(prop).getDisplayName().getLocaleValue();
                    propTip.append(propName).append(" ; ");
                }
            }

            if (!isAnyoneEmpty) {
                return true;
            } else {
                if (op != null && "save".equalsIgnoreCase(op.getOperateKey())) {
                    return false;
                } else {
                    this.getView().showTipNotification(TeBizResource.propsToBuildCashflowIsNull(propTip.toString()));
                    return false;
                }
            }
        } else {
            // No cache entry yet means this is the first plugin in the round, so its result
            // depends only on its own required properties.
            if (EmptyUtil.isEmpty(this.getPageCache().get("checkedPlugin"))) {
                Set<String> checkedPlugin = new HashSet<>();
                checkedPlugin.add(this.getClass().getName());

                Map<String, String> emptyTip = new HashMap<>();
                if (EmptyUtil.isNoEmpty(propToBuildCashFlow)) {
                    for (String prop : propToBuildCashFlow) {
                        if (EmptyUtil.isAnyoneEmpty(this.getModel().getValue(prop))) {
                            String propName = this.getModel().getProperty(prop).getDisplayName().getLocaleValue();
                            emptyTip.put(prop, propName);
                        }
                    }
                }
                // Both sets are stored as JSON so later plugins in the same round can read and
                // extend them.
                this.getPageCache().put("checkedPlugin", SerializationUtils.toJsonString(checkedPlugin));
                this.getPageCache().put("emptyTip", SerializationUtils.toJsonString(emptyTip));
                // 如果为0说明条件全部满足才能构造
                return emptyTip.size() == 0;
            } else {
                Set<String> checkedPlugin = SerializationUtils.fromJsonString(
                        this.getPageCache().get("checkedPlugin"), Set.class);
                // Because this is a set, a plugin that checks twice in one round still counts only
                // once.
                checkedPlugin.add(this.getClass().getName());

                // The round ends when the number of distinct checked plugins equals the registered
                // count; for example, with three plugins the third call decides.
                if (checkedPlugin.size() == this.allCashFlowPlugin().size()) {
                    HashMap<String, String> emptyTip = SerializationUtils.fromJsonString(
                            this.getPageCache().get("emptyTip"), HashMap.class);
                    boolean isAnyoneEmpty = false;
                    if (EmptyUtil.isNoEmpty(propToBuildCashFlow)) {
                        for (String prop : propToBuildCashFlow) {
                            if (EmptyUtil.isAnyoneEmpty(this.getModel().getValue(prop))) {
                                isAnyoneEmpty = true;
                                String propName = this.getModel().getProperty(prop).getDisplayName().getLocaleValue();
                                emptyTip.put(prop, propName);
                            }
                        }
                    }

                    // 执行完毕, 移除缓存
                    this.getPageCache().remove("checkedPlugin");
                    // Clearing both keys here means the next operation starts a new round.
                    this.getPageCache().remove("emptyTip");
                    if (emptyTip.size() > 0) {
                        StringBuilder propTip = new StringBuilder();
                        for (String propName : emptyTip.values()) {
                            propTip.append(propName).append(" ; ");
                        }

                        // 保存时无需给出提示
                        if (EmptyUtil.isEmpty(op) || !"save".equalsIgnoreCase(op.getOperateKey())) {
                            this.getView()
                                    .showTipNotification(TeBizResource.propsToBuildCashflowIsNull(propTip.toString()));
                        }
                    }
                    // The tip covers every plugin's gaps, but the result reflects only this
                    // plugin's required properties.
                    return !isAnyoneEmpty;
                } else {
                    // 不满足条件
                    this.getPageCache().put("checkedPlugin", SerializationUtils.toJsonString(checkedPlugin));
                    // Plugins in the middle of a round return false and save the enlarged set for
                    // the next plugin.
                    return false;
                }
            }
        }
    }

    /**
     * Lets subclass code refresh the grid exactly as if the user had selected the cash-flow tab,
     * including the checks in tabSelected_cashFlow.
     */
    protected void bizCallCashFlowFresh() {
        TabSelectEvent evt = new TabSelectEvent(this, this.getCashFlowTabName());
        this.tabSelected(evt);
    }

    /**
     * 统一处理需要刷新现金流表格的所有业务插件
     * 返回插件全类名
     * 与 getPropToBuildCashFlow 配套使用
     */
    protected abstract List<String> allCashFlowPlugin();

    /**
     * 实际业务生成现金流时，需要校验一些必填属性
     * 为空则界面提示
     */
    protected abstract List<String> getPropToBuildCashFlow();
}
