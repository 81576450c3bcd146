// Stand-in for the platform class of this name: how a list shows one column: its key and the path
// of the field whose value it shows.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    private final String key;
    private final String fieldKey;

    protected AbstractColumnDesc(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    @Override
    public String toString() {
        return key;
    }
}
