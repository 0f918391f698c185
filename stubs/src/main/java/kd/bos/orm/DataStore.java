// Stand-in for the host platform (kd.bos): the database, kept in memory. Stores and hands out copies.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps each entity's records in static maps keyed by the lower-cased entity name and a long id,
 * with one shared counter, starting from 100000, that supplies ids for records and entry rows.
 * save fills in missing ids, clears any deletion mark and stores a deep copy. load, loadAll and
 * query hand out fresh copies whose references are refreshed from the tables up to three levels
 * deep, and a reference to a deleted record reads as null. A union entity is answered from its
 * member entities first, then from its own table. Every public method except nextId and copy is
 * synchronized.
 */
public class DataStore {

    /** How deep references are refreshed from the store when a record is handed out. */
    private static final int REF_DEPTH = 3;
    private static final long FIRST_ID = 100000L;
    /** The scale of the decimal columns: amounts, rates and prices come back with at least this many places. */
    private static final int DECIMAL_SCALE = 10;
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    /** The ids deleted from each table: a reference to one of them reads as empty. */
    private static final Map<String, Set<Long>> DELETED = new HashMap<>();
    private static final AtomicLong COUNTER = new AtomicLong(FIRST_ID);

    public static long nextId() {
        return COUNTER.incrementAndGet();
    }

    public static synchronized void clear() {
        TABLES.clear();
        DELETED.clear();
        COUNTER.set(FIRST_ID);
    }

    /** The entities that have a table. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** Stores a copy of the record; a record without id gets one from the counter. */
    public static synchronized void save(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || ((Number) pk).longValue() == 0L) {
            obj.setPkValue(nextId());
        }
        assignRowIds(obj);
        deleted(obj.getDataEntityType().getName()).remove(((Number) obj.getPkValue()).longValue());
        table(obj.getDataEntityType().getName()).put(((Number) obj.getPkValue()).longValue(), copy(obj, 0));
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        if (id == null) {
            return null;
        }
        for (String member : unionOf(entity)) {
            DynamicObject found = load(member, id);
            if (found != null) {
                return found;
            }
        }
        DynamicObject stored = table(entity).get(DynamicObject.toDecimal(id).longValue());
        return stored == null ? null : copy(stored, REF_DEPTH);
    }

    public static synchronized boolean exists(String entity, Object id) {
        if (unionOf(entity).stream().anyMatch(member -> exists(member, id))) {
            return true;
        }
        return id != null && table(entity).containsKey(DynamicObject.toDecimal(id).longValue());
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> all = new ArrayList<>();
        for (String member : unionOf(entity)) {
            all.addAll(loadAll(member));
        }
        for (DynamicObject stored : table(entity).values()) {
            all.add(copy(stored, REF_DEPTH));
        }
        return all;
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : loadAll(entity)) {
            if (QFilter.testAll(filters, obj)) {
                rows.add(obj);
            }
        }
        return rows;
    }

    public static synchronized void delete(String entity, Object id) {
        table(entity).remove(DynamicObject.toDecimal(id).longValue());
        deleted(entity).add(DynamicObject.toDecimal(id).longValue());
    }

    /** Whether the record was stored and has been deleted (not merely never stored). */
    public static synchronized boolean isDeleted(String entity, Object id) {
        if (unionOf(entity).stream().anyMatch(member -> isDeleted(member, id))) {
            return true;
        }
        return id != null && deleted(entity).contains(DynamicObject.toDecimal(id).longValue());
    }

    public static DynamicObject copy(DynamicObject obj) {
        return copy(obj, 0);
    }

    /** A deep copy of the record and its rows; references are refreshed from the store to the given depth. */
    private static DynamicObject copy(DynamicObject obj, int refDepth) {
        DynamicObject target = new DynamicObject(obj.getDynamicObjectType());
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(prop.getOrdinal());
            DynamicProperty p = (DynamicProperty) prop;
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, refDepth));
                }
            } else if (value instanceof DynamicObject) {
                target.set(p.getName(), reference((DynamicObject) value, refDepth));
            } else if (value instanceof BigDecimal && ((BigDecimal) value).scale() < DECIMAL_SCALE) {
                target.set(p.getName(), ((BigDecimal) value).setScale(DECIMAL_SCALE));
            } else {
                target.set(p.getName(), value);
            }
        }
        return target;
    }

    private static DynamicObject reference(DynamicObject ref, int refDepth) {
        if (refDepth > 0) {
            Map<Long, DynamicObject> table = TABLES.get(ref.getDataEntityType().getName());
            Object pk = ref.getPkValue();
            DynamicObject stored = table == null || pk == null ? null : table.get(((Number) pk).longValue());
            if (stored != null) {
                return copy(stored, refDepth - 1);
            }
            if (pk != null && isDeleted(ref.getDataEntityType().getName(), pk)) {
                return null;
            }
        }
        return copy(ref, 0);
    }

    private static void assignRowIds(DynamicObject obj) {
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", nextId());
                    }
                    assignRowIds(row);
                }
            }
        }
    }

    /** The entities a union entity (tm_trade) lists; empty for a plain one. */
    private static List<String> unionOf(String entity) {
        return EntityMetadataCache.exists(entity) ? EntityMetadataCache.getDataEntityType(entity).getUnionEntities() : new ArrayList<>();
    }

    private static Set<Long> deleted(String entity) {
        return DELETED.computeIfAbsent(entity.toLowerCase(), k -> new HashSet<>());
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }
}
