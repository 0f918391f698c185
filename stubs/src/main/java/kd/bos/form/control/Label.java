// Stand-in for the host platform (kd.bos): a label; remembers its text.
package kd.bos.form.control;

import java.util.Map;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void describe(Map<String, String> state) {
        if (text != null) {
            state.put(getKey() + " text", text);
        }
    }
}
