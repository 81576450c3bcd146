// Stand-in for the platform class of this name: the base of the HR layer's edit-form plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.host.Values;

public class HRDataBaseEdit extends HRDynamicFormBasePlugin {
    /** The model's value of this field as text ("" when empty). */
    public String getModelValStr(String key) {
        return Values.text(getModel().getValue(key));
    }
}
