// Stand-in for the host platform (kd.bos): how the Host prints values and records, and how it tells what a
// command changed (records flattened to "field = value" lines, compared before and after).
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class Printer {

    /** One printed value of a record, and whether it is the field's default (not printed unless it changed). */
    public static class Line {

        final String value;
        final boolean isDefault;

        Line(String value, boolean isDefault) {
            this.value = value;
            this.isDefault = isDefault;
        }
    }

    /** A value as printed: a reference as its id (with number, name or bill number), a date as yyyy-MM-dd, ... */
    public static String format(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof DynamicObject) {
            return formatReference((DynamicObject) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                text.append(text.length() == 1 ? "" : ", ").append(entry.getKey()).append('=').append(format(entry.getValue()));
            }
            return text.append('}').toString();
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            StringBuilder text = new StringBuilder("[");
            for (Object item : items(value)) {
                text.append(text.length() == 1 ? "" : ", ").append(format(item));
            }
            return text.append(']').toString();
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character
                || hasOwnToString(value)) {
            return String.valueOf(value);
        }
        return JSON.toJSONString(value);
    }

    /** id (number, name, billno) of a referenced record, the parts it has. */
    public static String formatReference(DynamicObject ref) {
        if (ref.containsProperty("fbasedataid")) {
            return format(ref.get("fbasedataid"));
        }
        StringBuilder names = new StringBuilder();
        for (String name : new String[]{"number", "name", "billno"}) {
            if (ref.containsProperty(name)) {
                Object part = ref.get(name);
                if (part != null && !String.valueOf(part).isEmpty()) {
                    names.append(names.length() == 0 ? "" : ", ").append(format(part));
                }
            }
        }
        String id = String.valueOf(ref.getPkValue());
        return names.length() == 0 ? id : id + " (" + names + ")";
    }

    /** The items of a collection or an array (a multi-select reference as its referenced records). */
    static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        }
        return items;
    }

    private static boolean hasOwnToString(Object value) {
        try {
            return value.getClass().getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * The record as lines "field = value": header fields, then each entry's row count ("entry rows") and its rows
     * ("entry[0].field"). Rows print without their seq, and without their id unless the entry is a tree.
     */
    public static Map<String, Line> flatten(DynamicObject obj) {
        Map<String, Line> lines = new LinkedHashMap<>();
        flatten(obj, "", false, lines);
        return lines;
    }

    private static void flatten(DynamicObject obj, String prefix, boolean treeRow, Map<String, Line> lines) {
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            if (!prefix.isEmpty() && ("seq".equals(name) || "id".equals(name) && !treeRow)) {
                continue;
            }
            Object value = obj.get(prop.getOrdinal());
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                lines.put(prefix + name + " rows", new Line(String.valueOf(rows.size()), rows.isEmpty()));
                for (int i = 0; i < rows.size(); i++) {
                    flatten(rows.get(i), prefix + name + "[" + i + "].", ((EntryProp) prop).isTree(), lines);
                }
            } else if (value instanceof DynamicObjectCollection) {
                lines.put(prefix + name, new Line(format(value), ((DynamicObjectCollection) value).isEmpty()));
            } else {
                lines.put(prefix + name, new Line(format(value), isDefault((DynamicProperty) prop, value)));
            }
        }
    }

    private static boolean isDefault(DynamicProperty prop, Object value) {
        Object empty = prop.getDefaultValue();
        if (value == null || empty == null) {
            return value == empty;
        }
        if (value instanceof BigDecimal && empty instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number && empty instanceof Number) {
            return ((Number) value).longValue() == 0L;
        }
        return value.equals(empty);
    }

    /** The non-default lines, as printed. */
    public static List<String> lines(Map<String, Line> record) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Line> line : record.entrySet()) {
            if (!line.getValue().isDefault) {
                out.add(line.getKey() + " = " + line.getValue().value);
            }
        }
        return out;
    }

    /**
     * The lines that differ after from before: changed values, and new lines that are not defaults. Lines gone
     * (rows deleted) are not printed: the entry's row count says it.
     */
    public static List<String> diff(Map<String, Line> before, Map<String, Line> after) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Line> line : after.entrySet()) {
            Line old = before.get(line.getKey());
            Line now = line.getValue();
            if (old == null ? !now.isDefault : !old.value.equals(now.value)) {
                out.add(line.getKey() + " = " + now.value);
            }
        }
        return out;
    }

    /** The state lines that differ after from before; a state no longer set prints as "none". */
    public static List<String> diffState(Map<String, String> before, Map<String, String> after) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> line : after.entrySet()) {
            if (!line.getValue().equals(before.get(line.getKey()))) {
                out.add(line.getKey() + " = " + line.getValue());
            }
        }
        for (String key : before.keySet()) {
            if (!after.containsKey(key)) {
                out.add(key + " = none");
            }
        }
        return out;
    }
}
