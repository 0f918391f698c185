// Stand-in for the host platform (kd.bos): a text field's editor; clicks on its button go to its listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    private final List<ClickListener> buttonClickListeners = new ArrayList<>();

    public void addButtonClickListener(ClickListener listener) {
        if (!buttonClickListeners.contains(listener)) {
            buttonClickListeners.add(listener);
        }
    }

    public List<ClickListener> getButtonClickListeners() {
        return buttonClickListeners;
    }
}
