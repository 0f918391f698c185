// Replacement of the treasury base app (kd.tmc.tbp): base of the treasury bill edit plug-ins.
package kd.tmc.tbp.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 单据编辑插件基类：监听主工具栏的按钮点击，子类在itemClick中处理
 */
public abstract class AbstractBillEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }
}
