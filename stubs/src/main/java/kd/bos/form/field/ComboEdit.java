// Stand-in for the host platform (kd.bos): a combo field's editor; remembers its items.
// The schemas do not tell a combo from a text field, so every text field gets this editor (it is a TextEdit too).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComboEdit extends TextEdit {

    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }

    @Override
    public void describe(Map<String, String> state) {
        super.describe(state);
        if (comboItems != null) {
            StringBuilder text = new StringBuilder();
            for (ComboItem item : comboItems) {
                text.append(text.length() == 0 ? "" : ", ").append(item.getValue());
                if (item.getCaption() != null) {
                    text.append(" (").append(item.getCaption().getLocaleValue()).append(')');
                }
            }
            state.put(getKey() + " items", text.toString());
        }
    }
}
