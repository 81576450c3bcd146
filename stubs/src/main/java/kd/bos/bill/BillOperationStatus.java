// Stand-in for the platform enum of this name: the status a bill form opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
