// Stand-in for the platform class of this name: the editor of a field of the form's model (the field
// of its own key).
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.Control;

public class FieldEdit extends Control implements TipsSupport {
    public String getFieldKey() {
        return getKey();
    }

    public IDataEntityProperty getProperty() {
        return getView().getModel().getProperty(getFieldKey());
    }

}
