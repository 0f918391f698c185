// Stand-in for the host platform (kd.bos): one changed value: the row (-1 for a header field) and the new value.
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final int rowIndex;
    private final Object newValue;

    public ChangeData(int rowIndex, Object newValue) {
        this.rowIndex = rowIndex;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** The value as the field holds it now (a reference as its object). */
    public Object getNewValue() {
        return newValue;
    }
}
