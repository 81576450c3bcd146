// Stand-in for the platform class of this name: one row of a DataSet, read by column name.
package kd.bos.algo;

import kd.bos.host.Values;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Values.text(v);
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : Values.toLong(v);
    }
}
