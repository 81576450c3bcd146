// Stand-in for the platform class of this name: moves the selected rows of an entry grid to the
// bottom, keeping their order, renumbers the rows and keeps the moved rows selected.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class SetEntryBottom {
    private final String entryKey;
    private final IFormView view;

    public SetEntryBottom(String entryKey, IFormView view) {
        this.entryKey = entryKey;
        this.view = view;
    }

    public void invokeOperation() {
        SetEntryTop.move(view, entryKey, false);
    }
}
