// Replacement of the treasury base app (kd.tmc.tbp): one read view over a form's data model or a stored bill.
package kd.tmc.tbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 数据代理：业务逻辑对表单数据模型（IDataModel）和单据数据包（DynamicObject）统一取值。
 * 取值的属性名可带路径，如"currency.number"。
 */
public class ModelAgent {

    private IDataModel model;

    private DynamicObject dataEntity;

    public ModelAgent(IDataModel model) {
        this.model = model;
    }

    public ModelAgent(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getValue(String key) {
        if (model == null) {
            return dataEntity.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return model.getValue(key);
        }
        Object head = model.getValue(key.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
    }

    public String getString(String key) {
        Object value = getValue(key);
        return value == null ? null : String.valueOf(value);
    }

    public BigDecimal getBigDecimal(String key) {
        return DynamicObject.toDecimal(getValue(key));
    }

    public Date getDate(String key) {
        return DynamicObject.toDate(getValue(key));
    }

    public long getLong(String key) {
        return DynamicObject.toDecimal(getValue(key)).longValue();
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) getValue(key);
    }

}
