// Stand-in for the host platform (kd.bos): a control of a form, found by its key.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.form.IFormView;

public class Control {

    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Adds what has been set on the control, as "key what" = value lines, for the host to print. */
    public void describe(Map<String, String> state) {
    }
}
