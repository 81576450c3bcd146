// Stand-in for the platform class of this name: collects rows, then builds a DataSet of them.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        if (values.length != meta.getFields().length) {
            throw new IllegalArgumentException("a row of " + values.length + " values for "
                    + meta.getFields().length + " fields");
        }
        rows.add(values.clone());
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, rows);
    }
}
