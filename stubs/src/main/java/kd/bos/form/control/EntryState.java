// Stand-in for the platform class of this name: the state of a grid as the client last reported it.
package kd.bos.form.control;

public class EntryState {
    private final int focusRow;

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    /** The focused row, or -1 when none has the focus. */
    public int getFocusRow() {
        return focusRow;
    }
}
