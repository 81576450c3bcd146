// Stand-in for the platform class of this name: a form's designed controls, from its metadata file:
// each listed control by its type, and each entry of the form's entity as an entry grid.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Meta;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.ImageAp;

public class FormMetadata {
    private final List<ControlAp> items = new ArrayList<>();

    public FormMetadata(String formId) {
        Map<String, String> controls = Meta.controls(formId);
        controls.forEach((key, type) -> items.add(ap(key, type)));
        for (IDataEntityProperty p : Meta.entityType(Meta.entityOf(formId)).getProperties()) {
            if (p instanceof EntryProp && !controls.containsKey(p.getName())) {
                items.add(ap(p.getName(), "EntryGrid"));
            }
        }
    }

    private static ControlAp ap(String key, String type) {
        String simple = type.substring(type.lastIndexOf('.') + 1);
        ControlAp ap;
        switch (simple) {
            case "EntryGrid":
                ap = new EntryAp();
                break;
            case "AdvConBarItem":
                ap = new AdvConBarItemAp();
                break;
            case "Container":
            case "FlexPanel":
                ap = new FlexPanelAp();
                break;
            case "Image":
                ap = new ImageAp();
                break;
            default:
                ap = new ControlAp();
                break;
        }
        ap.setKey(key);
        ap.setId(key);
        return ap;
    }

    public List<ControlAp> getItems() {
        return items;
    }
}
