// Stand-in for the host platform (kd.bos): listener of value changes in a data model.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {

    void propertyChanged(PropertyChangedArgs e);
}
