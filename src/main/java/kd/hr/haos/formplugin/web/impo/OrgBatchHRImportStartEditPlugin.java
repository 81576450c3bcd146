/*
 * When the import start page closes, asks the view that opened it, if any, to run its refresh
 * operation.
 */
package kd.hr.haos.formplugin.web.impo;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class OrgBatchHRImportStartEditPlugin extends HRDataBaseEdit {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = getView().getParentView();
        if (parentView!=null) {
            parentView.invokeOperation("refresh");
        }
    }
}
