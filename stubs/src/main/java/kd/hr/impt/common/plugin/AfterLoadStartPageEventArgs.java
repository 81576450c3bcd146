// Stand-in for the platform class of this name: the import start page has loaded; a plug-in may set
// the extra parameters and the form whose entity is imported.
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImptPluginContext;

public class AfterLoadStartPageEventArgs extends ImptEventArgs {
    private String formId;

    public AfterLoadStartPageEventArgs(ImptPluginContext context, String formId) {
        super(context);
        this.formId = formId;
    }

    public String getPageId() {
        return getContext().getPageId();
    }

    public void setExtParams(String extParams) {
        getContext().setExtParams(extParams);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
