// Stand-in for the platform class of this name: shows a base-data (or plain) form, for one record
// when a primary key is given.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
}
