// Stand-in for the platform class of this name: the controller of a base-data entity, named by the
// "controller" entry of its metadata file; it may narrow every lookup list of that entity.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController {
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
