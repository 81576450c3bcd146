// Stand-in for the platform enum of this name: whether a form adds, edits or views its data.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
