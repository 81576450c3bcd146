// Stand-in for the platform class of this name: an operation of a form, by key and kind.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String operateType;
    private final IFormView view;
    private OperateOption option;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    protected AbstractOperate(String operateKey, String operateType, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.view = view;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return operateType;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The list rows the operation runs on (none on a form). */
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** The list row that had the focus: the last one selected, or null. */
    public ListSelectedRow getListFocusRow() {
        return listSelectedData.isEmpty() ? null : listSelectedData.get(listSelectedData.size() - 1);
    }
}
