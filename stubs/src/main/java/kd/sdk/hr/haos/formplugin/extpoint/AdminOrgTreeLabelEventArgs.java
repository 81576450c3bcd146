// Stand-in for the extension SDK class of this name: what a tree-label plug-in gets, the business
// ids of the orgs about to be shown, the view, the query date and the shared map of extra node data.
package kd.sdk.hr.haos.formplugin.extpoint;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class AdminOrgTreeLabelEventArgs {
    private List<Long> orgBoIds;
    private IFormView view;
    private Date queryDate;
    private Map<Long, Map<String, String>> extTree;

    public List<Long> getOrgBoIds() {
        return orgBoIds;
    }

    public void setOrgBoIds(List<Long> orgBoIds) {
        this.orgBoIds = orgBoIds;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public Map<Long, Map<String, String>> getExtTree() {
        return extTree;
    }

    public void setExtTree(Map<Long, Map<String, String>> extTree) {
        this.extTree = extTree;
    }
}
