// Stand-in for the host platform (kd.bos): the data model of an open form, holding one DynamicObject of the
// form's entity; remembers the current row of each entry and whether the data has changed.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;

public class DataModel implements IDataModel {

    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    /** entry key (lower case) -> current row */
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int initLevel;

    public DataModel(MainEntityType entityType, DynamicObject dataEntity) {
        this.entityType = entityType;
        setDataEntity(dataEntity);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** Binds another bill (a new, loaded or reloaded one), unchanged: each entry's current row is its first row. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        dataChanged = false;
        currentRows.clear();
        for (EntryProp entry : entityType.getAllEntities()) {
            DynamicObjectCollection rows = findRows(entry);
            currentRows.put(entry.getName().toLowerCase(), rows == null || rows.isEmpty() ? -1 : 0);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return entityType.findProperty(key);
    }

    @Override
    public Object getValue(String key) {
        IDataEntityProperty prop = property(key);
        if (prop instanceof EntryProp) {
            return getEntryEntity(key);
        }
        DynamicObject owner = owner(prop, -1);
        return owner == null ? null : owner.get(prop);
    }

    @Override
    public Object getValue(String key, int row) {
        IDataEntityProperty prop = property(key);
        DynamicObject owner = owner(prop, row);
        return owner == null ? null : owner.get(prop);
    }

    @Override
    public void setValue(String key, Object value) {
        IDataEntityProperty prop = property(key);
        setValue(prop, value, isHeader(prop) ? -1 : getEntryCurrentRowIndex(prop.getParent().getName()));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty prop = property(key);
        setValue(prop, value, isHeader(prop) ? -1 : row);
    }

    private void setValue(IDataEntityProperty prop, Object value, int row) {
        DynamicObject owner = owner(prop, row);
        if (owner == null) {
            throw new KDException("entry " + prop.getParent().getName() + " has no current row to set " + prop.getName());
        }
        Object oldValue = owner.get(prop);
        owner.set(prop.getName(), value);
        Object newValue = owner.get(prop);
        if (sameValue(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        if (initLevel == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(row, newValue)});
            for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
                listener.propertyChanged(args);
            }
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        rows.addNew();
        dataChanged = true;
        int index = rows.size() - 1;
        setEntryCurrentRowIndex(entryKey, index);
        return index;
    }

    @Override
    public int insertEntryRow(String entryKey, int parentRow) {
        EntryProp entry = entry(entryKey);
        DynamicObjectCollection rows = rows(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("id", DataStore.nextId());
        int index;
        if (entry.isTree()) {
            row.set("pid", rows.get(parentRow).getPkValue());
            index = subtreeEnd(rows, parentRow);
        } else {
            index = parentRow;
        }
        rows.add(index, row);
        dataChanged = true;
        setEntryCurrentRowIndex(entryKey, index);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    /** Deletes the rows (in a tree entry with their child rows). */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        EntryProp entry = entry(entryKey);
        DynamicObjectCollection rows = rows(entryKey);
        List<DynamicObject> deleted = new ArrayList<>();
        for (int index : rowIndexes) {
            int end = entry.isTree() ? subtreeEnd(rows, index) : index + 1;
            deleted.addAll(rows.subList(index, end));
        }
        int current = getEntryCurrentRowIndex(entryKey);
        DynamicObject currentRow = current >= 0 && current < rows.size() ? rows.get(current) : null;
        for (DynamicObject row : deleted) {
            rows.remove(row);
        }
        if (!deleted.isEmpty()) {
            dataChanged = true;
        }
        int newCurrent = currentRow == null ? -1 : rows.indexOf(currentRow);
        if (newCurrent < 0) {
            newCurrent = Math.min(Math.max(current, 0), rows.size() - 1);
        }
        setEntryCurrentRowIndex(entryKey, newCurrent);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        if (!rows.isEmpty()) {
            rows.clear();
            dataChanged = true;
        }
        setEntryCurrentRowIndex(entryKey, -1);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    /** The current row of the entry, -1 when it has none. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entry(entryKey).getName().toLowerCase());
        return row == null ? -1 : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entry(entryKey).getName().toLowerCase(), row);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty prop = entityType.findProperty(key);
        if (prop == null) {
            throw new KDException("property " + key + " does not exist in " + entityType.getName());
        }
        return prop;
    }

    private EntryProp entry(String entryKey) {
        EntryProp entry = entityType.getEntry(entryKey);
        if (entry == null) {
            throw new KDException("entry " + entryKey + " does not exist in " + entityType.getName());
        }
        return entry;
    }

    private boolean isHeader(IDataEntityProperty prop) {
        return prop.getParent() == entityType;
    }

    /** The object holding the field: the bill, or the entry row (the current row when row < 0); null if no row. */
    private DynamicObject owner(IDataEntityProperty prop, int row) {
        if (isHeader(prop)) {
            return dataEntity;
        }
        String entryKey = prop.getParent().getName();
        DynamicObjectCollection rows = rows(entryKey);
        int index = row < 0 ? getEntryCurrentRowIndex(entryKey) : row;
        if (row < 0 && (index < 0 || index >= rows.size())) {
            return null;
        }
        if (index >= rows.size()) {
            throw new KDException("entry " + entryKey + " has no row " + index);
        }
        return rows.get(index);
    }

    /** The rows of an entry; a nested entry's rows are those of its parent entry's current row. */
    private DynamicObjectCollection rows(String entryKey) {
        EntryProp entry = entry(entryKey);
        DynamicObjectCollection rows = findRows(entry);
        return rows != null ? rows : new DynamicObjectCollection(entry.getDynamicCollectionItemPropertyType(), null);
    }

    private DynamicObjectCollection findRows(EntryProp entry) {
        DynamicObjectType ownerType = entry.getParent();
        DynamicObject owner;
        if (ownerType == entityType) {
            owner = dataEntity;
        } else {
            DynamicObjectCollection parentRows = findRows(entityType.getEntry(ownerType.getName()));
            Integer current = currentRows.get(ownerType.getName().toLowerCase());
            owner = parentRows == null || current == null || current < 0 || current >= parentRows.size()
                    ? null : parentRows.get(current);
        }
        return owner == null ? null : owner.getDynamicObjectCollection(entry.getName());
    }

    /** The index after the last row of the subtree starting at index (a tree entry keeps child rows after their parent). */
    private static int subtreeEnd(DynamicObjectCollection rows, int index) {
        Set<Object> ids = new HashSet<>();
        ids.add(rows.get(index).getPkValue());
        int end = index + 1;
        while (end < rows.size() && ids.contains(rows.get(end).get("pid"))) {
            ids.add(rows.get(end).getPkValue());
            end++;
        }
        return end;
    }

    /** Whether a set leaves the field as it was (references by id, decimals by value). */
    static boolean sameValue(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            DynamicObject da = (DynamicObject) a;
            DynamicObject db = (DynamicObject) b;
            return da.getDataEntityType().getName().equals(db.getDataEntityType().getName())
                    && da.getPkValue() != null && da.getPkValue().equals(db.getPkValue());
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return Arrays.equals(referenceIds((DynamicObjectCollection) a), referenceIds((DynamicObjectCollection) b));
        }
        return a.equals(b);
    }

    private static Object[] referenceIds(DynamicObjectCollection rows) {
        Object[] ids = new Object[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Object ref = row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row;
            ids[i] = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return ids;
    }
}
