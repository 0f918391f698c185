// Stand-in for the host platform (kd.bos): listener of clicks on entry rows.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
