// Stand-in for the platform class of this name: the context of an older batch import: the import
// form's view (kept private, as the platform keeps it) and the form whose entity is imported.
package kd.bos.form.plugin.impt;

import kd.bos.form.IFormView;

public class ImportContext {
    private final IFormView view;
    private final String billFormId;

    public ImportContext(IFormView view, String billFormId) {
        this.view = view;
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
