// Stand-in for the host platform (kd.bos): an entry (rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;
    private final boolean tree;

    public EntryProp(String name, DynamicObjectType itemType, boolean tree) {
        super(name, ENTRY, null);
        this.itemType = itemType;
        this.tree = tree;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public boolean isTree() {
        return tree;
    }
}
