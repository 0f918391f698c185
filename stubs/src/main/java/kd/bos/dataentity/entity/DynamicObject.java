// Stand-in for the host platform (kd.bos): a data object (a bill, a base-data record or an entry row).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;

/**
 * Keeps one value per field in an array indexed by property ordinal, seeded from each field's
 * default, with entry and multi-select fields starting as empty row collections owned by this
 * object. Names match ignoring case; reads follow dotted paths and throw KDException for unknown
 * fields, while set passes every value through convert, which coerces it to the field's kind and
 * resolves reference ids through DataStore.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Object[] values;
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) prop;
            if (p instanceof EntryProp) {
                values[p.getOrdinal()] = new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this);
            } else if (DynamicProperty.MULREF.equals(p.getFieldType())) {
                values[p.getOrdinal()] = new DynamicObjectCollection(EntityMetadataCache.getMultiRefRowType(p.getRefEntity()), this);
            } else {
                values[p.getOrdinal()] = p.getDefaultValue();
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getProperty("id");
        if (pk == null) {
            pk = type.getProperty("pkid");
        }
        return pk == null ? null : values[pk.getOrdinal()];
    }

    public void setPkValue(Object pk) {
        IDataEntityProperty prop = type.getProperty("id");
        set(prop == null ? "pkid" : "id", pk);
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public Object get(String name) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop != null) {
            return values[prop.getOrdinal()];
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                // For a dotted name whose head is an entry or multi-select field, only the first
                // row is read, so "entry.amount" ignores later rows and gives null when there are
                // none.
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return null;
        }
        if ("number".equalsIgnoreCase(name) && containsProperty("billno")) {// a bill read as base data: its number is its bill number
            return get("billno");
        }
        throw new KDException("property " + name + " does not exist in " + type.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new KDException("property " + name + " does not exist in " + type.getName());
        }
        values[prop.getOrdinal()] = convert((DynamicProperty) prop, value, this);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        // Text is parsed as a decimal and truncated, so "12.9" reads as 12, and text that is not a
        // number throws NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(String.valueOf(value).trim()).longValue();
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(String.valueOf(value).trim()).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The value as the field of that kind holds it. */
    static Object convert(DynamicProperty prop, Object value, DynamicObject owner) {
        switch (prop.getFieldType()) {
            case DynamicProperty.TEXT:
                if (value == null) {
                    return "";
                }
                return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
            case DynamicProperty.DECIMAL:
                return toDecimal(value);
            case DynamicProperty.INTEGER:
                return value == null || "".equals(value) ? 0 : toDecimal(value).intValue();
            case DynamicProperty.LONG:
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                return value == null || "".equals(value) ? 0L : toDecimal(value).longValue();
            case DynamicProperty.DATE:
                return toDate(value);
            case DynamicProperty.BOOLEAN:
                return toBoolean(value);
            case DynamicProperty.REF:
                return toReference(prop.getRefEntity(), value);
            case DynamicProperty.MULREF:
                return toMultiReference(prop.getRefEntity(), value, owner);
            case DynamicProperty.ENTRY:
                DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType(), owner);
                if (value instanceof Collection) {
                    for (Object row : (Collection<?>) value) {
                        rows.add((DynamicObject) row);
                    }
                }
                return rows;
            default:
                return value;
        }
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) value);
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDException("not a date: " + text);
        }
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        String text = String.valueOf(value).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    private static DynamicObject toReference(String refEntity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        // A zero or empty id clears the reference rather than loading a record with id 0, and an
        // id that is neither stored nor marked deleted yields a new object carrying only that id.
        if ("".equals(value) || toDecimal(value).signum() == 0) {
            return null;
        }
        Long id = toDecimal(value).longValue();
        DynamicObject ref = DataStore.load(refEntity, id);
        if (ref == null && DataStore.isDeleted(refEntity, id)) {
            return null;
        }
        if (ref == null) {
            ref = new DynamicObject(EntityMetadataCache.getDataEntityType(refEntity));
            ref.setPkValue(id);
        }
        return ref;
    }

    private static DynamicObjectCollection toMultiReference(String refEntity, Object value, DynamicObject owner) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getMultiRefRowType(refEntity), owner);
        Collection<?> items;
        if (value == null) {
            return rows;
        } else if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = java.util.Arrays.asList((Object[]) value);
        } else if (value instanceof String) {
            items = java.util.Arrays.asList(((String) value).split(","));
        } else {
            items = java.util.Collections.singletonList(value);
        }
        for (Object item : items) {
            DynamicObject ref;
            // Rows taken from another multi-select collection are unwrapped to the record they
            // point at, so each copied row gets its own pkid.
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                ref = ((DynamicObject) item).getDynamicObject("fbasedataid");
            } else {
                ref = toReference(refEntity, item);
            }
            if (ref != null) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("pkid", DataStore.nextId());
                row.set("fbasedataid", ref);
                row.setParent(owner);
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
