package kd.tmc.tm.formplugin.trade;

import kd.tmc.tbp.formplugin.edit.AbstractBillEdit;

/**
 * 交易单据编辑插件基类
 */
public abstract class AbstractTradeBillEdit extends AbstractBillEdit {

}
