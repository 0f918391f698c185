// Stand-in for the host platform (kd.bos): a card entry; the selected card is the entry's current row.
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    private boolean cardSelected;
    /** "[row].childKey" -> visible */
    private final Map<String, Boolean> childVisible = new LinkedHashMap<>();

    /**
     * Here the card is only made the model's current row and noted for describe; the platform also
     * selects it on the client.
     */
    public void selectCard(int row) {
        this.cardSelected = true;
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.put("[" + row + "]." + key, visible);
        }
    }

    @Override
    public void describe(Map<String, String> state) {
        if (cardSelected) {
            state.put(getKey() + " card", String.valueOf(getView().getModel().getEntryCurrentRowIndex(getKey())));
        }
        for (Map.Entry<String, Boolean> child : childVisible.entrySet()) {
            state.put(getKey() + child.getKey() + " visible", String.valueOf(child.getValue()));
        }
    }
}
