// Stand-in for the host platform (kd.bos): the editor of a field; remembers its caption and whether it is mandatory.
package kd.bos.form.field;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private Boolean mustInput;
    private LocaleString caption;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public void describe(Map<String, String> state) {
        if (mustInput != null) {
            state.put(getKey() + " mandatory", String.valueOf(mustInput));
        }
        if (caption != null) {
            state.put(getKey() + " caption", caption.getLocaleValue());
        }
    }
}
