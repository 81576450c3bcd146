// Stand-in for the platform class of this name: a column that shows a field's value as text.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
