// Stand-in for the platform class of this name: a column bound to no field, whose text plug-ins
// give in packageData.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends ColumnDesc {
    public DynamicTextColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
