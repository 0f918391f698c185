// Stand-in for the host platform (kd.bos): loads and creates bills and base data (in-memory store).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Answers loads from the in-memory DataStore. List loads filter with DataStore.query, then sort by
 * the orderBy text. Single loads return the stored record for a pk, or the first matching record,
 * or null. Selector arguments are ignored, and the FromCache variants read the store just as the
 * plain loads do. Sorting puts null keys first in ascending order and compares references by their
 * pk.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        return load(entity, selector, filters, null);
    }

    /** The stored records that pass the filters, sorted by orderBy ("field [asc|desc], ..."); all fields are loaded. */
    public static DynamicObject[] load(String entity, String selector, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = DataStore.query(entity, filters);
        sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = DataStore.load(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selector) {
        return DataStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String selector, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.query(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selector) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selector, QFilter[] filters) {
        return loadSingle(entity, selector, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            // a function such as TO_DECIMAL(billno) orders by the field's value as a number
            boolean numeric = words[0].contains("(");
            String field = numeric ? words[0].substring(words[0].indexOf('(') + 1, words[0].lastIndexOf(')')) : words[0];
            Comparator<DynamicObject> one = numeric
                    ? (a, b) -> DynamicObject.toDecimal(a.get(field)).compareTo(DynamicObject.toDecimal(b.get(field)))
                    : (a, b) -> compare(a.get(field), b.get(field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }
}
