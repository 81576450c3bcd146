// Stand-in for the platform class of this name: the column of row operation links; it shows no field.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListOperationColumn extends Control implements IListColumn {
    public ListOperationColumn() {
        setKey("operation");
    }

    @Override
    public String getListFieldKey() {
        return null;
    }

    @Override
    public String toString() {
        return getKey();
    }
}
