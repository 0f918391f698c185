// Replacement of the treasury base app (kd.tmc.tbp): one read/write view over a form's data model or a stored bill.
package kd.tmc.tbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 数据代理：业务逻辑对表单数据模型（IDataModel）和单据数据包（DynamicObject）统一取值、赋值。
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

    /**
     * 赋值：表单模型上赋值会触发值改变事件
     */
    public void setValue(String key, Object value) {
        if (model == null) {
            dataEntity.set(key, value);
        } else {
            model.setValue(key, value);
        }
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

    public int getInt(String key) {
        return DynamicObject.toDecimal(getValue(key)).intValue();
    }

    public boolean getBoolean(String key) {
        return DynamicObject.toBoolean(getValue(key));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) getValue(key);
    }

    /**
     * 分录（或多选基础资料）的行集合
     */
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return model == null ? dataEntity.getDynamicObjectCollection(entryKey) : model.getEntryEntity(entryKey);
    }

    /**
     * 单据数据包
     */
    public DynamicObject getDataEntity() {
        return model == null ? dataEntity : model.getDataEntity();
    }
}
