// Stand-in for the host platform (kd.bos): listener asked before a reference lookup (F7) opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
