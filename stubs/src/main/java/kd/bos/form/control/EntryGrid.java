// Stand-in for the platform class of this name: the grid that shows an entry's rows.
package kd.bos.form.control;

public class EntryGrid extends Control {
    public int[] getSelectRows() {
        Object rows = getState("selectRows");
        return rows == null ? new int[0] : (int[]) rows;
    }

    public void selectRows(int[] rows) {
        putState("selectRows", rows);
    }
}
