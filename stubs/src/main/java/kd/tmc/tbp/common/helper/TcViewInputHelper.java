// Replacement of the treasury base app (kd.tmc.tbp): view input helpers (value set without change event, mandatory and visible marks, batch fill of an entry).
package kd.tmc.tbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * 视图录入
 */
public class TcViewInputHelper {

    /**
     * 赋值但不触发值改变事件，并刷新该字段
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        view.updateView(key);
    }

    /**
     * 设置字段是否必录
     */
    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(mustInput);
            }
        }
    }

    /**
     * 设置控件是否可见
     */
    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    /**
     * 批量追加分录行：每个Map为一行，键为分录字段名（基础资料可传主键）
     * @param isFirePropChgEvt 赋值时是否触发值改变事件
     */
    public static void batchFillEntity(IDataModel model, IFormView view, String entryKey, List<Map<String, Object>> rows, boolean isFirePropChgEvt) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        if (!isFirePropChgEvt) {
            model.beginInit();
        }
        int[] rowIndexes = model.batchCreateNewEntryRow(entryKey, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            for (Map.Entry<String, Object> field : rows.get(i).entrySet()) {
                model.setValue(field.getKey(), field.getValue(), rowIndexes[i]);
            }
        }
        if (!isFirePropChgEvt) {
            model.endInit();
        }
        view.updateView(entryKey);
    }
}
