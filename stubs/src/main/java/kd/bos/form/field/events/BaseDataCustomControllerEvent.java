// Stand-in for the platform class of this name: handed to a base-data controller while a reference
// field's lookup list is being prepared; its source is the field's editor.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.list.ListShowParameter;

public class BaseDataCustomControllerEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListShowParameter listShowParameter;

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter) {
        super(source);
        this.listShowParameter = listShowParameter;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }
}
