// Stand-in for the platform class of this name: a common filter on a base-data field of a list. A
// constant default (a platform-defined choice such as "103") is kept as given and shown.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    private String constantDefaultValue;

    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }

    public String getConstantDefaultValue() {
        return constantDefaultValue;
    }

    public void setConstantDefaultValue(String constantDefaultValue) {
        this.constantDefaultValue = constantDefaultValue;
    }

    @Override
    public String toString() {
        return super.toString() + (constantDefaultValue == null ? "" : " constant " + constantDefaultValue);
    }
}
