// Stand-in for the platform class of this name: the compare operators a QFilter takes.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String like = "like";
    public static final String is_null = "is null";

    private QCP() {
    }
}
