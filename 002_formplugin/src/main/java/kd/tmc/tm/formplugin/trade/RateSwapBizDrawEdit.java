/*
 * Fills the read-only business view tab of an interest-rate swap bill each time that tab is
 * selected. Header fields are copied into their *_v counterparts. The tm_bizrecord linked through
 * tradebillid supplies the summary fields and the businessentry_view rows. The model's dirty flag
 * is restored afterwards when it was clean before.
 */
package kd.tmc.tm.formplugin.trade;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.tbp.common.enums.BillStatusEnum;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;

/**
 * 利率互换-业务图形化tab插件
 */
public class RateSwapBizDrawEdit extends AbstractFormPlugin implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tab container may be missing from the layout, so the listener is attached only when
        // the control is found.
        Tab tabap = getView().getControl("tabap");
        if(tabap !=null) {
            tabap.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        if (tabSelectEvent.getTabKey().equals("tabbusiness")) {
            // The flag is captured before the view fields are written so that it can be restored
            // at the end.
            boolean isChanged = this.getModel().getDataChanged();
            
        	this.getModel().setValue("contractno_v",this.getModel().getValue("contractnumber"));
        	this.getModel().setValue("bizdate_v", this.getModel().getValue("bizdate"));
        	this.getModel().setValue("org_v", this.getModel().getValue("org"));
            this.getModel().setValue("counterparty_v",this.getModel().getValue("counterparty"));
            this.getModel().setValue("protecttype_v",this.getModel().getValue("protecttype"));
        	this.getModel().setValue("billno_v", this.getModel().getValue("billno"));
        	this.getModel().setValue("contract_v", this.getModel().getValue("contractname"));
            
            Long tradebillId = this.getModel().getDataEntity().getLong("id");

            QFilter filter = new QFilter("tradebillid", "=",tradebillId);
            DynamicObject bizRecord = TcDataServiceHelper.loadSingle("tm_bizrecord",
            		"bizdate,entryentity.bizop,entryentity.opdate,entryentity.amount,entryentity.recamount",new QFilter[] {filter});
            // With no business record, the fp_bizbody panel is hidden, but the header copies above
            // have still been written.
            if(EmptyUtil.isEmpty(bizRecord)) {
            	this.getView().setVisible(false, "fp_bizbody");
            } else {
            	this.getView().setVisible(true, "fp_bizbody");
            	String billStatus = (String) this.getModel().getValue("billstatus");
            	this.getModel().setValue("dateview1", bizRecord.getDate("bizdate"));
            	// A finished bill shows zero for both amounts; otherwise the bill's current amount
            	// and recamount are shown.
            	if(BillStatusEnum.FINISH.getValue().equals(billStatus)) {
            		this.getModel().setValue("amtview2", BigDecimal.ZERO);
	            	this.getModel().setValue("recamtview3", BigDecimal.ZERO);
            	} else {
	            	this.getModel().setValue("amtview2", this.getModel().getValue("amount"));
	            	this.getModel().setValue("recamtview3", this.getModel().getValue("recamount"));
            	}
                
                // Rows are cleared before being rebuilt, so selecting the tab again does not
                // duplicate them.
                this.getModel().deleteEntryData("businessentry_view");
                DynamicObjectCollection entrys = bizRecord.getDynamicObjectCollection("entryentity");
                int rowSize = entrys.size();
                // Rows are created only when there are entries, and view row i mirrors record
                // entry i.
                if (rowSize > 0) {
                	this.getModel().batchCreateNewEntryRow("businessentry_view",rowSize);
                }
                for(int i = 0;i< rowSize;i++) {
                	// The stored bizop string must exactly match a BizOperateEnum constant name,
                	// since valueOf throws IllegalArgumentException otherwise; the enum's display
                	// name is what gets written.
                	this.getModel().setValue("op_bizview", BizOperateEnum.valueOf(entrys.get(i).getString("bizop")).getName(),i);
                	this.getModel().setValue("opdate_bizview", entrys.get(i).get("opdate"),i);
                	this.getModel().setValue("amt_bizview", entrys.get(i).get("amount"),i);
                	this.getModel().setValue("recamt_bizview", entrys.get(i).get("recamount"),i);
                }
            }
            // If the bill already had unsaved changes before the tab was selected, the flag is
            // left as true.
            if (!isChanged) {
                this.getModel().setDataChanged(false);
            }
        }
    }
}
