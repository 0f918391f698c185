// Stand-in for the host platform (kd.bos): the type of a bill or base-data entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    private List<String> unionEntities = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The entities whose records this one lists (a schema's "_union"): the trade bills for tm_trade. */
    public List<String> getUnionEntities() {
        return unionEntities;
    }

    public void setUnionEntities(List<String> unionEntities) {
        this.unionEntities = unionEntities;
    }

    /** A field anywhere in the entity (header, entries, nested entries), or null. */
    public IDataEntityProperty findProperty(String name) {
        return findProperty(this, name);
    }

    private static IDataEntityProperty findProperty(DynamicObjectType type, String name) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop != null && (type.getParent() == null || !isSystemField(name))) {
            return prop;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                IDataEntityProperty found = findProperty(((EntryProp) p).getDynamicCollectionItemPropertyType(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean isSystemField(String name) {
        return "id".equalsIgnoreCase(name) || "seq".equalsIgnoreCase(name) || "pid".equalsIgnoreCase(name);
    }

    /** The entries of the entity, nested ones included. */
    public List<EntryProp> getAllEntities() {
        List<EntryProp> entries = new ArrayList<>();
        collect(this, entries);
        return entries;
    }

    private static void collect(DynamicObjectType type, List<EntryProp> entries) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                entries.add((EntryProp) p);
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), entries);
            }
        }
    }

    /** The entry with that key, or null. */
    public EntryProp getEntry(String key) {
        for (EntryProp entry : getAllEntities()) {
            if (entry.getName().equalsIgnoreCase(key)) {
                return entry;
            }
        }
        return null;
    }
}
