// Stand-in for the platform class of this name: the editor of a date field.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMaxDate(Date date) {
        putState("maxDate", date);
    }

}
