// Stand-in for the host platform (kd.bos): the data model of an open form (one bill of the form's entity).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    /** A header field's value, an entry field's value on the entry's current row, or an entry's rows. */
    Object getValue(String key);

    Object getValue(String key, int row);

    /** Sets a field (an entry field on the entry's current row); fires propertyChanged when the value changes. */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int createNewEntryRow(String entryKey);

    /** In a tree entry: a child row under the row at parentRow; else a row inserted at that index. */
    int insertEntryRow(String entryKey, int parentRow);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    /** A field or entry of the form's entity, or null. */
    IDataEntityProperty getProperty(String key);

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    /** Until endInit, values are set without propertyChanged. */
    void beginInit();

    void endInit();
}
