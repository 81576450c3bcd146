// Stand-in for the platform class of this name: the grid that shows an entry's rows; the user's
// selection and focused row are kept in the view.
package kd.bos.form.control;

public class EntryGrid extends Control {
    public int[] getSelectRows() {
        Object rows = getState("selectRows");
        return rows == null ? new int[0] : (int[]) rows;
    }

    /** Selects these rows; the last of them gets the focus. */
    public void selectRows(int[] rows) {
        putState("selectRows", rows);
        putState("focusRow", rows.length == 0 ? -1 : rows[rows.length - 1]);
    }

    public EntryState getEntryState() {
        Object focus = getState("focusRow");
        return new EntryState(focus == null ? -1 : (Integer) focus);
    }
}
