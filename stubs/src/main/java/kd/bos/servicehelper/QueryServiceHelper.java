// Stand-in for the host platform (kd.bos): flat queries on the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.query(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.exists(entity, pk);
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        return query(entity, selector, filters, null);
    }

    /**
     * One flat row per matching record (per entry row, where the selector names entry fields);
     * the row's properties are the selected names as written ("org.id" stays "org.id"), a reference read as its id.
     */
    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        String[] fields = selector.split(",");
        DynamicObjectType rowType = new DynamicObjectType(entity + "_query");
        String entryKey = null;
        for (String field : fields) {
            String name = field.trim();
            IDataEntityProperty prop = entityType.findProperty(name.contains(".") ? name.substring(0, name.indexOf('.')) : name);
            if (prop == null && name.contains(".")) {
                prop = entityType.findProperty(name.substring(name.indexOf('.') + 1));
            }
            DynamicProperty p = prop instanceof DynamicProperty ? (DynamicProperty) prop : null;
            String kind = p == null || name.contains(".") || DynamicProperty.REF.equals(p.getFieldType())
                    || DynamicProperty.MULREF.equals(p.getFieldType()) || DynamicProperty.ENTRY.equals(p.getFieldType()) ? "object" : p.getFieldType();
            rowType.addProperty(new DynamicProperty(name, kind, null));
            if (p != null && p.getParent() != entityType && p.getParent() != null && !"id".equalsIgnoreCase(name)) {
                entryKey = p.getParent().getName();
            }
            if (name.contains(".") && entityType.getEntry(name.substring(0, name.indexOf('.'))) != null) {
                entryKey = name.substring(0, name.indexOf('.'));
            }
        }
        List<DynamicObject> records = DataStore.query(entity, filters);
        BusinessDataServiceHelper.sort(records, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : records) {
            List<DynamicObject> rows = new ArrayList<>();
            if (entryKey != null && !record.getDynamicObjectCollection(entryKey).isEmpty()) {
                rows.addAll(record.getDynamicObjectCollection(entryKey));
            } else {
                rows.add(null);
            }
            for (DynamicObject entryRow : rows) {
                DynamicObject flat = new DynamicObject(rowType);
                for (String field : fields) {
                    String name = field.trim();
                    flat.set(name, read(record, entryRow, entryKey, name));
                }
                result.add(flat);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selector, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selector, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Object read(DynamicObject record, DynamicObject entryRow, String entryKey, String name) {
        Object value;
        if (entryRow != null && name.toLowerCase().startsWith(entryKey.toLowerCase() + ".")) {
            value = entryRow.get(name.substring(entryKey.length() + 1));
        } else if (entryRow != null && !record.containsProperty(name.contains(".") ? name.substring(0, name.indexOf('.')) : name)) {
            value = entryRow.get(name);
        } else {
            value = record.get(name);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
