/*
 * Copies a trade's cash flow records for a business bill. It loads the matching records, gives
 * every header and entry row a new id, and points each header at the business bill. Saving is left
 * to the caller.
 */
package kd.tmc.tm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;

/**
 * 现金流帮助类
 */
public class CashFlowHelper {

    /**
     * 复制现金流：业务处理前备份交易单据的现金流，副本（含分录）使用新的id，
     * 所属单据（billid）为业务交易单，由调用方保存
     * @param filters 现金流的过滤条件
     * @param bizBillId 业务交易单id
     * @return 现金流副本
     */
    public static DynamicObject[] copyCashFlow(QFilter[] filters, long bizBillId) {
        // Only ids are queried first; the full objects, with all their entry collections, are then
        // loaded through the entity metadata.
        DynamicObject[] rows = TcDataServiceHelper.load("tm_cashflow", "id", filters);
        Object[] pks = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            pks[i] = rows[i].getPkValue();
        }
        // 加载完整的现金流（含分录）
        DynamicObject[] cashFlows = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("tm_cashflow"));
        for (DynamicObject cashFlow : cashFlows) {
            cashFlow.set("id", DBServiceHelper.genGlobalLongId());
            cashFlow.set("billid", bizBillId);
            newEntryIds(cashFlow);
        }
        return cashFlows;
    }

    /**
     * 分录行（含子分录）使用新的id
     */
    private static void newEntryIds(DynamicObject obj) {
        // Walks every entry property of the object and recurses into each row, so nested
        // subentries also receive new ids.
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
                for (DynamicObject row : rows) {
                    // A new id on each row keeps the copies from carrying the source rows' keys.
                    row.set("id", DBServiceHelper.genGlobalLongId());
                    newEntryIds(row);
                }
            }
        }
    }
}
