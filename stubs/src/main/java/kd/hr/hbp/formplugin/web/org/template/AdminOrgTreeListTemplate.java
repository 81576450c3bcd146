// Stand-in for the platform's HR class of this name: the tree list template of admin orgs. Its tree
// is filtered by the orgs the user may see with their subordinates (getPermOrgResultWithSub).
package kd.hr.hbp.formplugin.web.org.template;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public class AdminOrgTreeListTemplate extends OrgTreeListTemplate {
    public AdminOrgTreeListTemplate(OrgTreeModel orgTreeModel) {
        super(orgTreeModel);
    }

    @Override
    protected QFilter getTreePermFilter() {
        return orgTreeModel.isFilterTreePerm()
                ? TreeTemplateHelper.getPermStructLongNumberFilter(getPermOrgResultWithSub(), "adminorg.boid") : null;
    }
}
