// Stand-in for the platform interface of this name: an open list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    void refresh();

    /** The tree beside the list; null when the list has none. */
    ITreeListView getTreeListView();
}
