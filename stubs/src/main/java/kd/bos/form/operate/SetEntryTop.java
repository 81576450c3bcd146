// Stand-in for the platform class of this name: moves the selected rows of an entry grid to the top,
// keeping their order, renumbers the rows and keeps the moved rows selected.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Journal;

public class SetEntryTop {
    private final String entryKey;
    private final IFormView view;

    public SetEntryTop(String entryKey, IFormView view) {
        this.entryKey = entryKey;
        this.view = view;
    }

    public void invokeOperation() {
        move(view, entryKey, true);
    }

    /** Moves the selected rows of the grid to the top or the bottom of the entry. */
    static void move(IFormView view, String entryKey, boolean top) {
        EntryGrid grid = view.getControl(entryKey);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        int[] selected = grid.getSelectRows().clone();
        Arrays.sort(selected);
        List<DynamicObject> moved = new ArrayList<>();
        for (int i = selected.length - 1; i >= 0; i--) {
            if (selected[i] >= 0 && selected[i] < rows.size()) {
                moved.add(0, rows.remove(selected[i]));
            }
        }
        if (moved.isEmpty()) {
            return;
        }
        rows.addAll(top ? 0 : rows.size(), moved);
        int first = top ? 0 : rows.size() - moved.size();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
        int[] now = new int[moved.size()];
        for (int i = 0; i < now.length; i++) {
            now[i] = first + i;
        }
        view.getModel().setDataChanged(true);
        Journal.add("[" + view.getFormId() + "] " + entryKey + " rows " + Arrays.toString(selected)
                + " moved to the " + (top ? "top" : "bottom"));
        grid.selectRows(now);
    }
}
