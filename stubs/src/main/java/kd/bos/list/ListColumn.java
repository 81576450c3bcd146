// Stand-in for the platform class of this name: a list column that shows one field (by its path).
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
    private String listFieldKey;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        setKey(listFieldKey);
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
