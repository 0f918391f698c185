// Stand-in for the host platform (kd.bos): a field of an entity type, as a schema declares it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Describes one field by name, kind and referenced entity; DynamicObjectType.addProperty sets its
 * ordinal and owning type, and getDefaultValue gives empty text, zero numbers, false, or otherwise
 * null.
 */
public class DynamicProperty implements IDataEntityProperty {

    public static final String TEXT = "text";
    public static final String DECIMAL = "decimal";
    public static final String INTEGER = "integer";
    public static final String LONG = "long";
    public static final String DATE = "date";
    public static final String BOOLEAN = "boolean";
    public static final String REF = "ref";
    public static final String MULREF = "mulref";
    public static final String ENTRY = "entry";

    private final String name;
    private final String fieldType;
    private final String refEntity;
    private int ordinal;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String fieldType, String refEntity) {
        this.name = name;
        this.fieldType = fieldType;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return name;
    }

    /** The display name of the field: its key, as the schema gives no caption. */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** The value a new object holds in this field. */
    public Object getDefaultValue() {
        switch (fieldType) {
            case TEXT:
                return "";
            case DECIMAL:
                return java.math.BigDecimal.ZERO;
            case INTEGER:
                return 0;
            case LONG:
                return 0L;
            case BOOLEAN:
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
