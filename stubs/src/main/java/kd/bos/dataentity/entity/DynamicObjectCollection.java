// Stand-in for the host platform (kd.bos): the rows of an entry or of a multi-select reference.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

/**
 * An ArrayList of rows that sets each row's parent and renumbers any seq field from 1 in list
 * order whenever a row goes through the overridden add or remove methods.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private final transient DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public int getRowCount() {
        return size();
    }

    /** Appends a new row: a fresh id and the next seq. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        if (row.containsProperty("id")) {
            row.set("id", DataStore.nextId());
        }
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        boolean added = super.add(row);
        renumber();
        return added;
    }

    @Override
    public void add(int index, DynamicObject row) {
        row.setParent(parent);
        super.add(index, row);
        renumber();
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        renumber();
        return row;
    }

    @Override
    public boolean remove(Object row) {
        boolean removed = super.remove(row);
        renumber();
        return removed;
    }

    private void renumber() {
        for (int i = 0; i < size(); i++) {
            if (get(i).containsProperty("seq")) {
                get(i).set("seq", i + 1);
            }
        }
    }
}
