// Stand-in for the platform class of this name: shows a bill form, for one record when a primary key
// is given.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        if (billStatus == BillOperationStatus.VIEW) {
            setStatus(OperationStatus.VIEW);
        } else if (billStatus == BillOperationStatus.EDIT) {
            setStatus(OperationStatus.EDIT);
        } else if (billStatus == BillOperationStatus.ADDNEW) {
            setStatus(OperationStatus.ADDNEW);
        }
    }
}
