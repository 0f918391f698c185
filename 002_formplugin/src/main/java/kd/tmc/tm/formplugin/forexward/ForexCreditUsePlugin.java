/*
 * Adds a credit-limit picker to forex trade bills through the "credituse" field. Before the picker
 * opens, the code makes sure the bill has an id and that the credit variety, counterparty, org and
 * currency are filled. It then builds a CreditLimitUseBean from the model and passes it to a
 * non-modal list, and the "creditlimit" close callback writes the chosen limit id back. Edits to
 * the counterparty, the credit flags, the pair or the amount clear "credituse". Those edits also
 * switch which credit fields are enabled and visible, depending on the bill's entity name.
 */
package kd.tmc.tm.formplugin.forexward;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.tmc.tbp.common.enums.ProductTypeEnum;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.model.CreditLimitF7ResBean;
import kd.tmc.tbp.common.model.CreditLimitUseBean;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

public class ForexCreditUsePlugin extends AbstractTradeBillEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Without this registration beforeF7Select is never called, so the picker would open
        // without the use bean.
        BasedataEdit credituse = this.getView().getControl("credituse");
        credituse.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (StringUtils.equals(key, "credituse")) {
            String sourceMethod = e.getSourceMethod();
            // Typed or lookup-list input is cancelled, so the only way to choose is the list,
            // which is the path that receives the bean and the close callback.
            if ("getLookUpList".equals(sourceMethod)) {
                getView().showTipNotification(ResManager.loadKDString("请打开列表选择。", "ForexCreditUsePlugin_4", "tmc-tm-formplugin"));
                e.setCancel(true);
                return;
            }
            // A new bill has a null or 0 id, so one is generated and stored in the model now; the
            // bean's pkId and the saved bill then share the same id.
            Long id = (Long) this.getModel().getValue("id");
            if (id == null || id.equals(0L)) {
                String entityNumber = this.getModel().getDataEntityType().getName();
                id = DB.genLongId(entityNumber);
                this.getModel().setValue("id", id);
            }

            // This check has to run before getUseBean, which reads org, counterparty, currency and
            // creditvariety from the model without null checks.
            if (!checkCreditlimitParams()) {
                e.setCancel(true);
                return;
            }
            CreditLimitUseBean useBean = getUseBean(id);
            FormShowParameter showParameter = e.getFormShowParameter();
            // The action id "creditlimit" must match the one tested in closedCallBack, or the
            // picked limit is never written back.
            showParameter.setCustomParam("KEY_F7PARAM", useBean);
            showParameter.getOpenStyle().setShowType(ShowType.NonModal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "creditlimit"));
        }
    }

    /**
     * Builds the credit-use request from the current model: bill id, entity name as the usage bill
     * type, org, financial-institution id, currency, credit type, amounts and any limit already
     * chosen.
     */
    private CreditLimitUseBean getUseBean(Long id) {
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(id);
        String entityNumber = this.getModel().getDataEntityType().getName();//以表单标识作为使用单据类型
        useBean.setEntityName(entityNumber);

        DynamicObject company = (DynamicObject) this.getModel().getValue("org");
        useBean.setOrgId(company.getLong("id"));

        DynamicObject counterparty = (DynamicObject) this.getModel().getValue("counterparty");
        String partytype = counterparty.getString("partytype");
        // When the counterparty is not of type "bd_finorginfo", a tip is shown and null is
        // returned instead of a bean.
        if (!"bd_finorginfo".equals(partytype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择类型为合作金融机构的交易对手", "ForexCreditUsePlugin_5", "tmc-tm-formplugin"));
            return null;
        }

        //按交易对手编码查询合作金融机构
        QFilter qFilter = new QFilter("number", "=", counterparty.getString("number"));
        // The counterparty's number is the link to the bd_finorginfo record whose id becomes the
        // bean's finOrgId.
        DynamicObject object = TcDataServiceHelper.loadSingle("bd_finorginfo", "id", new QFilter[]{qFilter});

        useBean.setFinOrgId(object.getLong("id"));

        // 交易币种  原币
        DynamicObject currency =
                (DynamicObject) this.getModel().getValue("currency");
        useBean.setCurrencyId((Long) currency.getPkValue());

        //授信类别
        DynamicObject creditvariety = (DynamicObject) this.getModel().getValue("creditvariety");
        useBean.setCreditTypeId(creditvariety.getLong("id"));

        useBean.setCreditVariety(null);
        useBean.setPreOccupy(false);
        useBean.setSourceBillId(null);
        useBean.setSourceType(null);
        useBean.setStartDate(null);
        useBean.setEndDate(null);
        //授信最大使用金额
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");

        // On a swap bill with both legs flagged, the amount is counted twice, so an amount of 1000
        // requests 2000; with one leg flagged or neither, it stays 1000.
        boolean isForexSwap = "tm_forex_swaps".equals(entityNumber);
        if (isForexSwap) {
            boolean near = (Boolean) this.getModel().getValue("nearend");
            boolean far = (Boolean) this.getModel().getValue("farend");
            if (near && far) {
                amount = amount.add(amount);
            }
        }
        // Max amount and business amount are the same value, and the conversion ratio is fixed at
        // 100.
        useBean.setMaxAmt(amount);
        //授信折算比例
        useBean.setCreditRatio(100);
        //业务发生金额
        useBean.setBizAmt(amount);
        //实际占用比例
        useBean.setRealScale(null);
        //业务要扣减的授信额度
        useBean.setCreditLimitId(null);

        // A limit that is already selected is sent along, so the picker receives the current
        // choice; otherwise the id stays null.
        DynamicObject creditLimit = (DynamicObject) this.getModel().getValue("credituse");
        if (creditLimit != null) {
            useBean.setCreditLimitId((Long) creditLimit.getPkValue());
        } else {
            useBean.setCreditLimitId(null);
        }
        return useBean;
    }

    /**
     * The fields are checked in this order and only the first missing one is reported, so the user
     * sees one tip at a time.
     */
    private boolean checkCreditlimitParams() {
        if (EmptyUtil.isEmpty(this.getModel().getValue("creditvariety"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择授信类别", "ForexCreditUsePlugin_0", "tmc-tm-formplugin"));
            return false;
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("counterparty"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择交易对手", "ForexCreditUsePlugin_1", "tmc-tm-formplugin"));
            return false;
        }

        if (EmptyUtil.isEmpty(this.getModel().getValue("org"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写交易信息基本信息组织", "ForexCreditUsePlugin_2", "tmc-tm-formplugin"));
            return false;
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("currency"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写买入币别", "ForexCreditUsePlugin_3", "tmc-tm-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Only a JSON string returned for the "creditlimit" action is parsed; other callbacks and
        // other return types leave the model as it is.
        if ("creditlimit".equals(event.getActionId()) && returnData instanceof String) {
            CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
            this.getModel().setValue("credituse", res.getCreditLimitId());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // A chosen limit was picked against the bean built from the old values, so changing the
        // legs, the pair or the amount clears "credituse" and forces a new pick.
        switch (propName) {
            case "counterparty":
                setEnableIsCredit();
                break;
            case "iscredituse":
                // Switching credit use off also clears the variety and the limit, so a bill
                // without credit use keeps no stale credit data.
                boolean iscredituse = (Boolean) this.getModel().getValue("iscredituse");
                if (!iscredituse) {
                    this.getModel().setValue("creditvariety", null);
                    this.getModel().setValue("credituse", null);
                }
                setCMVisible();
                break;
            case "nearend":
                setCMVisible();
                this.getModel().setValue("credituse", null);
                break;
            case "farend":
                setCMVisible();
                this.getModel().setValue("credituse", null);
                break;
            case "pair":
                this.getModel().setValue("credituse", null);
                break;
            case "amount":
                this.getModel().setValue("credituse", null);
            default:
                break;
        }
    }

    /**
     * Always clears "credituse", then opens or closes the credit controls depending on whether the
     * counterparty is a cooperating financial institution.
     */
    private void setEnableIsCredit() {
        DynamicObject counterparty = (DynamicObject) this.getModel().getValue("counterparty");
        //类型为合作金融机构的交易，才开放授信放货。
        String partytype = EmptyUtil.isNoEmpty(counterparty) ? counterparty.getString("partytype") : "";

        String entityNumber = this.getModel().getDataEntityType().getName();
        if ("bd_finorginfo".equals(partytype)) {
            this.getModel().setValue("credituse", null);
            this.getView().setEnable(true, "credituse");
            openCredit(entityNumber);
        } else {
            this.getModel().setValue("credituse", null);
            closeCredit(entityNumber);//关闭授信使用
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill runs the same check, so it starts with no chosen limit and with controls
        // that match its counterparty.
        setEnableIsCredit();
    }

    /**
     * Forward, spot and option entities enable the single "iscredituse" flag, while the swaps
     * entity enables its two leg flags; any other entity name is left untouched.
     */
    private void openCredit(String entityNumber) {
        if (ProductTypeEnum.FOREXFORWARD.getEntity().equals(entityNumber) || ProductTypeEnum.FOREXSPOT.getEntity().equals(entityNumber)
                || ProductTypeEnum.FOREXOPTION.getEntity().equals(entityNumber)) {
            this.getView().setEnable(true, "iscredituse");
        } else if (ProductTypeEnum.FOREXSWAPS.getEntity().equals(entityNumber)) {
            this.getView().setEnable(true, "nearend");
            this.getView().setEnable(true, "farend");
        }
    }

    /**
     * The flags are reset to false before their controls are disabled, so a disabled flag never
     * stays on.
     */
    private void closeCredit(String entityNumber) {
        if (ProductTypeEnum.FOREXFORWARD.getEntity().equals(entityNumber) || ProductTypeEnum.FOREXSPOT.getEntity().equals(entityNumber)
                || ProductTypeEnum.FOREXOPTION.getEntity().equals(entityNumber)) {
            this.getModel().setValue("iscredituse", false);
            this.getView().setEnable(false, "iscredituse");
        } else if (ProductTypeEnum.FOREXSWAPS.getEntity().equals(entityNumber)) {
            this.getModel().setValue("nearend", false);
            this.getModel().setValue("farend", false);
            this.getView().setEnable(false, "farend");
            this.getView().setEnable(false, "nearend");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Running before binding makes the first display match the flags stored on the bill.
        setCMVisible();
    }

    /**
     * Shows or hides the four credit fields together: a single-flag bill follows "iscredituse",
     * and a swap bill shows them when either leg is flagged.
     */
    private void setCMVisible() {

        String entityName = this.getModel().getDataEntityType().getName();

        // These three entity names are matched as literal strings here, while openCredit and
        // closeCredit match entities through ProductTypeEnum.
        if (StringUtils.equals("tm_forex_forward", entityName) || StringUtils.equals("tm_forex", entityName)
                || StringUtils.equals("tm_forex_options", entityName)) {
            boolean iscredituse = (Boolean) this.getModel().getValue("iscredituse");
            if (iscredituse) {
                this.getView().setVisible(true, "credituse", "cm_org", "cmcounterparty", "creditvariety");
            } else {
                this.getView().setVisible(false, "credituse", "cm_org", "cmcounterparty", "creditvariety");
            }
        } else if (StringUtils.equals("tm_forex_swaps", entityName)) {
            boolean far = (Boolean) this.getModel().getValue("farend");
            boolean near = (Boolean) this.getModel().getValue("nearend");
            // Unlike getUseBean, which doubles the amount only when both legs are set, the fields
            // show when just one leg is flagged.
            if (far || near) {
                this.getView().setVisible(true, "credituse", "cm_org", "cmcounterparty", "creditvariety");
            } else {
                this.getView().setVisible(false, "credituse", "cm_org", "cmcounterparty", "creditvariety");
            }
        }
    }

}
