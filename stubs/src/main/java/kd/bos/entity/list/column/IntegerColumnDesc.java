// Stand-in for the platform class of this name: a column that shows an integer field.
package kd.bos.entity.list.column;

public class IntegerColumnDesc extends ColumnDesc {
    public IntegerColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
