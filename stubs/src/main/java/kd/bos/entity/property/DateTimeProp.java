// Stand-in for the platform class of this name: a date-and-time field.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
    public DateTimeProp(String name) {
        super(name);
    }
}
