// Stand-in for the host platform (kd.bos): listener of button clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject e);
}
