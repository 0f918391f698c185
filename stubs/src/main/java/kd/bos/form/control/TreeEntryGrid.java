// Stand-in for the host platform (kd.bos): the grid of a tree entry; remembers expanded rows and row colours.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

public class TreeEntryGrid extends EntryGrid {

    private final TreeSet<Integer> expandedRows = new TreeSet<>();
    private final Map<String, TreeSet<Integer>> rowBackcolors = new LinkedHashMap<>();

    /**
     * Rows are only kept in a sorted set for describe, whereas the platform expands or collapses
     * them on the client grid.
     */
    public void expand(int[] rows) {
        for (int row : rows) {
            expandedRows.add(row);
        }
    }

    public void collapse(int[] rows) {
        for (int row : rows) {
            expandedRows.remove(row);
        }
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            for (TreeSet<Integer> colored : rowBackcolors.values()) {
                colored.remove(row);
            }
            rowBackcolors.computeIfAbsent(color, c -> new TreeSet<>()).add(row);
        }
    }

    @Override
    public void describe(Map<String, String> state) {
        if (!expandedRows.isEmpty()) {
            state.put(getKey() + " expanded", join(expandedRows));
        }
        for (Map.Entry<String, TreeSet<Integer>> colored : rowBackcolors.entrySet()) {
            if (!colored.getValue().isEmpty()) {
                state.put(getKey() + " backcolor " + colored.getKey(), join(colored.getValue()));
            }
        }
    }

    private static String join(TreeSet<Integer> rows) {
        StringBuilder text = new StringBuilder();
        for (Integer row : rows) {
            text.append(text.length() == 0 ? "" : ", ").append(row);
        }
        return text.toString();
    }
}
