// Stand-in for the platform class of this name: rows computed in memory. filter takes an expression
// as a query would ("number like '%a%' and (entity = 'Date' or name in ('x','y'))"), evaluated on
// the columns of each row.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.host.Filters;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private boolean closed;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    public DataSet filter(String expression) {
        List<Object[]> passed = new ArrayList<>();
        for (Object[] values : rows()) {
            Row row = new Row(meta, values);
            if (Filters.matches(expression, name -> Collections.singletonList(row.get(name)))) {
                passed.add(values);
            }
        }
        return new DataSet(meta, passed);
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows().iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(meta, it.next());
            }
        };
    }

    private List<Object[]> rows() {
        if (closed) {
            throw new IllegalStateException("the data set is closed");
        }
        return rows;
    }

    @Override
    public void close() {
        closed = true;
    }
}
