/*
 * Rejects data whose decimal values reach 10^13 in absolute value. It checks top-level fields and
 * rows of entry collections at any depth. validate walks every object with collectOverFields,
 * which recurses into each DynamicObjectCollection and gathers the names of offending fields.
 * After all objects are walked, a single KDBizException lists every name found.
 */
package kd.tmc.tm.common.validator;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 数值字段范围校验：金额、汇率等数值字段的值不能超出字段的取值范围（默认精度23，小数位10，即整数部分最多13位）
 */
public class NumericLimitValValidator {

    /** 数值字段精度 */
    private static final int PRECISION = 23;
    /** 数值字段小数位 */
    private static final int SCALE = 10;
    /** 整数部分的上限（不含） */
    private static final BigDecimal LIMIT = BigDecimal.TEN.pow(PRECISION - SCALE);

    /**
     * 校验数据（含分录）中的数值字段，超出范围时抛出异常，提示超出范围的字段
     * @param objs 待校验的数据
     */
    public static void validate(DynamicObject[] objs) {
        // The LinkedHashSet reports a field once even when many rows or objects exceed the limit,
        // keeping first-seen order.
        Set<String> overFields = new LinkedHashSet<>();
        for (DynamicObject obj : objs) {
            collectOverFields(obj, overFields);
        }
        // Nothing is thrown when all values fit, including for an empty array.
        if (!overFields.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("以下字段的值超出数值范围，请检查：%s", "NumericLimitValValidator_0",
                    "tmc-tm-common", String.join("、", overFields)));
        }
    }

    private static void collectOverFields(DynamicObject obj, Set<String> overFields) {
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(prop.getName());
            if (value instanceof BigDecimal) {
                // Example: 9999999999999.99 passes, while 10000000000000 fails. Because abs() is
                // taken, -10^13 fails as well.
                if (((BigDecimal) value).abs().compareTo(LIMIT) >= 0) {
                    overFields.add(getDisplayName(prop));
                }
            } else if (value instanceof DynamicObjectCollection) {
                // Entry rows are checked recursively. Other values, such as strings, dates or
                // single referenced objects, are not inspected.
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    collectOverFields(row, overFields);
                }
            }
        }
    }

    private static String getDisplayName(IDataEntityProperty prop) {
        // The localized display name is preferred; the internal property name is the fallback.
        if (prop.getDisplayName() != null && prop.getDisplayName().getLocaleValue() != null) {
            return prop.getDisplayName().getLocaleValue();
        }
        return prop.getName();
    }
}
